/*
 * Takes MainActivity from its first launch, through the permission request, to a shown product
 * list. Nothing is written before the request is answered. After the grant, the config file is
 * written, an asset that is already present is kept, and the app itself is the only product
 * listed.
 */
package com.torbetix.appupdateservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.torbetix.logger.Logger;
import com.torbetix.ui.KProductListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void afterThePermissionsTheAssetsAreCopiedAndTheProductListShows() throws Exception {
        AppHost.setUpSecurity();
        File folder = new File(Logger.createFolderForJson());
        // Put in place first, so the check at the end shows that an existing asset is kept rather
        // than overwritten.
        AppHost.putFile("appupdateservice.png", "already there");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES},
                request.requestedPermissions);
        assertFalse(new File(folder, "updaterservice_config.json").exists());

        AppHost.grantPermissions();
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so all three
        // permissions count as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        // Waits until the list exists and has a row, since it may not be filled straight after the
        // grant.
        AppHost.idleUntil(() -> AppHost.productList(activity) != null
                && AppHost.productList(activity).getChildCount() > 0);

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof KProductListFragment);
        assertTrue(AppHost.readFile("updaterservice_config.json")
                .contains("\"packagename\": \"com.torbetix.appupdateservice\""));
        assertEquals("already there", AppHost.readFile("appupdateservice.png"));
        assertEquals(Collections.singletonList("AppUpdateService Version 1.0.6 Details"),
                AppHost.rows(AppHost.productList(activity)));
    }
}
