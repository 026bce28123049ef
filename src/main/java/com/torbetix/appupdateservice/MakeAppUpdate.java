/*
 * Decides, on a background thread, whether one app needs updating and starts its download. The
 * constructor receives the app info and server version; onPreExecute fetches AppContextManager on
 * the calling thread before doInBackground runs. doInBackground compares versions and, for a
 * result of 1 or 2, runs makeUpdate while the shared chkProcessComplete flag is false; any other
 * result resets that flag to false.
 */
package com.torbetix.appupdateservice;

import android.os.AsyncTask;

import com.torbetix.custumlistener.IBroadcasterUtility;
import com.torbetix.logger.Logger;
import com.torbetix.utilities.DownloadApkUtility;
import com.torbetix.utilities.PojoUiUpdateInfo;
import com.torbetix.utilities.VersionUtility;

public class MakeAppUpdate extends AsyncTask<PojoUiUpdateInfo, Integer, PojoUiUpdateInfo> {
    private String strServerVersion = "";
    private PojoUiUpdateInfo pojoFileInfoForServerVersion;
    AppContextManager appContextManager;
    private IBroadcasterUtility broadcasterUtility;

    public MakeAppUpdate(PojoUiUpdateInfo pojoFileInfoForServerVersion, String strServerVersion, IBroadcasterUtility broadcasterUtility) {
        this.pojoFileInfoForServerVersion = pojoFileInfoForServerVersion;
        this.strServerVersion = strServerVersion;
        this.broadcasterUtility = broadcasterUtility;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

    }

    @Override
    protected PojoUiUpdateInfo doInBackground(PojoUiUpdateInfo... pojoFileInfo) {
        int comparisonResult;
        try {
            PojoUiUpdateInfo newPojoFileInfo = pojoFileInfoForServerVersion;
            int updateFlag = newPojoFileInfo.getAutoUpdate();
            String strPackageName = newPojoFileInfo.getStrPackageName();
            String strAppName = newPojoFileInfo.getStrAppName();
            String strAppUrl = newPojoFileInfo.getStrAppUrl();
            comparisonResult = VersionUtility.compareVersionNumber(strServerVersion, strPackageName);
            String strAppVersion = VersionUtility.getLocalApp_version(strPackageName);
            // Both comparison results 1 and 2 lead to an update.
            if (comparisonResult == 1 || comparisonResult == 2) {
                // The flag is set true before makeUpdate, so the body runs at most once per task:
                // false becomes true, the loop exits; if the flag was already true, nothing runs.
                while (!appContextManager.chkProcessComplete) {
                    appContextManager.chkProcessComplete = true;
                    makeUpdate(updateFlag, strAppName, strServerVersion, strAppVersion, strAppUrl);
                }
            } else {
                // For any other result the flag is cleared, so a later task that finds an update
                // can enter the loop.
                appContextManager.chkProcessComplete = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private synchronized void makeUpdate(int updateFlag, String strAppName, String strServerVersion, String strAppVersion, String strAppUrl) {
        try {
            // Only auto-update value 1 downloads; other values only leave the flag set.
            if (updateFlag == 1) {
                Logger.addRecordToLog("Server Version is " + strServerVersion);
                Logger.addRecordToLog("App installed Version is " + strAppVersion);
                // The broadcaster lets the download register InstallerService's completion
                // receiver.
                DownloadApkUtility.downloadAndUpdate(strAppName, strAppUrl, broadcasterUtility);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The field must be set here, before doInBackground reads it.
        appContextManager = AppContextManager.getInstance();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(PojoUiUpdateInfo pojoFileInfo) {
        super.onPostExecute(pojoFileInfo);
    }
}
