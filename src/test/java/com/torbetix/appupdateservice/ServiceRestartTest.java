/*
 * Checks that InstallerService, once destroyed, sends a broadcast, asks to be started again and
 * has its products loaded. The service is built and started under Robolectric, and its HTTP lookup
 * of a product's package name is compared before and after the destroy.
 */
package com.torbetix.appupdateservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;


@RunWith(RobolectricTestRunner.class)
public class ServiceRestartTest {

    @Test
    public void destroyingTheServiceReloadsTheProductsAndStartsItAgain() throws Exception {
        AppHost.setUpSecurity();
        AppHost.provisionFleet();
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<InstallerService> service = Robolectric.buildService(InstallerService.class,
                new Intent(app, InstallerService.class)).create().startCommand(0, 1);
        // The lookup answers empty before the destroy, so the package name it returns afterwards
        // shows the products were loaded during the restart.
        assertEquals("", AppHost.http("/get/packagename/zeta"));

        service.destroy();
        AppHost.idle(100);

        assertEquals("YouWillNeverKillMe", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(InstallerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("com.example.zeta", AppHost.http("/get/packagename/zeta"));
    }
}
