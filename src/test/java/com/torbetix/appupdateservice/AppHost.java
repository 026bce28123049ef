package com.torbetix.appupdateservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torbetix.logger.Logger;

import org.conscrypt.Conscrypt;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Does the host's part for the tests and the launcher: what Android and the device's user do. */
public final class AppHost {
    /** The paths the update server of serve() was asked for, in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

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
    public static void putFile(String name, String text) throws IOException {
        try (FileWriter writer = new FileWriter(new File(Logger.createFolderForJson(), name))) {
            writer.write(text);
        }
    }

    /** A config entry whose URLs are base + name + ".apk", ".txt" and "_history.json". */
    public static String product(String name, String packageName, String base, int autoUpdate) {
        return "{\"appname\":\"" + name + "\",\"packagename\":\"" + packageName + "\",\"appurl\":\"" + base + name
                + ".apk\",\"appversionurl\":\"" + base + name + ".txt\",\"historyurl\":\"" + base + name
                + "_history.json\",\"autoupdate\":" + autoUpdate + ",\"iconfile\":\"appupdateservice.png\"}";
    }

    public static void putConfig(String interval, String... products) throws IOException {
        putFile("updaterservice_config.json", "{\"check_interval\":\"" + interval + "\",\"kramerupdater\":["
                + String.join(",", products) + "]}");
    }

    /**
     * A provisioned fleet: alpha 1.0.0 and Zeta 2.0.0 installed, Missing not, all three in the config with
     * auto-update off, their URLs on an update server, started here, that offers Zeta 2.1.0 and three
     * earlier alphas.
     */
    public static HttpServer provisionFleet() throws IOException {
        Map<String, String> files = new HashMap<>();
        HttpServer server = serve(files);
        String base = base(server);
        installPackage("com.example.alpha", "1.0.0");
        installPackage("com.example.zeta", "2.0.0");
        putConfig("01 02 AM", product("Zeta", "com.example.zeta", base, 0),
                product("alpha", "com.example.alpha", base, 0), product("Missing", "com.example.missing", base, 0));
        files.put("/Zeta.txt", "2.1.0");
        files.put("/alpha.txt", "1.0.0");
        files.put("/alpha_history.json", "{\"versionhistory\":["
                + "{\"appname\":\"alpha\",\"appurl\":\"" + base + "alpha-0.9.apk\",\"version\":\"0.9\"},"
                + "{\"appname\":\"alpha\",\"appurl\":\"" + base + "alpha-0.8.apk\",\"version\":\"0.8\"},"
                + "{\"appname\":\"alpha\",\"appurl\":\"" + base + "alpha-0.7.apk\",\"version\":\"0.7\"}]}");
        return server;
    }

    public static String base(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Serves the files on localhost, as the update server does; other paths answer 404. */
    public static HttpServer serve(Map<String, String> files) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            String body = files.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes();
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** The text of a file in the app's folder. */
    public static String readFile(String name) throws IOException {
        return new String(Files.readAllBytes(new File(Logger.createFolderForJson(), name).toPath()));
    }

    /** The body of the answer to a request to the app's HTTP server on port 1234. */
    public static String http(String path) throws IOException {
        return body(new URL("http://localhost:1234" + path).openConnection());
    }

    public static String body(URLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** The host's DownloadManager, which records the app's requests. */
    public static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The host's DownloadManager finishing a download: it leaves the APK at the destination and says so. */
    public static void completeDownload(long id) throws IOException {
        File apk = new File(shadowOf(downloads().getRequest(id)).getDestination().getPath());
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "apk".getBytes());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /** The arguments of each "pm install" the app ran (recorded by src/test/bin/pm), in order. */
    public static List<String> installs() throws IOException {
        File record = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "pm-commands");
        return record.exists() ? Files.readAllLines(record.toPath()) : new ArrayList<>();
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
