/*
 * Covers several small calls: the client and server SSL contexts from SSLContextFactory, the root
 * check and its toast, the Wi-Fi settings dialog from AppContextManager, and the dated log that
 * Logger writes. Each test sets up its own state and checks only what the call returns or leaves
 * on screen or disk.
 */
package com.torbetix.appupdateservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.torbetix.logger.Logger;
import com.torbetix.serverlistener.SSLContextFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class SmallCallsTest {
    /**
     * Matches each record's prefix: a two-digit day, a three-letter month starting with a capital,
     * a four-digit year and a 12-hour time with AM or PM, framed by double angle brackets.
     */
    private static final String RECORD = "<< \\d{2}-[A-Z][a-z]{2}-\\d{4} \\d{2}:\\d{2}:\\d{2} [AP]M >> ";

    @Test
    public void theSslContextsMakeSockets() throws Exception {
        AppHost.setUpSecurity();
        SSLContext client = SSLContextFactory.getSSLContextClient();
        try (Socket socket = client.getSocketFactory().createSocket()) {
            assertFalse(socket.isConnected());
        }
        SSLContext server = SSLContextFactory.getSSLContextServer(SSLContextFactory.SERVER_KEYS_BKS,
                SSLContextFactory.SSLMode.TLSv1);
        // Port 0 lets the system pick a free port, so a positive local port shows the socket was
        // bound.
        try (ServerSocket socket = server.getServerSocketFactory().createServerSocket(0)) {
            assertTrue(socket.getLocalPort() > 0);
        }
    }

    @Test
    public void theRootCheckToastsItsAnswerAndTheWifiDialogDismissesOnItsButton() {
        AppHost.startApp();
        boolean suRuns = false;
        // The expected answer is worked out the same way on any build machine: it is true when
        // some PATH folder holds an executable su.
        for (String folder : System.getenv("PATH").split(File.pathSeparator)) {
            suRuns |= new File(folder, "su").canExecute();
        }
        assertEquals(suRuns, DeviceConfiguration.checkRootedDevice());
        assertEquals(suRuns ? "It is rooted device" : "It is not rooted device", ShadowToast.getTextOfLatestToast());

        AppContextManager.getInstance().showWIFISettingRedirectDlg();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Wi-Fi connection", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        assertEquals("The device is not connected to a Wi-Fi network.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(10);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theLogTakesDatedRecordsAndStartsAfreshWhenOverADayOld() throws Exception {
        File log = new File(Logger.createFolderForJson(), "updaterlog");
        log.delete();
        Logger.addRecordToLog("one");
        Logger.addRecordToLog("two");
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches(RECORD + "one"));
        assertTrue(lines.get(1), lines.get(1).matches(RECORD + "two"));

        // Two days back is 172,800,000 ms, well past one day, so the next record starts a new file
        // and the two old lines are gone.
        assertTrue(log.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
        Logger.addRecordToLog("three");
        lines = Files.readAllLines(log.toPath());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches(RECORD + "three"));
    }
}
