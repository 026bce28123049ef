/*
 * Shows the installed apps listed in an updater config JSON file and lets the user change that
 * file's update-check interval and per-app settings. Most edits follow one pattern: read the
 * config through appContextManager.readFileInfo, rebuild a JSON object holding "check_interval"
 * and the apps array, overwrite the file under Logger.createFolderForJson, then call
 * readJsonAndUpdateUI. That method fills the shared appContextManager.productList that backs the
 * ListView, and it appends to the list, so callers clear it first when they want a fresh list.
 * onCreateView must run before onResume, because onResume uses the AppContextManager and adapter
 * that onCreateView sets up.
 */
package com.torbetix.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torbetix.adapter.KProductListAdapter;
import com.torbetix.appupdateservice.AppContextManager;
import com.torbetix.appupdateservice.InstallerService;
import com.torbetix.appupdateservice.R;
import com.torbetix.custumlistener.AppUiUpdateListener;
import com.torbetix.custumlistener.IBroadcasterUtility;
import com.torbetix.custumlistener.InstallAppUpdateListener;
import com.torbetix.custumlistener.ListUpdateListener;
import com.torbetix.custumlistener.UpdateNetworkInformation;
import com.torbetix.logger.Logger;
import com.torbetix.parser.JsonParser;
import com.torbetix.serverlistener.HttpMessagingServer;
import com.torbetix.serverlistener.HttpSecureMessagingServer;
import com.torbetix.ui.dialog.AppSelectedDialog;
import com.torbetix.utilities.ApplicationContext;
import com.torbetix.utilities.DownloadApkUtility;
import com.torbetix.utilities.LoggerUtility;
import com.torbetix.utilities.PojoUiUpdateInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose listeners are handed to the AppContextManager singleton, to AppSelectedDialog and
 * to download and local broadcasts, so that config changes from several sources all end in the
 * same list refresh.
 */
public class KProductListFragment extends Fragment {
    /**
     * Status strings returned by updateJson and updateSetIntervalVal; callers compare against
     * these exact values.
     */
    private static String strError = "ERROR";
    private static String strSuccess = "SUCCESS";
    /**
     * Pattern used only by updateSetIntervalVal to check that an interval string has the form of
     * two-digit hour, minutes and an AM/PM marker, e.g. "03 04 PM".
     */
    private final String DATE_FORMAT = "hh mm a";
    private ListView lvProductList;
    private LinearLayout llTimeIntervalLayout;
    private ImageView ivTimeIntervalImage;
    private TextView tvTimeHrInterval, tvAMPmInterval;
    private RelativeLayout rlNetworkInfoLayout;
    /**
     * Twelve labels for the hour picker, whose value range 0..11 indexes this array directly; the
     * text shown in tvTimeHrInterval must equal one of these for the dialog to preselect it.
     */
    private String[] numPickerVals = {"1 to 2", "2 to 3", "3 to 4", "4 to 5", "5 to 6", "6 to 7", "7 to 8", "8 to 9", "9 to 10", "10 to 11", "11 to 12", "12 to 1"};
    private Dialog dlgCloudOption;
    /**
     * Labels for the AM/PM picker, indexed by its values 0..1.
     */
    private String[] amPmVal = {"AM", "PM"};
    private TextView tv_network_info, tvAppVersion;
    private KProductListAdapter kProductListAdapter;
    private AppContextManager appContextManager;
    /**
     * App name passed from registerBroadcastReceiver to downloadReceiver, which uses it to resolve
     * the finished download.
     */
    private String strAppName = "";
    private HttpMessagingServer httpMessagingServer;
    private HttpSecureMessagingServer httpSecureMessagingServer;
    /**
     * File name joined to Logger.createFolderForJson in each of the four methods that rewrite the
     * config.
     */
    private String strUpdaterService_Config = "updaterservice_config.json";
    AppSelectedDialog appSelectedDialog;
    /**
     * Created during field initialization, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    Handler uiHandler = new Handler();


    /**
     * Registered with AppContextManager in onCreateView so other code can ask the list to redraw.
     */
    ListUpdateListener listUpdateListener = new ListUpdateListener() {
        @Override
        public void updateListFromServer()
        {
            // notifyDataSetChanged must run on the main thread, so the call is moved there from
            // whatever thread the listener is invoked on.
            appContextManager.getFragmentActivity().runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    kProductListAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Shows the offline banner when connectivity is lost and hides it again when it returns.
     */
    UpdateNetworkInformation networkInfoListener = new UpdateNetworkInformation() {
        @Override
        public void updateInternetConnectionInfo(boolean isOnline) {
            if (isOnline) {
                networkInformationHide();
            } else {
                networkInformationShow();
            }
        }
    };

    /**
     * Handed to AppSelectedDialog in buildDialog; most of its methods rewrite the updater config
     * file and then refresh the list, and several return the status strings above.
     */
    AppUiUpdateListener appUiUpdateListener = new AppUiUpdateListener() {
        @Override
        public void updateTimerVal(int intervalTime) {

        }

        @Override
        public void updateUI() {
            // Reloads the list from the config file; productList is not cleared here, so rows are
            // appended to whatever it already holds.
            readJsonAndUpdateUI();

        }

        // Sets "autoupdate" to the given value on the entry whose "appname" equals strAppName
        // exactly (case-sensitive), then writes the config back with the interval rebuilt from the
        // on-screen text.
        @Override
        public void sendDetails(String strAppName, int autoUpdate) {
            String strPath = Logger.createFolderForJson() + "/" + strUpdaterService_Config;
            File file = new File(strPath);
            JSONArray jsonArrayFinal = new JSONArray();

            JSONObject jsonConfig = null;
            try {
                // A config that cannot be parsed, or that has no apps array, ends the method
                // before the file is opened, so the file is left untouched.
                jsonConfig = new JSONObject(appContextManager.readFileInfo());
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            JSONArray jsonAppArray = null;

            try {
                jsonAppArray = jsonConfig.getJSONArray("kramerupdater");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            // Only entries that have an "appname" key are copied to jsonArrayFinal, so entries
            // without one are dropped from the rewritten file; a JSONException on one entry skips
            // only that entry.
            for (int i = 0; i < jsonAppArray.length(); i++) {
                try {
                    JSONObject jsonApp = (JSONObject) jsonAppArray.get(i);
                    Iterator<String> iterator = jsonApp.keys();
                    String strCurrentAppName = "";
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (key.equals("appname")) {
                            strCurrentAppName = jsonApp.getString(key);
                            // The parameter strAppName shadows the field of the same name, so this
                            // compares with the dialog's value, not with the last downloaded app.
                            if (strCurrentAppName.equals(strAppName)) {
                                jsonApp.put("autoupdate", autoUpdate);
                            }
                            jsonArrayFinal.put(jsonApp);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            FileWriter fileWriter = null;
            try {
                // FileWriter without the append flag truncates the existing file, so the whole
                // config is replaced by jsonObjectFinal.
                fileWriter = new FileWriter(file.getAbsoluteFile());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            BufferedWriter bw = new BufferedWriter(fileWriter);

            JSONObject jsonObjectFinal = new JSONObject();
            try {
                // Expects the hour text to contain "to"; text without it splits into one piece,
                // and indexing the second throws ArrayIndexOutOfBoundsException, which the
                // JSONException handler does not catch.
                final String strTime = tvTimeHrInterval.getText().toString().trim();
                final String[] strStartHrs = strTime.split("to");
                // A piece is zero-padded only when it is exactly one character long; "3 to 4"
                // splits into "3 " and " 4", two characters each counting the spaces, which are
                // trimmed below, so check_interval becomes "3 4 PM".
                if (strStartHrs[0].length() == 1) {
                    strStartHrs[0] = "0" + strStartHrs[0];
                }
                if (strStartHrs[1].length() == 1) {
                    strStartHrs[1] = "0" + strStartHrs[1];
                }

                String time = tvAMPmInterval.getText().toString().trim();
                String mainTime = strStartHrs[0].trim() + " " + strStartHrs[1].trim() + " " + time.trim();
                jsonObjectFinal.put("check_interval", mainTime);
                jsonObjectFinal.put("kramerupdater", jsonArrayFinal);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String jsonString = jsonObjectFinal.toString();

            try {
                bw.write("");
                bw.write(jsonString);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // Closing the BufferedWriter flushes the buffered text and closes the underlying
                // FileWriter; until then the file may still be empty.
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Re-reads the file just written so the list and interval labels reflect the new
            // config.
            readJsonAndUpdateUI();
        }

        // Passes element 1 as the first argument and element 0 as the second, so callers must
        // supply at least two elements; the returned string is whatever
        // DownloadApkUtility.downloadAndUpdate gives.
        @Override
        public String updateApp(String[] updateAppParameterList) {
            return DownloadApkUtility.downloadAndUpdate(updateAppParameterList[1], updateAppParameterList[0], broadcasterUtility);
        }

        // Sets one key on matching app entries and rewrites the config, or replaces check_interval
        // when the key contains "/set/interval"; returns strSuccess or strError.
        @Override
        public String updateJson(String[] updateAppParameterList) {
            final String strAppNameToMatch;
            String keyToChange;
            String changedValue;
            // With three or more elements the order is app name, value, key; with fewer it is key,
            // value and no app name. Fewer than two elements throws
            // ArrayIndexOutOfBoundsException.
            if (updateAppParameterList.length > 2) {
                strAppNameToMatch = updateAppParameterList[0];
                changedValue = updateAppParameterList[1];
                keyToChange = updateAppParameterList[2].toLowerCase();
            } else {
                // With an empty name, equalsIgnoreCase below matches only entries whose "appname"
                // is itself empty, so no named app is changed.
                strAppNameToMatch = "";
                keyToChange = updateAppParameterList[0].toLowerCase();
                changedValue = updateAppParameterList[1];
            }

            String strPath = Logger.createFolderForJson() + "/" + strUpdaterService_Config;
            File file = new File(strPath);
            String strStatus = "";
            JSONArray jsonArrayFinal = new JSONArray();
            JSONObject jsonConfig = null;
            try {
                jsonConfig = new JSONObject(appContextManager.readFileInfo());
            } catch (JSONException e) {
                e.printStackTrace();
                strStatus = strError;
                return strStatus;
            }

            JSONArray jsonAppArray = null;
            try {
                jsonAppArray = jsonConfig.getJSONArray("kramerupdater");
            } catch (JSONException e) {
                e.printStackTrace();
                strStatus = strError;
                return strStatus;
            }

            for (int i = 0; i < jsonAppArray.length(); i++) {
                try {
                    JSONObject jsonApp = (JSONObject) jsonAppArray.get(i);
                    Iterator<String> iterator = jsonApp.keys();
                    String strCurrentAppName = "";
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (key.equals("appname")) {
                            strCurrentAppName = jsonApp.getString(key);
                            // Matching ignores case here, unlike sendDetails; the key was
                            // lowercased above, so a mixed-case key such as "AutoUpdate" is stored
                            // as "autoupdate".
                            if (strCurrentAppName.equalsIgnoreCase(strAppNameToMatch)) {
                                // the interval is the config's own value, not the app's
                                if (!keyToChange.contains("/set/interval")) {
                                    jsonApp.put(keyToChange, changedValue);
                                }
                            }
                            // Every entry with an "appname" key is carried over whether or not it
                            // matched; entries without one are left out of the new file.
                            jsonArrayFinal.put(jsonApp);
                        }

                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                    // A failing entry sets strError but the loop continues and the file is still
                    // written, so the method can return strError even though the other entries
                    // were saved.
                    strStatus = strError;
                }

            }
            FileWriter fileWriter = null;
            try {
                fileWriter = new FileWriter(file.getAbsoluteFile());
            } catch (IOException e) {
                e.printStackTrace();
                strStatus = strError;
                return strStatus;
            }

            BufferedWriter bw = new BufferedWriter(fileWriter);

            JSONObject jsonObjectFinal = new JSONObject();
            try {
                final String strTime = tvTimeHrInterval.getText().toString().trim();
                final String[] strStartHrs = strTime.split("to");
                if (strStartHrs[0].length() == 1) {
                    strStartHrs[0] = "0" + strStartHrs[0];
                }
                if (strStartHrs[1].length() == 1) {
                    strStartHrs[1] = "0" + strStartHrs[1];
                }
                String time = tvAMPmInterval.getText().toString().trim();
                String mainTime = strStartHrs[0].trim() + " " + strStartHrs[1].trim() + " " + time.trim();


                // For an interval key the new value is written as given, e.g. "03 04 PM";
                // otherwise the current on-screen interval is rebuilt as in sendDetails.
                if (keyToChange.contains("/set/interval")) {
                    jsonObjectFinal.put("check_interval", changedValue);
                } else {
                    jsonObjectFinal.put("check_interval", mainTime);
                }
                jsonObjectFinal.put("kramerupdater", jsonArrayFinal);
            } catch (JSONException e) {
                e.printStackTrace();
                strStatus = strError;
            }

            String jsonString = jsonObjectFinal.toString();

            // strSuccess is set only when no earlier step flagged an error; a later write or close
            // failure can still turn it back into strError.
            if (!strStatus.equals(strError) && !jsonString.equals("") && !jsonString.equals("null")) {
                strStatus = strSuccess;
            }

            try {
                bw.write("");
                bw.write(jsonString);
            } catch (IOException e) {
                e.printStackTrace();
                strStatus = strError;
            }

            try {
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
                strStatus = strError;
            }
            // Clearing before the reload keeps the list from holding each app twice.
            appContextManager.productList.clear();
            readJsonAndUpdateUI();
            return strStatus;
        }

        // Replaces only check_interval with element 1 of the array and keeps every app entry
        // unchanged, including entries without an "appname" key.
        @Override
        public String updateSetIntervalVal(String[] newIntervalVal) {
            final String strInterval = newIntervalVal[1];
            String strStatus = "";
            String strPath = Logger.createFolderForJson() + "/" + strUpdaterService_Config;
            File file = new File(strPath);
            JSONArray jsonArrayFinal = new JSONArray();
            JSONObject jsonConfig = null;
            JSONArray jsonAppArray;
            try {
                jsonConfig = new JSONObject(appContextManager.readFileInfo());
                jsonAppArray = jsonConfig.getJSONArray("kramerupdater");
                for (int i = 0; i < jsonAppArray.length(); i++) {
                    // Any JSONException while copying, such as a missing apps array, returns
                    // strError before the file is opened.
                    JSONObject jsonApp = (JSONObject) jsonAppArray.get(i);
                    jsonArrayFinal.put(jsonApp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                strStatus = strError;
                return strStatus;
            }
            JSONObject jsonObjectFinal = new JSONObject();
            try {
                // only validates the format of the new interval
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                sdf.parse(strInterval);
                // SimpleDateFormat.parse throws ParseException when the text does not fit,
                // returning strError with the file untouched; text that parses is stored
                // upper-cased, so "03 04 pm" becomes "03 04 PM".
                jsonObjectFinal.put("check_interval", strInterval.toUpperCase());
                jsonObjectFinal.put("kramerupdater", jsonArrayFinal);
            } catch (ParseException ex) {
                ex.printStackTrace();
                strStatus = strError;
                return strStatus;
            } catch (JSONException e) {
                e.printStackTrace();
                strStatus = strError;
                return strStatus;
            }

            String jsonString = jsonObjectFinal.toString();
            // jsonObjectFinal holds two keys at this point, so these checks are a last guard
            // before the file is truncated.
            if (jsonString.equals("{}") ||jsonString.equals("") || jsonString.equals("null")) {
                strStatus = strError;
                return strStatus;
            } else {
                strStatus = strSuccess;
            }
            FileWriter fileWriter;
            try {
                fileWriter = new FileWriter(file.getAbsoluteFile());
            } catch (IOException e) {
                e.printStackTrace();
                strStatus = strError;
                return strStatus;
            }
            BufferedWriter bw = new BufferedWriter(fileWriter);
            try {
                bw.write("");
                bw.write(jsonString);
                // The status is final only after close succeeds; an IOException at any write step
                // returns strError at once.
                strStatus = strSuccess;
            } catch (IOException e) {
                e.printStackTrace();
                strStatus = strError;
                return strStatus;
            }

            try {
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
                strStatus = strError;
                return strStatus;
            }
            // Clears, then reloads, so the interval labels are set from the newly stored value.
            appContextManager.productList.clear();
            readJsonAndUpdateUI();
            return strStatus;
        }

        // Joins the two labels with no separator, e.g. "3 to 4" and "PM" give "3 to 4PM".
        @Override
        public String updateGetIntervalVal() {
            return tvTimeHrInterval.getText().toString() + tvAMPmInterval.getText().toString();
        }
    };
    /**
     * Installs the downloaded apk update.
     */
    final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        // Runs for download-complete broadcasts once registerBroadcastReceiver has registered it
        // on the application context, so it is not tied to this fragment's view lifecycle.
        @Override
        public void onReceive(Context context, Intent intent) {
            // strAppName must already have been set by registerBroadcastReceiver for the name
            // lookup to use the right app.
            DownloadApkUtility.installApp(DownloadApkUtility.getDownloadedAppName(intent, strAppName), installAppUpdateListener);

        }
    };

    //after installation completion
    final InstallAppUpdateListener installAppUpdateListener = new InstallAppUpdateListener() {
        // Clears the list before updateUI reloads it, so the updated app shows its new locally
        // installed version once, not beside the old row.
        @Override
        public void installAndUpdateCompleted() {
            Logger.addRecordToLog("App is downloaded and updated");
            appContextManager.productList.clear();
            appUiUpdateListener.updateUI();
        }
    };

    //download triggered registering the broadcast
    final IBroadcasterUtility broadcasterUtility = new IBroadcasterUtility() {
        @Override
        public void registerBroadcastReceiver(String strAppName) {
            // Registering on ApplicationContext rather than the activity lets the completion
            // broadcast arrive even if the fragment's activity changes.
            ApplicationContext.getAppContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            // Stored on the outer fragment, not on this listener, so downloadReceiver can read it.
            KProductListFragment.this.strAppName = strAppName;
        }

        @Override
        public void unRegisterBroadcastReceiver() {
        }
    };

    //Reloads the list when a local broadcast carries the expected extra
    protected BroadcastReceiver localMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Local broadcasts may arrive on the main thread already; runOnUiThread then runs at
            // once, otherwise it queues the refresh there.
            appContextManager.getFragmentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Intents on the "message-id" action without this extra are ignored.
                    if (intent.hasExtra("someExtraMessage")) {
                        appContextManager.productList.clear();
                        readJsonAndUpdateUI();
                    }
                }
            });
        }
    };

    /**
     * Inflates the layout, registers listeners on the AppContextManager singleton and the local
     * broadcast receiver, and wires the interval dialog and list clicks.
     */
    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.k_product_list_fragment, container, false);
        appContextManager = AppContextManager.getInstance();
        appContextManager.setListUpdateListener(listUpdateListener);
        appContextManager.setNetworkInfoUpdate(networkInfoListener);
        // Paired with the unregister call in onDestroyView; both use the same
        // LocalBroadcastManager instance from the fragment activity.
        LocalBroadcastManager.getInstance(appContextManager.getFragmentActivity()).registerReceiver(localMessageReceiver,
                new IntentFilter("message-id"));
        lvProductList = view.findViewById(R.id.lvproductlist);
        llTimeIntervalLayout = view.findViewById(R.id.ll_time_interval_layout);
        ivTimeIntervalImage = view.findViewById(R.id.iv_chk_interval);
        tvTimeHrInterval = view.findViewById(R.id.tv_chk_interval_hr);
        tvAMPmInterval = view.findViewById(R.id.tv_chk_interval_am_pm);
        tv_network_info = view.findViewById(R.id.tv_network_info);
        rlNetworkInfoLayout = view.findViewById(R.id.llfooterlayout1);
        // The offline banner starts hidden and appears only when networkInfoListener reports a
        // lost connection.
        networkInformationHide();
        tvAppVersion = view.findViewById(R.id.tv_app_ver);
        tvAppVersion.setText("(" + LoggerUtility.getStringResource(getResources(), R.string.app_version) + ")");
        llTimeIntervalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.addRecordToLog("llTimeIntervalLayout is clicked ");
                ContextThemeWrapper ctw;
                // The Holo theme is used from API 11 up; the onCreateView override itself already
                // requires API 23.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ctw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
                } else {
                    ctw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Light);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
                LayoutInflater inflater1 = getActivity().getLayoutInflater();
                View dialogView = inflater1.inflate(R.layout.server_interval_dialog, null);
                builder.setView(dialogView);
                final NumberPicker numberPicker = dialogView.findViewById(R.id.number_picker);
                // The range 0..11 matches the twelve labels in numPickerVals, which
                // setDisplayedValues needs.
                numberPicker.setMaxValue(11);
                numberPicker.setMinValue(0);
                numberPicker.setDisplayedValues(numPickerVals);

                final NumberPicker amPmPicker = dialogView.findViewById(R.id.ampm_picker);
                amPmPicker.setMaxValue(1);
                amPmPicker.setMinValue(0);
                amPmPicker.setDisplayedValues(amPmVal);
                final String strHr = tvTimeHrInterval.getText().toString();
                final String strAmPm = tvAMPmInterval.getText().toString();

                // Preselects the picker rows matching the current labels; if no label matches, the
                // picker keeps its current value.
                for (int i = 0; i < numPickerVals.length; i++) {
                    if (numPickerVals[i].equals(strHr)) {
                        numberPicker.setValue(i);
                    }
                }

                for (int i = 0; i < amPmVal.length; i++) {
                    if (amPmVal[i].equals(strAmPm)) {
                        amPmPicker.setValue(i);
                    }
                }
                Button btn_ok = dialogView.findViewById(R.id.btn_ok);
                btn_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // dlgCloudOption is assigned by builder.create() before any click can
                        // happen, so it refers to this dialog when the button is pressed.
                        dlgCloudOption.dismiss();
                        // Cleared before updateTimerOnJsonFile reloads, so the list does not
                        // double.
                        appContextManager.productList.clear();

                        final int hourIndex = numberPicker.getValue();
                        // For picker index 2 and PM, "3 to 4" splits into "3 " and " 4", which
                        // trim to "3" and "4", so the file gets "3 4 PM".
                        final String strTime = numPickerVals[hourIndex];
                        final String[] strStartHrs = strTime.split("to");

                        final String strStartHour = strStartHrs[0].trim();
                        final String strEndHour = strStartHrs[1].trim();

                        final int amPmIndex = amPmPicker.getValue();
                        final String strAmPmSelectTime = amPmVal[amPmIndex].trim();
                        setTimerVisible();
                        tvTimeHrInterval.setText(strTime);
                        tvAMPmInterval.setText(strAmPmSelectTime);

                        // Hours are written unpadded here, unlike updateSetIntervalVal's "hh mm a"
                        // form; readJsonAndUpdateUI reads both because it only strips a leading
                        // zero.
                        String strCheckIntervalTime = strStartHour + " " + strEndHour + " " + strAmPmSelectTime;
                        updateTimerOnJsonFile(strCheckIntervalTime);

                    }
                });
                dlgCloudOption = builder.create();
                dlgCloudOption.show();

            }
        });

        kProductListAdapter = new KProductListAdapter(getContext());
        lvProductList.setAdapter(kProductListAdapter);

        // Uses the clicked position as the index into appContextManager.productList, so the rows
        // must be in the same order as that list.
        lvProductList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Logger.addRecordToLog("Product List ITEM is Clicked");
                PojoUiUpdateInfo pojoUpdateUIinfo = appContextManager.productList.get(i);
                buildDialog(R.style.CustomDialogAnimation, pojoUpdateUIinfo);

            }
        });
        return view;
    }

    /**
     * Opens AppSelectedDialog for one app as a panel 400 pixels wide and full height, anchored to
     * the top-end corner, with a transparent background.
     */
    private void buildDialog(int animation, PojoUiUpdateInfo pojoUpdateUIinfo) {
        appSelectedDialog = new AppSelectedDialog(getActivity(), R.style.ThemeDialogCustom);
        appSelectedDialog.changeAppPropertyStatus(appUiUpdateListener, pojoUpdateUIinfo);
        // The animation is set before the attributes are copied into wmlp, so the copy carries it.
        appSelectedDialog.getWindow().getAttributes().windowAnimations = animation;
        LayoutParams wmlp = new LayoutParams();
        wmlp.copyFrom(appSelectedDialog.getWindow().getAttributes());
        wmlp.width = 400;
        wmlp.height = LayoutParams.MATCH_PARENT;
        appSelectedDialog.show();
        // The new size is applied after show, when the dialog's window is in use.
        appSelectedDialog.getWindow().setAttributes(wmlp);
        appSelectedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        appSelectedDialog.getWindow().setGravity(Gravity.END | Gravity.TOP);
        appSelectedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        appSelectedDialog.show();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Every resume rebuilds the list from the file, starts the HTTP listeners if they are not
     * running, and starts InstallerService.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Clearing and notifying first shows an empty list until readJsonAndUpdateUI adds the rows
        // again.
        appContextManager.productList.clear();
        kProductListAdapter.notifyDataSetChanged();
        readJsonAndUpdateUI();
        // Safe to call on every resume because it creates each server only while its field is
        // still null.
        startHttpServerListener();
        Intent serviceIntent = new Intent(appContextManager.getFragmentActivity(), InstallerService.class);
        appContextManager.getFragmentActivity().startService(serviceIntent);
    }

    /**
     * Parses the config into per-app details and appends a row for each app that is installed on
     * the device, taking the version from the installed package rather than from the JSON.
     */
    private void readJsonAndUpdateUI() {
        Logger.addRecordToLog("KRAMERAPPUPDATER readJsonAndUpdateUI is called ");
        String strMyJsonData = appContextManager.readFileInfo();
        // An empty file content leaves the list and labels unchanged.
        if (!strMyJsonData.equals("")) {
            Map<String, PojoUiUpdateInfo> mapProductDetails = JsonParser.convertJsonForAppDetails(strMyJsonData);
            if (mapProductDetails.size() > 0) {
                for (Map.Entry<String, PojoUiUpdateInfo> entry : mapProductDetails.entrySet()) {
                    //entry.getKey() returns the key of the current value;
                    PojoUiUpdateInfo productData = mapProductDetails.get(entry.getKey());
                    // Apps listed in the config but not installed get no row.
                    if (appContextManager.appInstalledOrNot(productData.getStrPackageName())) {
                        final String strAppName = productData.getStrAppName();
                        final String strAppPackageName = productData.getStrPackageName();
                        final String strVersion = appContextManager.getLocalApp_version(strAppPackageName);
                        final int autoUpdate = productData.getAutoUpdate();
                        final String strAppUrl = productData.getStrAppUrl();
                        final String strHistoryUrl = productData.getStrAppHistoryUrl();
                        final String strAppVerUrl = productData.getStrAppVerUrl();
                        final String strIconName = productData.getStrIconName();
                        final String strCheckIntervalTime = String.valueOf(productData.getStrChkInterval());
                        Logger.addRecordToLog("KRAMERAPPUPDATER strCheckIntervalTime11 " + strCheckIntervalTime);

                        // Every installed app posts its own interval, so the labels end up with
                        // the value from the last app the map iteration reaches.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Expects three space-separated parts, hours, hours and AM/PM;
                                // fewer throws ArrayIndexOutOfBoundsException inside this
                                // Runnable.
                                final String[] strStartTime = strCheckIntervalTime.split(" ");
                                // Removes a leading zero so the label matches numPickerVals: "03
                                // 04 PM" becomes "3 to 4" and "PM", while "10 11 AM" is kept as
                                // "10 to 11".
                                if (strStartTime[0].startsWith("0")) {
                                    strStartTime[0] = String.valueOf(strStartTime[0].charAt(1));
                                }
                                if (strStartTime[1].startsWith("0")) {
                                    strStartTime[1] = String.valueOf(strStartTime[1].charAt(1));
                                }

                                final String strStartHrs = strStartTime[0] + " to " + strStartTime[1];
                                Logger.addRecordToLog("KRAMERAPPUPDATER strStartHrs Time " + strStartHrs);
                                Logger.addRecordToLog("KRAMERAPPUPDATER strTime Time " + strStartTime[2]);

                                setTimerVisible();

                                tvTimeHrInterval.setText(strStartHrs);
                                tvAMPmInterval.setText(strStartTime[2]);
                            }
                        });

                        // The third constructor argument is passed empty.
                        appContextManager.productList.add(new PojoUiUpdateInfo(strAppName, strVersion, "", strAppPackageName, autoUpdate, strAppUrl, strHistoryUrl, strIconName, strAppVerUrl, strCheckIntervalTime));
                        appContextManager.getFragmentActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                kProductListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Unregisters the local receiver registered in onCreateView so it does not outlive the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(appContextManager.getFragmentActivity()).unregisterReceiver(localMessageReceiver);
    }


    /**
     * Both the container and its text are hidden, so the footer takes no space while online.
     */
    private void networkInformationHide() {
        rlNetworkInfoLayout.setVisibility(View.GONE);
        tv_network_info.setVisibility(View.GONE);
    }

    private void networkInformationShow() {
        rlNetworkInfoLayout.setVisibility(View.VISIBLE);
        tv_network_info.setVisibility(View.VISIBLE);
    }

    private void setTimerInvisible() {
        tvTimeHrInterval.setVisibility(View.INVISIBLE);
        tvAMPmInterval.setVisibility(View.INVISIBLE);

    }

    private void setTimerVisible() {
        tvTimeHrInterval.setVisibility(View.VISIBLE);
        tvAMPmInterval.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the plain and secure HTTP servers at most once per fragment instance; exceptions are
     * only printed.
     */
    private void startHttpServerListener() {

        try {
            // If a constructor throws, its field stays null and the next onResume tries again; if
            // start throws, the field is already set, so that server is not retried. Either way, a
            // failure in the first server skips the second on that call.
            if (httpMessagingServer == null) {
                httpMessagingServer = new HttpMessagingServer();
                httpMessagingServer.start();
            }
            if (httpSecureMessagingServer == null) {
                httpSecureMessagingServer = new HttpSecureMessagingServer();
                httpSecureMessagingServer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the config with the given check interval, e.g. "3 4 PM", and all app entries that
     * have an "appname" key, then reloads the list.
     */
    private void updateTimerOnJsonFile(String strCheckIntervalTime) {

        String strPath = Logger.createFolderForJson() + "/" + strUpdaterService_Config;
        File file = new File(strPath);
        JSONArray jsonArrayFinal = new JSONArray();

        JSONObject jsonConfig = null;
        try {
            jsonConfig = new JSONObject(appContextManager.readFileInfo());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        JSONArray jsonAppArray = null;
        try {
            jsonAppArray = jsonConfig.getJSONArray("kramerupdater");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Entries are copied unchanged; only the interval differs from the file that was read.
        for (int i = 0; i < jsonAppArray.length(); i++) {
            try {
                JSONObject jsonApp = (JSONObject) jsonAppArray.get(i);
                Iterator<String> iterator = jsonApp.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key.equals("appname")) {
                        jsonArrayFinal.put(jsonApp);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        FileWriter fileWriter = null;
        try {
            // The file is truncated here, so a later JSONException still leaves whatever
            // jsonObjectFinal holds, possibly an empty object, as the whole config.
            fileWriter = new FileWriter(file.getAbsoluteFile());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        BufferedWriter bw = new BufferedWriter(fileWriter);

        JSONObject jsonObjectFinal = new JSONObject();
        try {
            jsonObjectFinal.put("check_interval", strCheckIntervalTime);
            jsonObjectFinal.put("kramerupdater", jsonArrayFinal);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonString = jsonObjectFinal.toString();
        try {
            bw.write("");
            bw.write(jsonString);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reloads to refresh the rows; the caller has already cleared productList.
        readJsonAndUpdateUI();

    }
}
