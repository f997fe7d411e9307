package com.meltaria.zmailcore.core;

import com.meltaria.zmail.R;

/**
 * Holds string resource ids as plain int constants.
 */
public final class StringResources {

    public static final int appName;

    static {
        appName = R.string.app_name;
    }

}
