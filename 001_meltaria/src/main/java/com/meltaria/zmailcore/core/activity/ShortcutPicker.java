package com.meltaria.zmailcore.core.activity;

import android.app.Activity;

/**
 * Enabled by Email.updateComponentStates only while an account exists.
 */
public final class ShortcutPicker extends Activity {
}
