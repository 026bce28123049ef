/*
 * Checks the service's timer-driven update against the provisioned fleet. With the check window
 * set to the current hour but in the other half of the day, nothing reaches the update server.
 * Once the window covers now, the auto-update product Zeta is downloaded, while alpha, with
 * auto-update off, is not even checked. InstallerService's static timer period is shortened by
 * reflection before the service starts. The test then sends a failed download completion and a
 * real one, and waits for the reboot command.
 */
package com.torbetix.appupdateservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.torbetix.utilities.AsyncClassUtility;

import eu.chainfire.libsuperuser.Shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.lang.reflect.Field;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateTest {

    /** The check window of the current hour, in this half of the day or the other. */
    static String window(boolean thisHalfOfTheDay) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR);
        boolean am = (now.get(Calendar.AM_PM) == Calendar.AM) == thisHalfOfTheDay;
        // At 15:40, HOUR is 3, so window(true) gives "03 04 PM" and window(false) gives "03 04
        // AM". At 12:xx, HOUR is 0, so the start prints as 12 and the end as 01.
        return String.format("%02d %02d %s", hour == 0 ? 12 : hour, hour + 1, am ? "AM" : "PM");
    }

    @Test
    public void theTimerUpdatesAutoUpdatedProductsInTheirWindowThenAsksForAReboot() throws Exception {
        HttpServer server = AppHost.provisionFleet();
        String base = AppHost.base(server);
        String[] products = {AppHost.product("Zeta", "com.example.zeta", base, 1),
                AppHost.product("alpha", "com.example.alpha", base, 0)};
        AppHost.putConfig(window(false), products);
        // Set before startService, so the timer ticks every 200 ms during the waits below.
        Field period = InstallerService.class.getDeclaredField("timeDurationInMillS");
        period.setAccessible(true);
        period.set(null, 200L);
        AppHost.startApp();
        AppHost.startService();
        ShadowDownloadManager downloads = AppHost.downloads();

        AppHost.idle(1000);
        // A second of ticks outside the window must not send a single request to the update
        // server.
        assertTrue(AppHost.requests.isEmpty());

        AppHost.putConfig(window(true), products);
        AppHost.idleUntil(() -> downloads.getRequestCount() > 0);
        assertEquals(base + "Zeta.apk", shadowOf(downloads.getRequest(0)).getUri().toString());
        // Products with auto-update off are skipped before their version file is fetched.
        assertFalse(AppHost.requests.contains("/alpha.txt"));

        // a failed download completes with no APK: nothing is installed and the device keeps running
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        AppHost.idle(300);
        assertFalse(Shell.SU.commands.contains("reboot"));
        AppHost.completeDownload(0);
        AppHost.idleUntil(() -> Shell.SU.commands.contains("reboot"));
        // The failed completion must not lead to a second download request.
        assertEquals(1, downloads.getRequestCount());
        // The shared executor is handed out as one instance across calls.
        assertSame(AsyncClassUtility.getThreadPoolExecutor(), AsyncClassUtility.getThreadPoolExecutor());
    }
}
