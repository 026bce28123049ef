/*
 * Drives the app's command server over HTTP on port 1234 and HTTPS on port 12345, against the
 * provisioned fleet. The first test reads and writes config fields through /get and /set paths. It
 * checks that refused values leave what the next get returns unchanged. It then triggers
 * /updatenow and follows a download through to pm install and reboot. Last, it checks that a set
 * against a config of "{}" answers ERROR and leaves the file as it was. The second test only
 * checks that the HTTPS port answers a get.
 */
package com.torbetix.appupdateservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import eu.chainfire.libsuperuser.Shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
public class HttpCommandsTest {
    private static final String CHECK_URL = "Unknown command: check the URL";

    @Test
    public void eachCommandAnswersAndASetIsSeenByTheNextGet() throws Exception {
        HttpServer server = AppHost.provisionFleet();
        MainActivity activity = AppHost.startApp();
        String apk = AppHost.base(server) + "Zeta-2.2.apk";

        // Names match regardless of case: "zeta" finds the config's "Zeta", and version reports
        // the installed package's version, not the server's 2.1.0.
        assertEquals("2.0.0", AppHost.http("/get/version/zeta"));
        assertEquals("com.example.zeta", AppHost.http("/get/packagename/Zeta"));
        assertEquals(AppHost.base(server) + "Zeta.txt", AppHost.http("/get/appversionurl/zeta"));
        // The URL, slashes and all, follows the name in the path and is stored whole, as the next
        // get shows.
        assertEquals("SUCCESS", AppHost.http("/set/appurl/zeta/" + apk));
        assertEquals(apk, AppHost.http("/get/appurl/zeta"));
        assertEquals("SUCCESS", AppHost.http("/set/historyurl/alpha/" + AppHost.base(server) + "h.json"));
        assertEquals(AppHost.base(server) + "h.json", AppHost.http("/get/historyurl/alpha"));

        assertEquals("SUCCESS", AppHost.http("/set/autoupdate/zeta/1"));
        assertEquals("1", AppHost.http("/get/autoupdate/zeta"));
        // Only some values are taken for autoupdate: 1 is stored, while 5 gets the unknown-command
        // answer and the stored 1 stays.
        assertEquals(CHECK_URL, AppHost.http("/set/autoupdate/zeta/5"));
        assertEquals("1", AppHost.http("/get/autoupdate/zeta"));

        // The interval is sent with dashes and lower case, and read back space-separated with PM
        // in upper case.
        assertEquals("SUCCESS", AppHost.http("/set/interval/03-04-pm"));
        assertEquals("03 04 PM", AppHost.http("/get/interval"));
        // An unparsable interval answers ERROR rather than the unknown-command text.
        assertEquals("ERROR", AppHost.http("/set/interval/aa-bb-cc"));
        assertEquals("03 04 PM", AppHost.http("/get/interval"));
        assertEquals("2.0.0", AppHost.http("/get/version/zeta"));
        assertEquals(CHECK_URL, AppHost.http("/get/nothing"));

        AppHost.http("/updatenow/zeta");
        // updatenow downloads from the appurl set above, so the set is seen by the update path
        // too.
        assertEquals(apk, shadowOf(AppHost.downloads().getRequest(0)).getUri().toString());
        AppHost.http("/updatenow/alpha");
        AppHost.completeDownload(0);
        AppHost.idleUntil(() -> Shell.SU.commands.contains("reboot"));
        assertTrue(AppHost.installs().get(0).endsWith("/zeta.apk"));
        List<String> rows = AppHost.rows(AppHost.productList(activity));
        Collections.sort(rows);
        // Sorted because only the contents matter here; the versions stay at 2.0.0 and 1.0.0
        // because no newer package was marked installed.
        assertEquals(Arrays.asList("Zeta Version 2.0.0 Details", "alpha Version 1.0.0 Details"), rows);

        AppHost.putFile("updaterservice_config.json", "{}");
        assertEquals("ERROR", AppHost.http("/set/appurl/zeta/" + apk));
        // With no product list, the set answers ERROR and must not rewrite the file.
        assertEquals("{}", AppHost.readFile("updaterservice_config.json"));
    }

    @Test
    public void theSameCommandsAnswerOverHttps() throws Exception {
        AppHost.provisionFleet();
        AppHost.startApp();
        // Accepts any certificate, and the verifier below accepts any host name, so this one
        // connection reaches the app's HTTPS port whatever certificate it presents.
        X509TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{trustAll}, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:12345/get/interval")
                .openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        // "01 02 AM" is the interval provisionFleet wrote.
        assertEquals("01 02 AM", AppHost.body(connection));
    }
}
