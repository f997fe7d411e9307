package com.meltaria.zmailcore.core;

import com.meltaria.zmail.R;

/**
 * Holds the focus highlight colour ids as plain int constants.
 */
public final class ColorResources {

    public static final int focused;
    public static final int unfocused;

    static {
        focused = R.color.focused;
        unfocused = R.color.unfocused;
    }

}
