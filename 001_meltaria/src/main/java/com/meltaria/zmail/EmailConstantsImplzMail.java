package com.meltaria.zmail;

import android.net.Uri;

import com.meltaria.zmailcore.core.EmailConstants;

/**
 * The zMail flavour's constants.
 */
public final class EmailConstantsImplzMail implements EmailConstants {

    /**
     * Served by AccountProvider, under the authority that the manifest gives it.
     */
    private static final Uri ACCOUNT_URI = Uri.parse("content://com.meltaria.zmail.provider/account");

    /**
     * Every call returns the same Uri, parsed once.
     */
    @Override
    public Uri getAccountUri() {
        return ACCOUNT_URI;
    }
}
