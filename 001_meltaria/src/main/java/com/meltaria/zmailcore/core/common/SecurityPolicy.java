package com.meltaria.zmailcore.core.common;

import android.app.admin.DeviceAdminReceiver;

/**
 * Outside Java, the nested receiver's binary name is SecurityPolicy$PolicyAdmin.
 */
public final class SecurityPolicy {

    /**
     * The device admin that Email.requestAdminActivation asks the user to enable.
     */
    public static final class PolicyAdmin extends DeviceAdminReceiver {
    }
}
