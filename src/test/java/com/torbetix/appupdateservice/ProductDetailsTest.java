/*
 * Exercises the product-details dialog that opens from a row of MainActivity's list, against the
 * provisioned fleet's local update server. Each test starts the app and opens a row with open().
 * It then checks what the dialog shows and what the auto-update switch writes to the config. It
 * also checks how the install and previous-version actions queue DownloadManager requests, and how
 * completing a download runs pm install and refreshes the list. The list shows alpha before Zeta,
 * so row 0 is alpha and row 1 is Zeta.
 */
package com.torbetix.appupdateservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torbetix.ui.dialog.AppSelectedDialog;
import com.torbetix.ui.dialog.KDialogForInstallPreviousApk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailsTest {
    /**
     * Set by each test before open() is called; open reads the product list from it.
     */
    private MainActivity activity;

    private Dialog open(int row) {
        ListView list = AppHost.productList(activity);
        // rows() measures and lays out the list, so getChildAt(row) has a view to click.
        AppHost.rows(list);
        list.performItemClick(list.getChildAt(row), row, 0);
        // The click must show the dialog at once, so the latest dialog is the one it opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AppSelectedDialog);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Download ids count from 0 in request order. The destination must be the named file in the
     * public Downloads folder, whatever the URL's file name.
     */
    private static void assertDownload(long id, String url, String apk) {
        DownloadManager.Request request = AppHost.downloads().getRequest(id);
        assertEquals(url, shadowOf(request).getUri().toString());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apk),
                new File(shadowOf(request).getDestination().getPath()));
    }

    /**
     * Reads the file afresh on each call, so it sees what the app has just written; it fails the
     * test if no entry has that appname.
     */
    private static JSONObject configOf(String appName) throws Exception {
        JSONArray products = new JSONObject(AppHost.readFile("updaterservice_config.json"))
                .getJSONArray("kramerupdater");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("appname").equals(appName)) {
                return products.getJSONObject(i);
            }
        }
        throw new AssertionError(appName + " is not in the config");
    }

    @Test
    public void showsTheProductWithItsServerVersionAndTheInstallRowOnlyForANewerOne() throws Exception {
        AppHost.provisionFleet();
        activity = AppHost.startApp();

        Dialog zeta = open(1);
        assertEquals("Zeta", text(zeta, R.id.tv_app_name));
        // The date must be "Updated" followed by a three-letter month, a two-digit day, a comma
        // and a four-digit year.
        assertTrue(text(zeta, R.id.tv_app_updated_date).matches("Updated [A-Z][a-z]{2} \\d{2}, \\d{4}"));
        assertEquals("2.0.0", text(zeta, R.id.tv_app_curr_ver_val));
        // The server version arrives later from Zeta.txt, so the test waits for it before checking
        // that loading has ended.
        AppHost.idleUntil(() -> text(zeta, R.id.tv_app_ser_ver_val).equals("2.1.0"));
        assertEquals(View.GONE, zeta.findViewById(R.id.loadingProgressBar).getVisibility());
        assertFalse(((Switch) zeta.findViewById(R.id.switchButtonForUpdate)).isChecked());
        // Server 2.1.0 is newer than the installed 2.0.0, so the install row shows.
        assertEquals(View.VISIBLE, zeta.findViewById(R.id.ll_install_update).getVisibility());
        // The unreachable-server banner stays hidden because the server answered.
        assertEquals(View.GONE, activity.findViewById(R.id.llfooterlayout1).getVisibility());
        zeta.dismiss();

        Dialog alpha = open(0);
        AppHost.idleUntil(() -> text(alpha, R.id.tv_app_ser_ver_val).equals("1.0.0"));
        // alpha's server version equals its installed 1.0.0, so there is no install row.
        assertEquals(View.GONE, alpha.findViewById(R.id.ll_install_update).getVisibility());
    }

    @Test
    public void theBannerShowsWhileTheUpdateServerCannotBeReached() throws Exception {
        // The server is stopped before the app starts, so the version fetch fails and the footer
        // banner must appear.
        AppHost.provisionFleet().stop(0);
        activity = AppHost.startApp();

        open(1);
        AppHost.idleUntil(() -> activity.findViewById(R.id.llfooterlayout1).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theAutoUpdateSwitchWritesTheConfigAndReloadsTheList() throws Exception {
        AppHost.provisionFleet();
        activity = AppHost.startApp();

        Dialog zeta = open(1);
        AppHost.idleUntil(() -> text(zeta, R.id.tv_app_ser_ver_val).equals("2.1.0"));
        zeta.findViewById(R.id.switchButtonForUpdate).performClick();
        // Gives the app time to write the config before it is read back.
        AppHost.idle(100);
        assertEquals(1, configOf("Zeta").getInt("autoupdate"));
        // Only the toggled product's entry changes.
        assertEquals(0, configOf("alpha").getInt("autoupdate"));
        zeta.dismiss();
        Dialog again = open(1);
        // Reopening shows the switch on, read back from the rewritten config.
        assertTrue(((Switch) again.findViewById(R.id.switchButtonForUpdate)).isChecked());
        AppHost.idleUntil(() -> text(again, R.id.tv_app_ser_ver_val).equals("2.1.0"));
        again.findViewById(R.id.switchButtonForUpdate).performClick();
        AppHost.idle(100);
        assertEquals(0, configOf("Zeta").getInt("autoupdate"));
        // After the reload the list still has only the two installed products; Missing, which is
        // not installed, is not listed.
        assertEquals(2, AppHost.rows(AppHost.productList(activity)).size());

        AppHost.putFile("updaterservice_config.json", "");
        // With an empty config file, the toggle must leave the file empty rather than write a new
        // one.
        again.findViewById(R.id.switchButtonForUpdate).performClick();
        assertEquals("", AppHost.readFile("updaterservice_config.json"));
    }

    @Test
    public void theInstallRowDownloadsTheUpdateAndInstallsItWhenTheDownloadCompletes() throws Exception {
        HttpServer server = AppHost.provisionFleet();
        activity = AppHost.startApp();

        Dialog zeta = open(1);
        AppHost.idleUntil(() -> zeta.findViewById(R.id.ll_install_update).getVisibility() == View.VISIBLE);
        zeta.findViewById(R.id.ll_install_update).performClick();
        // The first click queues one download, from Zeta.apk on the server to Zeta.apk in
        // Downloads.
        assertEquals(1, AppHost.downloads().getRequestCount());
        assertDownload(0, AppHost.base(server) + "Zeta.apk", "Zeta.apk");
        // A second click queues another request, id 1, which is the one completed below; nothing
        // is installed until a download completes.
        zeta.findViewById(R.id.ll_install_update).performClick();
        AppHost.idle(100);
        assertEquals(0, AppHost.installs().size());

        // The package is marked 2.1.0 before completion, so after the install the dialog and list
        // read the new version.
        AppHost.installPackage("com.example.zeta", "2.1.0");
        AppHost.completeDownload(1);
        AppHost.idleUntil(() -> text(zeta, R.id.tv_app_curr_ver_val).equals("2.1.0"));
        // updaterlog in the app's folder records the install.
        assertTrue(AppHost.readFile("updaterlog").contains(" >> Zeta is installed"));
        // The fake pm recorded exactly one install, of the downloaded file's path.
        assertEquals(Arrays.asList("install -rw -d " + new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "Zeta.apk")), AppHost.installs());
        assertEquals(Arrays.asList("alpha Version 1.0.0 Details", "Zeta Version 2.1.0 Details"),
                AppHost.rows(AppHost.productList(activity)));
    }

    @Test
    public void previousVersionsListsTheHistoryAndOkDownloadsTheChosenOne() throws Exception {
        HttpServer server = AppHost.provisionFleet();
        activity = AppHost.startApp();

        Dialog alpha = open(0);
        alpha.findViewById(R.id.tv_get_previous_apk).performClick();
        ListView versions = alpha.findViewById(R.id.lv_ver_list);
        // The history loads later; its three entries appear in the order of alpha_history.json.
        AppHost.idleUntil(() -> versions.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("alpha 0.9", "alpha 0.8", "alpha 0.7"), AppHost.rows(versions));

        // Clicking the second entry, 0.8, asks for confirmation first.
        versions.getChildAt(1).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof KDialogForInstallPreviousApk);
        confirm.findViewById(R.id.btn_reject).performClick();
        // Rejecting closes the confirmation without queuing a download.
        assertFalse(confirm.isShowing());
        assertEquals(0, AppHost.downloads().getRequestCount());

        versions.getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(1, AppHost.downloads().getRequestCount());
        // The chosen version's URL is downloaded but saved under the app's name, alpha.apk.
        assertDownload(0, AppHost.base(server) + "alpha-0.8.apk", "alpha.apk");
        AppHost.idle(100);
        assertEquals(0, AppHost.installs().size());

        // Marking 0.8 installed before completion lets the dialog and list show the older version;
        // the list keeps alpha before Zeta.
        AppHost.installPackage("com.example.alpha", "0.8");
        AppHost.completeDownload(0);
        AppHost.idleUntil(() -> text(alpha, R.id.tv_app_curr_ver_val).equals("0.8"));
        assertEquals(Arrays.asList("alpha Version 0.8 Details", "Zeta Version 2.0.0 Details"),
                AppHost.rows(AppHost.productList(activity)));
    }
}
