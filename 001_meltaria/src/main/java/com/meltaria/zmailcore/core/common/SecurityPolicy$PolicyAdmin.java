package com.meltaria.zmailcore.core.common;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that Email.requestAdminActivation asks the user to enable.
 */
public final class SecurityPolicy$PolicyAdmin extends DeviceAdminReceiver {
}
