/*
 * Fetches an app's APK through the system DownloadManager into the public Downloads folder as
 * <name>.apk, and installs it with "pm install" run under su. downloadAndUpdate queues the
 * download and has the caller's broadcaster register a receiver for that app. getDownloadedAppName
 * turns a completion intent back into the app name, and installApp then installs the file and
 * notifies its listener. The broadcaster passed in last is kept in a static field shared by both
 * download methods.
 */
package com.torbetix.utilities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.torbetix.custumlistener.IBroadcasterUtility;
import com.torbetix.custumlistener.InstallAppUpdateListener;
import com.torbetix.logger.Logger;

import java.io.File;

public class DownloadApkUtility {

	/**
	 * Overwritten by each call to downloadAndUpdate or downloadAppAndUnRegister, so it refers to
	 * the most recent caller's broadcaster.
	 */
	private static IBroadcasterUtility obj_DownloadFileBroadCasterUtility;

	/**
	 * Wraps the text in single quotes, for example app becomes 'app', so the shell treats it as
	 * one argument.
	 */
	public static String appendQuoteOnString(String strPreAppender) {
		return "'" + strPreAppender + "'";
	}

	/**
	 * Returns "SUCCESS" once the request is queued and "ERROR" if queueing threw. The receiver is
	 * registered in both cases.
	 */
	public static String downloadAndUpdate(String strAppName, String strURL,
			IBroadcasterUtility callDownloadFileBroadCasterUtility) {
		Logger.addRecordToLog(strAppName + " is downloading");
		String strDownloadStatus = downloadApp(strAppName, strURL);
		obj_DownloadFileBroadCasterUtility = callDownloadFileBroadCasterUtility;
		callDownloadFileBroadCasterUtility
				.registerBroadcastReceiver(strAppName);
		return strDownloadStatus;
	}

	@SuppressWarnings("deprecation")
	private static String downloadApp(String strAppName, String strURL) {
		String strDownloadStatus = "ERROR";
		String strPath = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				+ "/";
		String strFileName = strAppName + ".apk";
		String strInstalledAPKFullPath = strPath + strFileName;
		try {

			Uri uri = Uri.parse("file://" + strInstalledAPKFullPath);
			File file = new File(strInstalledAPKFullPath);
			// Any leftover APK at the destination path is removed before the new request is
			// queued.
			if (file.exists())
				file.delete();
			DownloadManager.Request r = new DownloadManager.Request(
					Uri.parse(strURL));
			// The title is the file name; getDownloadedAppName strips ".apk" from this title to
			// recover the app name.
			r.setTitle(strFileName);
			r.setDestinationUri(uri);
			DownloadManager dm = (DownloadManager) ApplicationContext
					.getAppContext().getSystemService(
							Context.DOWNLOAD_SERVICE);
			dm.enqueue(r);
			strDownloadStatus = "SUCCESS";
		} catch (Exception e) {
			strDownloadStatus = "ERROR";
		}

		return strDownloadStatus;

	}

	/**
	 * Queues the download, ignores its status and unregisters the broadcaster's receiver, so no
	 * completion handling follows for this download.
	 */
	public static void downloadAppAndUnRegister(String strAppName,
			String strURL,
			IBroadcasterUtility callDownloadFileBroadCasterUtility) {
		downloadApp(strAppName, strURL);
		obj_DownloadFileBroadCasterUtility = callDownloadFileBroadCasterUtility;
		Logger.addRecordToLog(strAppName + "is downloaded and not updated");
		obj_DownloadFileBroadCasterUtility.unRegisterBroadcastReceiver();
	}

	// the app whose APK the finished download of the intent holds (its title is <app>.apk), else strAppName
	public static String getDownloadedAppName(Intent intent, String strAppName) {
		DownloadManager dm = (DownloadManager) ApplicationContext
				.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(
				intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)));
		// If no row matches the id, for example -1 when the extra is absent, the given name is
		// returned unchanged. A title of "Maps.apk" yields "Maps".
		if (cursor.moveToFirst()) {
			String strTitle = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
			strAppName = strTitle.substring(0, strTitle.length() - ".apk".length());
		}
		cursor.close();
		return strAppName;
	}

	public static void installApp(String strDownloadedAPKName,
			InstallAppUpdateListener callDownloadFileListener) {
		try {
			String strPath = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
					+ "/";
			// escape single quotes so the name stays one shell argument
			String strQuotedAPKName = appendQuoteOnString((strDownloadedAPKName
					+ ".apk").replace("'", "'\\''"));
			// Each ' becomes '\'' inside the quotes, so o'app becomes 'o'\''app.apk'.
			String strInstalledAPKFullPath = strPath + strQuotedAPKName;
			// -r lets pm replace an installed app and -d allows a lower version code.
			String strCommandForUpdate = "pm install -rw -d "
					+ strInstalledAPKFullPath;
			Process obj_Process = Runtime.getRuntime().exec(
					new String[] { "su", "-c", strCommandForUpdate });
			// waitFor blocks the calling thread until su ends. A nonzero exit returns without
			// logging or calling the listener.
			if (obj_Process.waitFor() != 0) {
				return;
			}
			Logger.addRecordToLog(strDownloadedAPKName
					+ " is installed");
			callDownloadFileListener.installAndUpdateCompleted();

		} catch (Exception e) {
			// Failures are only printed; the listener is not told.
			e.printStackTrace();
		}
	}

}
