/*
 * Holds app-wide state in a lazily created singleton: the current FragmentActivity, the product
 * and version lists the list adapters read, the parsed config map, the app history list, and
 * listeners for network status and list refreshes. getServerVersion fetches a version URL on a new
 * thread. It passes each response line to a callback and reports connectivity through
 * updateNetworkInformation on the UI thread. readFileInfo returns the stored JSON config as one
 * string. setFragmentActivity, setNetworkInfoUpdate and setListUpdateListener must be called
 * before the methods that use those fields, since those methods dereference them directly.
 */
package com.torbetix.appupdateservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torbetix.custumlistener.IRetrieveServerVersion;
import com.torbetix.custumlistener.ListUpdateListener;
import com.torbetix.custumlistener.UpdateNetworkInformation;
import com.torbetix.logger.Logger;
import com.torbetix.ui.KProductListFragment;
import com.torbetix.utilities.ApplicationContext;
import com.torbetix.utilities.LoggerUtility;
import com.torbetix.utilities.PojoUiUpdateInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppContextManager {
	private static AppContextManager contextManager;
	private FragmentActivity fragmentActivity;
	private Map<String, PojoUiUpdateInfo> mapForJsonConf = new HashMap<String, PojoUiUpdateInfo>();
	private ArrayList<PojoUiUpdateInfo> mapForAppHistory = new ArrayList<PojoUiUpdateInfo>();
	public List<PojoUiUpdateInfo> productList = new ArrayList<PojoUiUpdateInfo>();
	public List<PojoUiUpdateInfo> appVersionList = new ArrayList<PojoUiUpdateInfo>();
	UpdateNetworkInformation updateNetworkInformation;
	AlertDialog wifiinfoDlg = null;
	public boolean chkProcessComplete = false;
	ListUpdateListener listUpdateListener;
	 
	private AppContextManager() {
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards, so the shared
	 * lists live as long as the process.
	 */
	public static AppContextManager getInstance() {
		if (contextManager == null) {
			contextManager = new AppContextManager();
		}
		return contextManager;
	}
	
	/**
	 * Returns true when the package manager knows a package by that name, and false when
	 * getPackageInfo throws NameNotFoundException.
	 */
	public boolean appInstalledOrNot(String uri) {
		PackageManager packageManager = ApplicationContext.getAppContext().getPackageManager();
		try {
			packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	public FragmentActivity getFragmentActivity() {
		return fragmentActivity;
	}

	/**
	 * Returns the installed package's versionName. It returns null when no application context is
	 * available or the package is not found.
	 */
	public String getLocalApp_version(final String strPackageName) {
		PackageInfo pInfo = null;
		String version = null;

		Context context = ApplicationContext.getAppContext();

		if (context != null) {
			try {
				pInfo = ApplicationContext.getAppContext().getPackageManager()
						.getPackageInfo(strPackageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (pInfo != null) {
				version = pInfo.versionName;
			}
		}
		return version;
	}
	
	public Map<String, PojoUiUpdateInfo> getMap() {
		return mapForJsonConf;
	}
	
	public ArrayList<PojoUiUpdateInfo> getMapForAppHistory() {
		return mapForAppHistory;
	}

	public void getServerVersion(final PojoUiUpdateInfo pojoFileInfo,
			final IRetrieveServerVersion iRetrieveServerVersion) {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {					
					// The whole body runs off the UI thread. A bad URL or a connection failure
					// ends up in the outer catch blocks.
					URL serverJsonUrl = new URL(pojoFileInfo.getStrAppVerUrl());
					HttpURLConnection httpConnection = (HttpURLConnection) serverJsonUrl
							.openConnection();
					httpConnection.setRequestProperty("Connection", "close");
					httpConnection.setConnectTimeout(10 * 1000); // 10 secs
					httpConnection.connect();
					httpConnection.getResponseCode();

					BufferedReader in = null;

					// If the input stream cannot be opened, the error is logged and in stays null,
					// so no lines are read and no callback fires.
					try {
						in = new BufferedReader(new InputStreamReader(
								httpConnection.getInputStream()));
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					String inputLine;

					if (in != null) {

						// A failed read is logged and ends the reading
						while (true) {
							try {
								if ((inputLine = in.readLine()) == null) {
									break;
								}
								// For every line read, connectivity is reported as up on the UI
								// thread. The line then goes to the callback on this background
								// thread, so a three-line response gives three reports and three
								// serverVersionReceived calls.
								getFragmentActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										updateNetworkInformation.updateInternetConnectionInfo(true);
									}
								});
								
								   iRetrieveServerVersion.serverVersionReceived(pojoFileInfo, inputLine);
							} catch (IOException e) {
								e.printStackTrace();
								break;
							}
						}

					}

					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					getFragmentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						iRetrieveServerVersion.hideProgressBar();						
						updateNetworkInformation.updateInternetConnectionInfo(false);
						}
					});
				}

			}
		});
		thread.start();
	}

	/**
	 * Synchronized so concurrent callers read the file one at a time. Lines are joined with no
	 * separator, so the lines "{" and "}" give "{}". When the file does not exist, an empty string
	 * is returned.
	 */
	public synchronized String readFileInfo() {
		String jsonString = "";

		final String REL_PATH = Logger.createFolderForJson();
		final String FILE_PATH = REL_PATH +"/"+ "updaterservice_config.json";
		try {
			Runtime.getRuntime().exec("chmod 077" + FILE_PATH);
		} catch (IOException e) {
			e.printStackTrace();
		}

		File file = new File(FILE_PATH);
		
		if (file.exists()) {
			StringBuilder text = new StringBuilder();
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					text.append(line);
				}
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			jsonString = text.toString();
		}
		
		return jsonString;
	}
	
	public void setFragmentActivity(FragmentActivity fragmentActivity) {
		this.fragmentActivity = fragmentActivity;
	}
	
	public void setKProductListFragment(){
		KProductListFragment kProductListFragment = new KProductListFragment();
		// commitAllowingStateLoss lets the replacement commit even after the activity's state has
		// been saved. The change may be lost if that state is later restored.
		getFragmentActivity().getFragmentManager().beginTransaction().replace(R.id.container, kProductListFragment,"").commitAllowingStateLoss();
	}

	public void setListUpdateListener(ListUpdateListener updateListener) {
		this.listUpdateListener = updateListener;
	}

	public void setMap(Map<String, PojoUiUpdateInfo> map) {
		this.mapForJsonConf = map;
	}

	public void setMapForAppHistory(ArrayList<PojoUiUpdateInfo> mapForAppHistory) {
		this.mapForAppHistory = mapForAppHistory;
	}
	
	public void setNetworkInfoUpdate(
			UpdateNetworkInformation updateNetworkInformation) {
		this.updateNetworkInformation = updateNetworkInformation;
	}
	
	/**
	 * The dialog is built once and reused. Later calls only show it when it is not already
	 * showing, so repeated calls never stack dialogs.
	 */
	public void showWIFISettingRedirectDlg() {
		if ( wifiinfoDlg == null ) {
			Context contextThemeWrapper = null;
			// Uses the Holo Light theme on HONEYCOMB and later, and the plain Light theme below
			// that.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				contextThemeWrapper	= new ContextThemeWrapper(getFragmentActivity(), android.R.style.Theme_Holo_Light);
			} else {
				contextThemeWrapper	= new ContextThemeWrapper(getFragmentActivity(), android.R.style.Theme_Light);	
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
				TextView textView = new TextView(contextThemeWrapper);
			textView.setText(LoggerUtility.getStringResource(getFragmentActivity().getResources(),
							R.string.WIFI_CONNECTION_DIALOG_TITLE));
			textView.setGravity(Gravity.CENTER);
			textView.setTextAppearance(getFragmentActivity(),
					R.style.style_primary_text_color_one_medium);
			builder.setCustomTitle(textView);
    		builder.setMessage(LoggerUtility
    				.getStringResource(getFragmentActivity().getResources(),
							R.string.LOGIN_NO_WIFI_CONNECTION))
					.setPositiveButton(LoggerUtility.getStringResource(getFragmentActivity().getResources(),R.string.WIFI_CONNECTION_DIALOG_CANCEL_BUTTON_TEXT),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
			 
			wifiinfoDlg = builder.create();			 			
		}
		
		if (!wifiinfoDlg.isShowing()) {
			wifiinfoDlg.show();
		}
	}
	
	/**
	 * Forwards to the listener registered through setListUpdateListener, which must already be
	 * set.
	 */
	public void updateList() {
		listUpdateListener.updateListFromServer();
	}
}
