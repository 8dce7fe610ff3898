/*
 * Gets the application's label resource id, and turns an id into text; an id of 0 or -1 falls back
 * to the label loaded through the package manager.
 */
package com.alnedor.ninholettreaunefemme;

import android.content.Context;

/** The application's label. */
final class AppInfo {

    private AppInfo() {
    }

    static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelId) {
        return labelId != 0 && labelId != -1
                ? context.getString(labelId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
