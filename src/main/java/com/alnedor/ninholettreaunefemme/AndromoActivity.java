package com.alnedor.ninholettreaunefemme;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen, titles it, sets up its ad layout,
 * colours it from the theme and adds an options-menu entry for each other screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether ads of a type are switched off: "none" means no ads. */
    static class AdsDisabledChecker {
        boolean isDisabled(Context context, String adType) {
            return adType == null || "none".equals(adType);
        }
    }

    protected abstract void onColorsChanged(int activityColor, int themeColor);

    protected abstract String getActivityTitle();

    protected abstract boolean isAdsDisabled();

    protected abstract String getActivityKey();

    public abstract String[] getActivityClassNames();

    protected abstract void setContentLayout();

    protected void initAdLayout() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
        if (!isAdsDisabled()) {
            initAdLayout();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own views exist now: colour them like the toolbar.
        onColorsChanged(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), Color.WHITE);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Adds an entry that opens each other screen of getActivityClassNames(). */
    protected boolean setupOptionsMenu(MenuInflater inflater, Menu menu) {
        String[] classNames = getActivityClassNames();
        PackageManager packageManager = getPackageManager();
        for (int i = 0; classNames != null && i < classNames.length; i++) {
            if (classNames[i].equals(getClass().getName())) {
                continue;
            }
            ComponentName component = new ComponentName(getPackageName(), classNames[i]);
            CharSequence label;
            try {
                label = packageManager.getActivityInfo(component, 0).loadLabel(packageManager);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            menu.add(Menu.NONE, Menu.FIRST + i, Menu.NONE, label);
        }
        return true;
    }

    /** Opens the screen of an entry added by setupOptionsMenu. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] classNames = getActivityClassNames();
        int index = item.getItemId() - Menu.FIRST;
        if (classNames != null && index >= 0 && index < classNames.length) {
            startActivity(new Intent().setClassName(getPackageName(), classNames[index]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
