/*
 * Shows one app's name, last update date, installed version, server version and auto-update
 * switch. It lets the user download the newest APK or open a history of older versions.
 * changeAppPropertyStatus must run before the dialog is shown, because onCreate and onStart read
 * the info it stores. onStart asks AppContextManager for the server version, and
 * serverVersionListener updates the labels and swaps the app's entry in the shared productList.
 * The install row starts a download whose completion broadcast triggers installation and a delayed
 * refresh of the labels. The history link fetches JSON in the background into the shared
 * appVersionList.
 */
package com.torbetix.ui.dialog;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torbetix.adapter.KAppVersionAdapter;
import com.torbetix.appupdateservice.AppContextManager;
import com.torbetix.appupdateservice.R;
import com.torbetix.custumlistener.AppUiUpdateListener;
import com.torbetix.custumlistener.IBroadcasterUtility;
import com.torbetix.custumlistener.IRetrieveServerVersion;
import com.torbetix.custumlistener.InstallAppUpdateListener;
import com.torbetix.custumlistener.ProductVersionUpdateListener;
import com.torbetix.parser.JsonParser;
import com.torbetix.utilities.ApplicationContext;
import com.torbetix.utilities.DownloadApkUtility;
import com.torbetix.utilities.PojoUiUpdateInfo;
import com.torbetix.utilities.VersionUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class AppSelectedDialog extends Dialog {

    /**
     * Kept for the PackageManager lookups in showLastUpdatedApk.
     */
    private Context context;
    private Switch switchBtnForAutoUpdate;
    private LinearLayout installUpdateLayout;
    private KAppVersionAdapter kAppVersionAdapter;
    private PojoUiUpdateInfo pojoUiUpdateInfo;
    private AppUiUpdateListener appUiUpdateListener;
    /**
     * Name of the app whose download is awaited. It is set when the receiver is registered and
     * cleared after installing, and while it is null or blank the receiver ignores every
     * broadcast.
     */
    private String strAppName;
    private  TextView tvAppName, tvAppLastUpdatedDate, tvCurrentAppVer, tvServerAppVer, tvGetPreVerApk;
    private ProgressBar progressBar;
    private ListView lv_ver_list;
    /**
     * Bound to the thread that builds the dialog. It delays the label refreshes by 2000 ms after
     * an install.
     */
    Handler handler = new Handler();
    AppContextManager appContextManager;

    public AppSelectedDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        // Window features must be requested before content is set, which happens later in
        // onCreate. The transparent background leaves only the layout's own drawing visible.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        kAppVersionAdapter = new KAppVersionAdapter(this.context);
        appContextManager = AppContextManager.getInstance();
    }

    //Sets the listener and the app info shown by this dialog
    public void changeAppPropertyStatus(AppUiUpdateListener appUiUpdateListener, PojoUiUpdateInfo pojoUiUpdateInfo) {
        // Both values are dereferenced in onCreate, onStart and the callbacks, so this call has to
        // come before show().
        this.appUiUpdateListener = appUiUpdateListener;
        this.pojoUiUpdateInfo = pojoUiUpdateInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_setting_dialog);

        // Tapping outside or pressing back dismisses the dialog.
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        //initialize and register all component.
        tvAppName = findViewById(R.id.tv_app_name);
        tvAppLastUpdatedDate = findViewById(R.id.tv_app_updated_date);
        tvCurrentAppVer = findViewById(R.id.tv_app_curr_ver_val);
        tvServerAppVer = findViewById(R.id.tv_app_ser_ver_val);
        progressBar = findViewById(R.id.loadingProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        switchBtnForAutoUpdate = findViewById(R.id.switchButtonForUpdate);
        tvGetPreVerApk = findViewById(R.id.tv_get_previous_apk);
        // The history link is hidden when the app's history URL equals the empty string.
        if (pojoUiUpdateInfo.getStrAppHistoryUrl().equals("")) tvGetPreVerApk.setVisibility(View.GONE);
        lv_ver_list = findViewById(R.id.lv_ver_list);
        // INVISIBLE keeps the list's space reserved until the history link makes it visible.
        lv_ver_list.setVisibility(View.INVISIBLE);
        lv_ver_list.setAdapter(kAppVersionAdapter);
        kAppVersionAdapter.notifyDataSetChanged();
        installUpdateLayout = findViewById(R.id.ll_install_update);

        //setting values.
        tvAppName.setText(pojoUiUpdateInfo.getStrAppName());
        // Shows the package's formatted last update time, or empty text when the package is not
        // installed.
        tvAppLastUpdatedDate.setText(showLastUpdatedApk(pojoUiUpdateInfo.getStrPackageName()));
        tvCurrentAppVer.setText(pojoUiUpdateInfo.getStrLocalVer());
        // Placeholder text until serverVersionReceived replaces it with the real version.
        tvServerAppVer.setText("Loading...");

        // Any autoUpdate value other than 0 leaves the switch checked.
        if (pojoUiUpdateInfo.getAutoUpdate() == 0) {
            switchBtnForAutoUpdate.setChecked(false);
        } else {
            switchBtnForAutoUpdate.setChecked(true);
        }

        // This first pass uses the version stored in the info object. It runs again once the
        // server reply arrives.
        checkUpdateInstallVisibility(pojoUiUpdateInfo.getStrSerVer());

        //onclick listeners.
        ProductVersionUpdateListener productVersionListener = new ProductVersionUpdateListener() {
            @Override
            public void updateUiFromAdapter() {
                checkUpdateInstallVisibility(pojoUiUpdateInfo.getStrSerVer());
                appContextManager.productList.clear();
                appUiUpdateListener.updateUI();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        tvAppLastUpdatedDate.setText(showLastUpdatedApk(pojoUiUpdateInfo.getStrPackageName()));
                        tvCurrentAppVer.setText(VersionUtility.getLocalApp_version(pojoUiUpdateInfo.getStrPackageName()));
                    }
                }, 2000);
            }
        };
        kAppVersionAdapter.setUpdateListener(productVersionListener);

        // Same refresh sequence as above, triggered when DownloadApkUtility.installApp reports
        // completion.
        InstallAppUpdateListener installAppUpdateListener = new InstallAppUpdateListener() {
            @Override
            public void installAndUpdateCompleted() {
                checkUpdateInstallVisibility(pojoUiUpdateInfo.getStrSerVer());
                appContextManager.productList.clear();
                appUiUpdateListener.updateUI();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        tvAppLastUpdatedDate.setText(showLastUpdatedApk(pojoUiUpdateInfo.getStrPackageName()));
                        tvCurrentAppVer.setText(VersionUtility.getLocalApp_version(pojoUiUpdateInfo.getStrPackageName()));
                    }
                }, 2000);
            }
        };

        // Receive the download receipt message
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any completed download whose resolved name does not equal the awaited app name
                // is ignored, so unrelated downloads do not start an install.
                if (strAppName == null || strAppName.trim().isEmpty()
                        || !strAppName.equals(DownloadApkUtility.getDownloadedAppName(intent, strAppName))) {
                    return;
                }
                // The receiver unregisters itself before installing, and clearing strAppName
                // afterwards makes any further delivery return early.
                ApplicationContext.getAppContext().unregisterReceiver(this);
                DownloadApkUtility.installApp(strAppName, installAppUpdateListener);
                strAppName = null;
            }
        };
        // Handed to downloadAndUpdate. It registers the receiver on the application context for
        // download-complete broadcasts and records which app to wait for. Unregistering is empty
        // because onReceive removes the receiver itself.
        IBroadcasterUtility utility  = new IBroadcasterUtility() {
            @Override
            public void registerBroadcastReceiver(String name) {
                ApplicationContext.getAppContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                strAppName = name;
             }
            @Override
            public void unRegisterBroadcastReceiver(){ }
        };

        // Downloads the APK from the app's latest-version URL.
        installUpdateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadApkUtility.downloadAndUpdate(pojoUiUpdateInfo.getStrAppName(),pojoUiUpdateInfo.getStrAppUrl(),utility );
             }
        });

        tvGetPreVerApk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appHistoryUrl = pojoUiUpdateInfo.getStrAppHistoryUrl();
                if (!appHistoryUrl.equals("")){
                    lv_ver_list.setVisibility(View.VISIBLE);
                    // The list is shown before the fetch starts, so it keeps its previous contents
                    // until onPostExecute notifies the adapter.
                    new GetAppVersionHistory().execute(appHistoryUrl);
                }
            }
        });

        // Turning the switch on sends 1 through the listener and hides both manual actions.
        // Turning it off sends 0, shows the history link when a URL exists, and shows the install
        // row only when compareVersionNumber returns 2.
        switchBtnForAutoUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                try {
                    if (isChecked) {
                        appContextManager.productList.clear();
                        appUiUpdateListener.sendDetails(pojoUiUpdateInfo.getStrAppName(), 1);
                        tvGetPreVerApk.setVisibility(View.GONE);
                        installUpdateLayout.setVisibility(View.GONE);
                    } else {
                        // Compares the text currently in the server version label, which holds the
                        // server's version once serverVersionReceived has run.
                        int res = VersionUtility.compareVersionNumber(tvServerAppVer.getText().toString(), pojoUiUpdateInfo.getStrPackageName());
                        appContextManager.productList.clear();
                        appUiUpdateListener.sendDetails(pojoUiUpdateInfo.getStrAppName(), 0);
                        tvGetPreVerApk.setVisibility(pojoUiUpdateInfo.getStrAppHistoryUrl().equals("") ? View.GONE : View.VISIBLE);
                        if (res == 2){
                            installUpdateLayout.setVisibility(View.VISIBLE);
                        }else {
                            installUpdateLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The server version is requested every time the dialog starts, and the reply comes back
        // through serverVersionListener.
        AppContextManager.getInstance().getServerVersion(pojoUiUpdateInfo,serverVersionListener);
    }

    /**
     * Label changes are posted through the fragment activity's runOnUiThread, while the
     * productList edit runs on whichever thread calls serverVersionReceived.
     */
    IRetrieveServerVersion serverVersionListener = new IRetrieveServerVersion() {
        @Override
        public void  hideProgressBar() {
            // progressBar stays null until onCreate finds it, so this check covers a callback that
            // arrives first.
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }

        @Override
        public void serverVersionReceived(PojoUiUpdateInfo info, final String version) {
            appContextManager.getFragmentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    tvServerAppVer.setText(version);
                    checkUpdateInstallVisibility(tvServerAppVer.getText().toString());
                }
            });
            String strAppName = info.getStrAppName();
            String strPackageName = info.getStrPackageName();
            String strLocalApp_version = appContextManager.getLocalApp_version(strPackageName);
            int autoUpdate = info.getAutoUpdate();
            String strAppUrl = info.getStrAppUrl();
            String strAppHistoryUrl = info.getStrAppHistoryUrl();
            String strAppVerUrl = info.getStrAppVerUrl();
            String strIconName = info.getStrIconName();
            String strChkInterval = info.getStrChkInterval();

            // Removal depends on PojoUiUpdateInfo equality. The replacement keeps the other fields
            // but carries the server version and a freshly read local version, and updateList then
            // publishes the change.
            appContextManager.productList.remove(info);
            appContextManager.productList.add(new PojoUiUpdateInfo(strAppName, strLocalApp_version, version, strPackageName,
                    autoUpdate, strAppUrl, strAppHistoryUrl, strIconName, strAppVerUrl, strChkInterval));

            appContextManager.updateList();
        }
    };

/**
 * Fetches the history URL passed to execute and returns the body as text, or null if the URL is
 * malformed or any read fails.
 */
private class GetAppVersionHistory extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... strings) {
        String data = null;
        String line;
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(strings[0]);
            conn = (HttpURLConnection) url.openConnection() ;
            conn.connect();
            //  Reads the response.
            InputStream stream = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(stream));
            StringBuffer buffer = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line is re-terminated with "\n".
                buffer.append(line + "\n");
            }
            data = buffer.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // Runs on both success and failure, releasing the connection and the reader.
            if (conn != null) {
                conn.disconnect();
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        return data;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        AppContextManager appContextManager = AppContextManager.getInstance();
        // A null or empty response leaves appVersionList unchanged, yet the adapter is still
        // notified.
        if (result != null && !result.isEmpty()) {
            // The parsed entries replace the shared list's contents in their parsed order.
            ArrayList<PojoUiUpdateInfo> pojoUiUpdateInfoList = JsonParser.convertJsonForPreviousApk(result);
            appContextManager.appVersionList.clear();
            for (int i = 0; i < pojoUiUpdateInfoList.size(); i++) {
                PojoUiUpdateInfo pojoUiUpdateInfo = pojoUiUpdateInfoList.get(i);
                appContextManager.appVersionList.add(pojoUiUpdateInfo);
            }
        }
        kAppVersionAdapter.notifyDataSetChanged();
    }
}

    /**
     * Formats the package's lastUpdateTime as "MMM dd, yyyy" with US month names and prefixes
     * "Updated ". It returns an empty string when the package is not found.
     */
    private String showLastUpdatedApk(String strPackageName) {
        PackageManager pm = context.getPackageManager();
        String lastUpdatedVersion = "";
        try {
            pm.getApplicationInfo(strPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            PackageInfo packageInfo = pm.getPackageInfo(strPackageName, 0);
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            String lastUpdatedDate = format.format(new Date(packageInfo.lastUpdateTime));
            lastUpdatedVersion = "Updated " + lastUpdatedDate;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return lastUpdatedVersion;
    }

    /**
     * An autoUpdate of 1 hides both manual actions. Any other value hides the history link only
     * when there is no URL, and shows the install row only when compareVersionNumber returns 2.
     * This method never makes the link visible.
     */
    private void checkUpdateInstallVisibility(String strSerVer) {
        if (pojoUiUpdateInfo.getAutoUpdate() == 1){
            tvGetPreVerApk.setVisibility(View.GONE);
        }else {
            if (pojoUiUpdateInfo.getStrAppHistoryUrl().equals("")){
                tvGetPreVerApk.setVisibility(View.GONE);
            }
            int res = VersionUtility.compareVersionNumber(strSerVer, pojoUiUpdateInfo.getStrPackageName());
            if (res != 2){
                installUpdateLayout.setVisibility(View.GONE);
            }else {
                installUpdateLayout.setVisibility(View.VISIBLE);
                return;
            }
        }
        installUpdateLayout.setVisibility(View.GONE);
    }


}
