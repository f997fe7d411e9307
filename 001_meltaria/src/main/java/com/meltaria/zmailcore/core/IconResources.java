/*
 * Holds one fixed integer id, set in a static initializer.
 */
package com.meltaria.zmailcore.core;

public final class IconResources {

    public static final int iconId;

    static {
        iconId = 2130903040;
    }
    
}
