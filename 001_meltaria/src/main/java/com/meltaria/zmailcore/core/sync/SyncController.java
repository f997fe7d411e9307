package com.meltaria.zmailcore.core.sync;

/**
 * Returned by the flavour's Email; this app has none yet.
 */
public interface SyncController {
}
