/*
 * Lazily created singleton: getInstance is synchronized, so only one instance is ever made, and it
 * ignores the Context it is given.
 */
package com.meltaria.zmailcore.core.common;

import android.content.Context;

public final class RefreshManager {

    private static RefreshManager instance;

    private RefreshManager() {
    }

    public static synchronized RefreshManager getInstance(Context context) {
        if (instance == null) {
            instance = new RefreshManager();
        }
        return instance;
    }
}
