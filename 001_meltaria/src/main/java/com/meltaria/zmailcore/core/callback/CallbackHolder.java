package com.meltaria.zmailcore.core.callback;

/**
 * Holds the callback of a running operation; it is swapped when the screen that waits changes.
 */
public final class CallbackHolder {

    private Callback callback;

    /**
     * attach and setCallback both replace the held callback; the old one is dropped.
     */
    public void attach(Callback callback) {
        this.callback = callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
