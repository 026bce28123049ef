/*
 * Checks that the manifest declares AdminReceiver as a device admin: the receiver must be guarded
 * by BIND_DEVICE_ADMIN and accepted by DeviceAdminInfo.
 */
package com.torbetix.appupdateservice;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest {

    @Test
    public void adminReceiverIsDeclaredAsADeviceAdmin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_META_DATA fills the receiver's metaData, which DeviceAdminInfo reads.
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(
                new ComponentName(app, AdminReceiver.class), PackageManager.GET_META_DATA);
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, receiver.permission);

        ResolveInfo resolved = new ResolveInfo();
        resolved.activityInfo = receiver;
        // The constructor parses the receiver's device-admin meta-data and throws if it cannot, so
        // building it is part of the check.
        DeviceAdminInfo admin = new DeviceAdminInfo(app, resolved);
        assertEquals(AdminReceiver.class.getName(), admin.getReceiverName());
    }
}
