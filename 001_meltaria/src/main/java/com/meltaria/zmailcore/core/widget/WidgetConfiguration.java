package com.meltaria.zmailcore.core.widget;

import android.app.Activity;

/**
 * Enabled by Email.updateComponentStates only while an account exists.
 */
public final class WidgetConfiguration extends Activity {
}
