/*
 * Lists the entries of AppContextManager's shared appVersionList, one row each with the app name
 * and server version. Tapping a row opens KDialogForInstallPreviousApk for that entry. The dialog
 * gets a callback that calls DownloadApkUtility.downloadAndUpdate, and that call is handed a
 * utility which registers a download-complete receiver and records the app name in strAppName.
 * When a finished download's name matches that field, the receiver unregisters itself, installs
 * the app and clears the field. Install completion then calls the listener from setUpdateListener.
 */
package com.torbetix.adapter;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbetix.appupdateservice.AppContextManager;
import com.torbetix.appupdateservice.R;
import com.torbetix.custumlistener.DownloadAndInstallFromAdapter;
import com.torbetix.custumlistener.IBroadcasterUtility;
import com.torbetix.custumlistener.InstallAppUpdateListener;
import com.torbetix.custumlistener.ProductVersionUpdateListener;
import com.torbetix.ui.dialog.KDialogForInstallPreviousApk;
import com.torbetix.utilities.ApplicationContext;
import com.torbetix.utilities.DownloadApkUtility;
import com.torbetix.utilities.PojoUiUpdateInfo;

public class KAppVersionAdapter extends BaseAdapter {
	private Context context;
	AppContextManager appContextManager;
	private ProductVersionUpdateListener productVersionUpdateListener;
	/**
	 * Name of the app whose download is awaited. Null means none is pending, so completion
	 * broadcasts are ignored.
	 */
	private String strAppName;
	
	public KAppVersionAdapter(Context context){
		this.context = context;
		appContextManager = AppContextManager.getInstance();
	}
	
	@Override
	public int getCount() {
		return appContextManager.appVersionList.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are read straight from appVersionList by position, so no item object or id is
		// supplied.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.app_ver_details, parent,
					false);
		}

		// A new holder is built on every call, even for a recycled view, so its position always
		// matches the row being bound.
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.appNameView = convertView.findViewById(R.id.tv_app_name);
		viewHolder.appServerVersionView = convertView.findViewById(R.id.tv_app_ser_ver_val);
		viewHolder.position = position;
		
		convertView.setTag(viewHolder);
		viewHolder.appNameView.setTag( viewHolder.position);
		viewHolder.appServerVersionView.setTag( viewHolder.position);		
		PojoUiUpdateInfo uiUpdateInfo = null;
		try {
			// An out-of-range position is caught and logged, and the row's texts keep whatever
			// they showed before.
			uiUpdateInfo = appContextManager.appVersionList.get(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		viewHolder.position = position;
		if (uiUpdateInfo != null) {
			viewHolder.appNameView.setText(uiUpdateInfo.getStrAppName());
			viewHolder.appServerVersionView.setText(uiUpdateInfo.getStrSerVer());
		}
		
		final InstallAppUpdateListener installListener = new InstallAppUpdateListener() {
			@Override
			public void installAndUpdateCompleted() {
				productVersionUpdateListener.updateUiFromAdapter();
			}
		};
		
		
		final BroadcastReceiver receiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		        	// Broadcasts for other downloads, or ones arriving while no name is pending,
		        	// return early and leave the receiver registered.
		        	if (strAppName == null || !strAppName.equals(DownloadApkUtility.getDownloadedAppName(intent, strAppName))) {
		        		return;
		        	}
		        	ApplicationContext.getAppContext().unregisterReceiver(this);
		        	DownloadApkUtility.installApp(strAppName,installListener);
		        	strAppName = null;
		        }
		    };
		final IBroadcasterUtility utility = new IBroadcasterUtility() {
				
				// Left empty; the receiver removes itself in onReceive once its download matches.
				@Override
				public void unRegisterBroadcastReceiver() {
				}

				@Override
				public void registerBroadcastReceiver(String strAppName) {
					ApplicationContext.getAppContext().registerReceiver( receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
					// The name is stored on the adapter, which the receivers of all rows share, so
					// a receiver compares against the most recently requested app.
					KAppVersionAdapter.this.strAppName = strAppName;
				}
			};
		
	    final DownloadAndInstallFromAdapter adapter = new DownloadAndInstallFromAdapter() {
			
			@Override
			public void downloadAndInstall(String strAppName, String strAppUrl) {
				DownloadApkUtility.downloadAndUpdate(strAppName, strAppUrl, utility);
			}
		};
	    
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The position comes from the tag set while binding. A view recycled from row 0 to
				// row 5 therefore opens the dialog for entry 5.
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				String appName = appContextManager.appVersionList.get(
						viewHolder.position).getStrAppName();
                String strAppUrl = appContextManager.appVersionList.get(
						viewHolder.position).getStrAppUrl();
                
				KDialogForInstallPreviousApk dialogForInstallPreviousApk = new KDialogForInstallPreviousApk(
						context, appName, strAppUrl,adapter);
				dialogForInstallPreviousApk.show();
			}
		});		
		
		return convertView;
	}

	/**
	 * Must be set before any install completes, because installListener calls this listener
	 * directly.
	 */
	public void setUpdateListener(ProductVersionUpdateListener productVersionUpdateListener) {
		this.productVersionUpdateListener = productVersionUpdateListener;
    } 

	private class ViewHolder {
		
		int position;
		TextView appNameView;
		TextView appServerVersionView;
	}
}
