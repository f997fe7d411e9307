package com.meltaria.zmailcore.core.callback;

/**
 * Receives the result of an operation that runs behind the progress dialog.
 */
public interface Callback {
}
