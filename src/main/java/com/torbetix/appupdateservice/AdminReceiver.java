/*
 * A device-admin receiver with no overrides, so every callback keeps DeviceAdminReceiver's default
 * behaviour.
 */
package com.torbetix.appupdateservice;

import android.app.admin.DeviceAdminReceiver;

public class AdminReceiver extends DeviceAdminReceiver{
}
