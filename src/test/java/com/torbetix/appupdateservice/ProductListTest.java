/*
 * Drives the main screen's product list under Robolectric and checks what it shows and when it
 * reloads. Each test provisions the fleet, starts MainActivity, reads the rows back as text, then
 * installs one more package and triggers a reload, either by a local broadcast or by confirming
 * the check-window picker. A third row can appear only through that reload. The picker test also
 * reads the saved config file to check the chosen window.
 */
package com.torbetix.appupdateservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProductListTest {

    @Test
    public void listsTheInstalledProductsByNameWithTheCheckWindowAndReloadsOnTheLocalBroadcast() throws Exception {
        AppHost.provisionFleet();
        MainActivity activity = AppHost.startApp();
        View view = activity.findViewById(R.id.container);

        // The expected order puts lowercase alpha before Zeta, so rows sort without regard to
        // case; a case-sensitive sort would put Zeta first.
        assertEquals(Arrays.asList("alpha Version 1.0.0 Details", "Zeta Version 2.0.0 Details"),
                AppHost.rows(AppHost.productList(activity)));
        ImageView icon = AppHost.productList(activity).getChildAt(0).findViewById(R.id.iv_product_icon);
        assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
        assertEquals("1 to 2", ((TextView) view.findViewById(R.id.tv_chk_interval_hr)).getText().toString());
        assertEquals("AM", ((TextView) view.findViewById(R.id.tv_chk_interval_am_pm)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.llfooterlayout1).getVisibility());

        // Installed after the first load, so a new row can only come from the reload the broadcast
        // asks for.
        AppHost.installPackage("com.example.missing", "3.0.0");
        LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(new Intent("message-id").putExtra("someExtraMessage", "reload"));
        // Gives the reload time to run before the rows are read again.
        AppHost.idle(100);
        assertEquals(Arrays.asList("alpha Version 1.0.0 Details", "Missing Version 3.0.0 Details",
                "Zeta Version 2.0.0 Details"), AppHost.rows(AppHost.productList(activity)));
    }

    @Test
    public void okInTheCheckWindowPickerWritesTheWindowAndReloadsTheList() throws Exception {
        AppHost.provisionFleet();
        MainActivity activity = AppHost.startApp();
        View view = activity.findViewById(R.id.container);

        view.findViewById(R.id.ll_time_interval_layout).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) picker.findViewById(R.id.number_picker)).setValue(2);
        ((NumberPicker) picker.findViewById(R.id.ampm_picker)).setValue(1);
        // Installed before OK, so a count of three rows shows that the OK click reloaded the list.
        AppHost.installPackage("com.example.missing", "3.0.0");
        picker.findViewById(R.id.btn_ok).performClick();
        AppHost.idle(100);

        // Hour picker value 2 is expected to be saved as the window 3 4, and am/pm index 1 as PM;
        // the screen then shows the same window as 3 to 4.
        assertEquals("3 4 PM", new JSONObject(AppHost.readFile("updaterservice_config.json"))
                .getString("check_interval"));
        assertEquals("3 to 4", ((TextView) view.findViewById(R.id.tv_chk_interval_hr)).getText().toString());
        assertEquals("PM", ((TextView) view.findViewById(R.id.tv_chk_interval_am_pm)).getText().toString());
        assertEquals(3, AppHost.rows(AppHost.productList(activity)).size());
    }
}
