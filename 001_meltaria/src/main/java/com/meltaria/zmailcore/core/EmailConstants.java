package com.meltaria.zmailcore.core;

import android.net.Uri;

/**
 * The constants that each app flavour supplies; EmailConstantsProvider finds the flavour's.
 */
public interface EmailConstants {

    /**
     * The account rows' content Uri; NotificationController observes it.
     */
    Uri getAccountUri();
}
