package com.torbetix.serverlistener;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torbetix.appupdateservice.AppContextManager;
import com.torbetix.appupdateservice.R;
import com.torbetix.custumlistener.AppUiUpdateListener;
import com.torbetix.custumlistener.IBroadcasterUtility;
import com.torbetix.custumlistener.InstallAppUpdateListener;
import com.torbetix.logger.Logger;
import com.torbetix.utilities.DownloadApkUtility;

import eu.chainfire.libsuperuser.Shell;

import fi.iki.elonen.NanoHTTPD;

public class HttpMessagingServer extends NanoHTTPD {
	private static final String TAG = "HttpMessagingServer";
	private static String strError = "ERROR";
	private AppUiUpdateListener appUiUpdateListener;
	private String strAppName;
	private int port = 1234;

	public HttpMessagingServer() {

		super(1234);


	}

	@Override
	public Response serve(IHTTPSession session) {
		// commands match in lower case; the values they set keep their case
		String strPath = session.getUri().replace("%20", " ").trim()
				.replaceAll("(?i)(?<!(http:|https:))//", "/");
		String uri = strPath.toLowerCase();
		StringBuffer sb = new StringBuffer();
		if (uri.contains("/get/version")) {
			String strpkgName = appDetailsFetcher
					.getPkgNameFromSvrRequest(uri);
			sb.append(AppContextManager.getInstance().getLocalApp_version(
					strpkgName));
		} else if (uri.contains("set/appurl")) {

			String[] strResult = appDetailsFetcher.getAppName(strPath);
			sb = new StringBuffer(appDetailsFetcher.updateJson(strResult));

		} else if (uri.contains("/get/appurl/")) {

			String strpkgNm = appDetailsFetcher.getInstalledAppName(uri);
			sb = new StringBuffer(appDetailsFetcher.getAppUrl(strpkgNm));

		} else if (uri.contains("set/appversionurl")) {

			String[] strResult = appDetailsFetcher.getAppName(strPath);
			sb = new StringBuffer(appDetailsFetcher.updateJson(strResult));

		} else if (uri.contains("/get/appversionurl")) {

			String strpkgNm = appDetailsFetcher.getInstalledAppName(uri);
			sb = new StringBuffer(appDetailsFetcher.getAppVersionUrl(strpkgNm));

		} else if (uri.contains("/set/autoupdate/")) {
			String[] strResult = appDetailsFetcher.getAppName(uri);
			if (strResult[1].equals("0") || strResult[1].equals("1")) {

					sb = new StringBuffer(appDetailsFetcher
							.updateJson(strResult));
			} else {
				sb.append(AppContextManager.getInstance()
						.getFragmentActivity().getString(R.string.check_url));
			}
		} else if (uri.contains("/get/autoupdate/")) {
			String strpkgNm = appDetailsFetcher.getInstalledAppName(uri);
			sb.append(FetchAppDetails.getAutoUpdateVal(strpkgNm));

		} else if (uri.contains("/get/interval")) {

			sb = new StringBuffer(FetchAppDetails.updateGetIntervalVal());

		} else if (uri.contains("/set/interval")) {

			if (uri.contains("-")) {
				String struri = uri.replace("-", " ");
				String[] strResult = FetchAppDetails.parseIntervalVal(struri);
				sb = new StringBuffer(appDetailsFetcher
						.updateSetIntervalVal(strResult));
			} else {
				sb.append(strError);
			}

		} else if (uri.contains("/get/packagename/")) {
			String strpkgNm = appDetailsFetcher.getInstalledAppName(uri);
			sb = new StringBuffer(appDetailsFetcher.getPackageName(strpkgNm));

		}else if (uri.contains("/set/historyurl/")) {
			String[] strResult = appDetailsFetcher.getAppName(strPath);
			sb = new StringBuffer(appDetailsFetcher.updateJson(strResult));
			
		}else if (uri.contains("/get/historyurl/")) {
			String strpkgNm = appDetailsFetcher.getInstalledAppName(uri);
			sb.append(FetchAppDetails.getAppHistoryUrl(strpkgNm));

		} else if (uri.contains("/updatenow/")) {

			String[] strResult = appDetailsFetcher.getAppName(uri);
			FetchAppDetails updateFetcher = new FetchAppDetails();
			updateFetcher.setBroadcasterUtility(broadcasterUtility);
			sb = new StringBuffer(updateFetcher.updateApp(strResult));
			
		} 
		
		 else {
			sb.append(AppContextManager.getInstance().getFragmentActivity().getString(R.string.check_url));
		}

		Response response = newFixedLengthResponse(sb.toString());
		response.addHeader("Content-Type", "application/json");
		return response;
	}

	IBroadcasterUtility broadcasterUtility = new IBroadcasterUtility() {

		@Override
		public void unRegisterBroadcastReceiver() {
			if (downloadCompleteReceiver != null) {

				AppContextManager.getInstance().getFragmentActivity().unregisterReceiver(downloadCompleteReceiver);
				
			}
			
		}

		@Override
		public void registerBroadcastReceiver(String strData) {

			strAppName = strData;

			AppContextManager
					.getInstance()
					.getFragmentActivity()
					.registerReceiver(
							downloadCompleteReceiver,
							new IntentFilter(
									DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			Logger.addRecordToLog(strData + " is downloaded");
		}
	};

	BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String apkName = DownloadApkUtility.getDownloadedAppName(intent, null);
			if (apkName == null || apkName.trim().isEmpty()) {

			} else {
				strAppName = apkName;
			}

			DownloadApkUtility.installApp(strAppName, installUpdateListener);

		}
	};

	InstallAppUpdateListener installUpdateListener = new InstallAppUpdateListener() {

		@Override
		public void installAndUpdateCompleted() {

			AppContextManager ctxManagerInst = AppContextManager.getInstance();
			Logger.addRecordToLog("System is rebooted and updated");
			Logger.addRecordToLog("\n");
			ctxManagerInst.chkProcessComplete = true;
			Shell.SU.run("reboot");
		}
	};

	FetchAppDetails appDetailsFetcher = new FetchAppDetails();

}
