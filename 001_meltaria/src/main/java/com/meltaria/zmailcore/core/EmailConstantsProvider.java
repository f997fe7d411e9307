package com.meltaria.zmailcore.core;

/**
 * Resolves the flavour-specific EmailConstants implementation once and caches it.
 */
public class EmailConstantsProvider {

    private static final String TAG = EmailConstantsProvider.class.getSimpleName();
    private static EmailConstants provider = null;

    private EmailConstantsProvider() {
    }

    // Loads whichever app flavour's constants implementation is present on the class path.
    public static EmailConstants getProvider() {
        // Only a non-null provider is cached, so a failed lookup is retried on the next call.
        if (provider == null) {
            Class<? extends EmailConstants> constantsClass = null;
            try {
                // Names are tried in this order; the first one that loads wins.
                constantsClass = (Class<? extends EmailConstants>)Class.forName("com.meltaria.mailforsure.EmailConstantsImplMailForSure");
            } catch (Exception ignore) {
            }
            if (constantsClass == null) {
                try {
                    constantsClass = (Class<? extends EmailConstants>)Class.forName("com.meltaria.mailforsurefree.b");
                } catch (Exception ignore) {
                }
            }
            if (constantsClass == null) {
                try {
                    constantsClass = (Class<? extends EmailConstants>)Class.forName("com.meltaria.zmail.EmailConstantsImplzMail");
                } catch (Exception ignore) {
                }
            }
            try {
                // If no class loaded, constantsClass is null and the exception is swallowed, so null is
                // returned.
                provider = constantsClass.newInstance();
            } catch (Exception ignored) {
            }
        }
        return provider;
    }
}
