package com.meltaria.zmailcore.core.support;

/**
 * Returned by the flavour's Email; this app has none yet.
 */
public interface Notifier {
}
