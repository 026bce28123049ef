/*
 * Runs a long-lived background service that checks configured apps for newer server versions,
 * downloads and installs them, then reboots the device through su. onStartCommand parses the
 * stored app info, starts two HTTP listeners and a fixed-rate timer. Each timer tick re-reads that
 * info and, through setAppInstalled, asks AppContextManager for the server version of each
 * eligible installed app. The version callback hands the work to a MakeAppUpdate task, whose
 * download registers onComplete. When the download finishes the app is installed, and the install
 * listener sets the shared chkProcessComplete flag and reboots.
 */
package com.torbetix.appupdateservice;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.torbetix.custumlistener.IBroadcasterUtility;
import com.torbetix.custumlistener.IRetrieveServerVersion;
import com.torbetix.custumlistener.InstallAppUpdateListener;
import com.torbetix.logger.Logger;
import com.torbetix.parser.JsonParser;
import com.torbetix.serverlistener.HttpMessagingServer;
import com.torbetix.serverlistener.HttpSecureMessagingServer;
import com.torbetix.utilities.AsyncClassUtility;
import com.torbetix.utilities.DateUtils;
import com.torbetix.utilities.DownloadApkUtility;
import com.torbetix.utilities.PojoUiUpdateInfo;

import eu.chainfire.libsuperuser.Shell;

import java.text.ParseException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class InstallerService extends Service {
    /**
     * Replaced on every startTimerForUpdateApp call, so at most one timer from this service keeps
     * firing.
     */
    private Timer timerForAppUpdate = null; //Timer for the app update
    /**
     * 15 min × 60 s × 1000 ms = 900000 ms; used as both the initial delay and the period, so the
     * first check happens 15 minutes after start, not immediately.
     */
    private static long timeDurationInMillS = 900000L; // Time duration in millisecond, Assign 15 minute
    private AppContextManager appContextManager;
    HttpMessagingServer httpMessagingServer;
    HttpSecureMessagingServer httpSecureMessagingServer;
    /**
     * Name of the app being downloaded, set when the receiver is registered and kept as the
     * fallback for when the completion intent yields no name.
     */
    private String strAppName = "";
    //region Broadcast utility implementation
    IBroadcasterUtility broadcasterUtility = new IBroadcasterUtility() {
        @Override
        public void registerBroadcastReceiver(String appName) {
            //action to be called on completion of downloading
            strAppName = appName;
            // Because a broadcast permission is given, only senders holding it can deliver to
            // onComplete; every DownloadManager completion it receives leads to an install
            // attempt.
            registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    "android.permission.SEND_DOWNLOAD_COMPLETED_INTENTS", null);
            Logger.addRecordToLog(appName + " is downloaded");
        }

        @Override
        public void unRegisterBroadcastReceiver() {
            //unregisters the broadcast receiver
            if (InstallerService.this.onComplete != null)
                unregisterReceiver(onComplete);
        }
    };
    //endregion
    //region Retrieve server implementation, callback for getting the application version from server
    IRetrieveServerVersion retrieveServerVersion = new IRetrieveServerVersion() {
        @Override
        public void hideProgressBar() {

        }

        /**
         * @param pojoFileInfo     The object the file information
         * @param strServerVersion The version from the server
         */
        @Override
        public void serverVersionReceived(PojoUiUpdateInfo pojoFileInfo, String strServerVersion) {
            // The task gets the broadcaster so its download can register onComplete on this
            // service; it runs on the shared pool, off the caller's thread.
            MakeAppUpdate makeAppUpdate = new MakeAppUpdate(pojoFileInfo, strServerVersion, broadcasterUtility);
            makeAppUpdate.executeOnExecutor(AsyncClassUtility.getThreadPoolExecutor());
        }
    };
    //endregion

    //region Install update listener

    /**
     * Callback once the installation is completed
     */
    InstallAppUpdateListener installAppUpdateListener = new InstallAppUpdateListener() {
        /**
         * When installation and updating is completed,
         * this function will be called
         */
        @Override
        public void installAndUpdateCompleted() {
            Logger.addRecordToLog("System is rebooted and updated");
            Logger.addRecordToLog("\n");
            // Setting the shared flag before rebooting ends MakeAppUpdate's update loop, which
            // only runs while the flag is false.
            appContextManager.chkProcessComplete = true;
            // Runs the reboot command with root rights through libsuperuser, so it works only on a
            // rooted device.
            Shell.SU.run("reboot");
        }
    };
    //endregion
    //region Broadcast receiver for broadcast intent filter
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Prefers the name carried by the completion intent and ignores null or blank results.
            String strAppName = DownloadApkUtility.getDownloadedAppName(intent, null);
            if (null != strAppName && !strAppName.trim().isEmpty())
                InstallerService.this.strAppName = strAppName;
            // Falls back to the name stored at registration when the intent gave none.
            DownloadApkUtility.installApp(InstallerService.this.strAppName, installAppUpdateListener);
        }
    };

    //endregion
    //region set App Installed
    private void setAppInstalled() {
        Map<String, PojoUiUpdateInfo> treeFileInfoMap = appContextManager.getMap();
        for (Map.Entry<String, PojoUiUpdateInfo> entry : treeFileInfoMap.entrySet()) {
            PojoUiUpdateInfo pojoFileInfo = treeFileInfoMap.get(entry.getKey());
            // Only entries whose auto-update value is 1 are checked; all others are skipped on
            // every tick.
            if (pojoFileInfo.getAutoUpdate() == 1) {
                boolean chkTimeInterval = false;
                String strTime = String.valueOf(pojoFileInfo.getStrChkInterval());
                // The interval string must split on single spaces into at least three tokens,
                // which are passed in order to isHourInInterval.
                String[] arrDurationTime = strTime.split(" ");
                Logger.addRecordToLog("APPUPDATER setAppInstalled function called");
                try {
                    chkTimeInterval = DateUtils.isHourInInterval(arrDurationTime[0], arrDurationTime[1], arrDurationTime[2]);
                    Logger.addRecordToLog("onStartCommand service isHourInInterval " + arrDurationTime[0] + arrDurationTime[1] + arrDurationTime[2]);
                } catch (ParseException e) {
                    // On a parse error chkTimeInterval stays false, so this app is skipped for the
                    // current tick.
                    e.printStackTrace();
                }
                Logger.addRecordToLog("APPUPDATER value of chkTimeInterval " + chkTimeInterval);
                boolean isAppInstalled = appContextManager.appInstalledOrNot(pojoFileInfo.getStrPackageName());
                // The server is queried only when the current hour falls in the app's interval and
                // the package is already installed; a missing app is never installed from here.
                if (chkTimeInterval && isAppInstalled) {
                    appContextManager.getServerVersion(pojoFileInfo, retrieveServerVersion);
                }
            }
        }
    }
    //endregion

    @Nullable
    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public IBinder onBind(Intent i) {
        // Returning null means the service cannot be bound and runs only as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Gets the shared AppContextManager singleton, whose map and flag are also used by
        // MakeAppUpdate.
        appContextManager = AppContextManager.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Intent broadcastIntent = new Intent();
        // Sends a broadcast with this action as the service is destroyed; any receiver registered
        // for it can start the service again.
        broadcastIntent.setAction("YouWillNeverKillMe");
        sendBroadcast(broadcastIntent);
    }

    //region start-up
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fetched again because the system can call onStartCommand without a fresh onCreate.
        appContextManager = AppContextManager.getInstance();
        //region To enable network calling
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        //endregion
        String appInfo = appContextManager.readFileInfo();
        // An empty stored string means no app info is saved yet, so parsing is skipped; listeners
        // and the timer still start.
        if (!appInfo.equals("")) {
            JsonParser.convertJsonForAppDetails(appInfo);
        }
        startHttpServerListener();
        startTimerForUpdateApp();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again.
        return Service.START_STICKY;
    }

    //endregion
    //region Start timer on every 15 minute
    public void startTimerForUpdateApp() {
        System.gc();
        // Cancelling the old timer first stops repeated starts from stacking several timers that
        // would each query the server.
        if (null != timerForAppUpdate) {
            timerForAppUpdate.cancel();
            timerForAppUpdate = null;

        }
        timerForAppUpdate = new Timer();
        timerForAppUpdate.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own background thread and re-reads the file each tick, so
                // edits to the stored info take effect at the next check.
                String appInfo = appContextManager.readFileInfo();
                Logger.addRecordToLog("APPUPDATER strStartHrs Timer start ");
                if (!appInfo.equals("")) {
                    // The parse result is used only for its size; setAppInstalled then reads
                    // AppContextManager's map.
                    int count = JsonParser.convertJsonForAppDetails(appInfo).size();
                    if (count > 0) {
                        // Zero parsed apps means nothing to check this tick.
                        setAppInstalled();
                    }
                }
            }
        }, timeDurationInMillS, timeDurationInMillS);
    }
    //endregion

    private void startHttpServerListener() {
        try {
            //region Create And mange socket for listener
            if (httpMessagingServer == null) {
                httpMessagingServer = new HttpMessagingServer();
                httpMessagingServer.start();
            }

            if (httpSecureMessagingServer == null) {
                httpSecureMessagingServer = new HttpSecureMessagingServer();
                httpSecureMessagingServer.start();
            }
            //endregion
        } catch (Exception e) {
            // A failure is only printed; the timer is still started by onStartCommand afterwards.
            e.printStackTrace();
        }
    }
}
