package com.alnedor.ninholettreaunefemme;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids unique in this process, e.g. request codes of pending intents.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return NEXT.getAndIncrement();
    }
}
