/*
 * Holds one fixed integer id, set in a static initializer.
 */
package com.meltaria.zmailcore.core;

public final class ViewResources {
    
    public static final int layoutId;

    static {
        layoutId = 2131492864;
    }
    
}
