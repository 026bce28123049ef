package com.torbetix.appupdateservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torbetix.logger.Logger;

import org.conscrypt.Conscrypt;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Does the host's part for the tests and the launcher: what Android and the device's user do. */
public final class AppHost {
    private AppHost() {
    }

    /** What Android has built in: BKS as the default key store type, Conscrypt under the name AndroidOpenSSL. */
    public static void setUpSecurity() {
        Security.setProperty("keystore.type", "BKS");
        System.setProperty("org.bouncycastle.bks.enable_v1", "true");
        System.setProperty("javax.net.ssl.trustStoreType", "pkcs12");
        if (Security.getProvider("AndroidOpenSSL") == null) {
            Security.addProvider(Conscrypt.newProviderBuilder().setName("AndroidOpenSSL").build());
        }
    }

    /** The user's "Allow" for the permissions MainActivity asks for. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES);
    }

    /** Marks a package installed at a version, as on a provisioned device. */
    public static void installPackage(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Puts a file into the app's folder on external storage. */
    public static File putFile(String name, String text) throws IOException {
        File file = new File(Logger.createFolderForJson(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    /** Starts MainActivity as the user does, with the permissions granted, and waits for the product list. */
    public static MainActivity startApp() {
        setUpSecurity();
        grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idleUntil(() -> productList(activity) != null);
        return activity;
    }

    /** Starts InstallerService as Android does for the app's startService call. */
    public static InstallerService startService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        assertTrue("the app started InstallerService", intent != null);
        return Robolectric.buildService(InstallerService.class, intent).create().startCommand(0, 1).get();
    }

    /** Lets the main looper run, in step with the clock, until the condition holds (at most 20 s). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            idle(20);
        }
        idle(20);
    }

    public static void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static ListView productList(MainActivity activity) {
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.container);
        return fragment == null || fragment.getView() == null ? null
                : (ListView) fragment.getView().findViewById(R.id.lvproductlist);
    }

    /** The texts of a list's rows, each row's views joined by spaces. */
    public static List<String> rows(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i)).trim());
        }
        return rows;
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
