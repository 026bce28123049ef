/*
 * Turns the updater config JSON and a version-history JSON into PojoUiUpdateInfo objects, reading
 * each package's installed version from AppContextManager and handing the results to it as well. A
 * JSONException ends parsing and is printed, and the items built before it are returned, so
 * callers get a partial or empty result instead of an exception. getCheckIntervalVal reads just
 * the top-level interval.
 */
package com.torbetix.parser;

import com.torbetix.appupdateservice.AppContextManager;
import com.torbetix.logger.Logger;
import com.torbetix.utilities.PojoUiUpdateInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * Shared by all three methods; each call reassigns it to the singleton before use.
     */
    private static AppContextManager appContextManager;

    /**
     * Expects a top-level "check_interval" string and a "kramerupdater" array whose elements need
     * appname, packagename, appurl, appversionurl, an int autoupdate and iconfile, with historyurl
     * optional. Results are keyed by appname, so two entries with the same name leave only the
     * later one in the map.
     */
    public static Map<String, PojoUiUpdateInfo> convertJsonForAppDetails(final String strJsonString) {

        final Map<String, PojoUiUpdateInfo> kMapProductDetails = new HashMap<String, PojoUiUpdateInfo>();
        appContextManager = AppContextManager.getInstance();

        JSONObject jsonObject = null;
        JSONArray jsonArray = null;
        PojoUiUpdateInfo pojoUiUpdateInfo;

        try {
            jsonObject = new JSONObject(strJsonString);
            // A missing check_interval throws before the array is read and gives an empty map;
            // otherwise this one top-level value is copied into every entry.
            String strCheckIntervalTime = jsonObject.getString("check_interval");
            Logger.addRecordToLog("KRAMERAPPUPDATER chkInterval Time " + strCheckIntervalTime);
            jsonArray = jsonObject.getJSONArray("kramerupdater");

            for (int i = 0; i < jsonArray.length(); i++) {
                String strAppHistoryUrl = "";
                jsonObject = jsonArray.getJSONObject(i);

                // A missing required key in any element throws and ends the loop, so that element
                // and all after it are absent from the result.
                String strAppName = jsonObject.getString("appname");
                String strPackageName = jsonObject.getString("packagename");
                String strAppUrl = jsonObject.getString("appurl");
                String strAppVerUrl = jsonObject.getString("appversionurl");

                if(jsonObject.has("historyurl")) {
                    strAppHistoryUrl = jsonObject.getString("historyurl");
                }

                // The current version comes from the device by package name, not from the JSON.
                String strCurrVersion = appContextManager.getLocalApp_version(strPackageName);
                int autoUpdate = jsonObject.getInt("autoupdate");
                String strIconName = jsonObject.getString("iconfile");

                pojoUiUpdateInfo = new PojoUiUpdateInfo(strAppName, strCurrVersion, strAppVerUrl, strPackageName,
                        autoUpdate, strAppUrl, strAppHistoryUrl, strIconName, strAppVerUrl, strCheckIntervalTime);
                kMapProductDetails.put(strAppName, pojoUiUpdateInfo);
                // The same map is handed over after each entry, so AppContextManager holds
                // whatever was parsed so far even when a later element fails.
                appContextManager.setMap(kMapProductDetails);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return kMapProductDetails;
    }

    /**
     * Expects a "versionhistory" array whose elements need appname, appurl and version; the list
     * keeps array order and any duplicates, and is handed to AppContextManager after each
     * addition, like the map above.
     */
    public static ArrayList<PojoUiUpdateInfo> convertJsonForPreviousApk(final String strJsonString) {
        final ArrayList<PojoUiUpdateInfo> kAppHistoryList = new ArrayList<>();
        appContextManager = AppContextManager.getInstance();

        JSONObject jsonObject;
        JSONArray jsonArray;
        PojoUiUpdateInfo pojoUiUpdateInfo;

        try {
            jsonObject = new JSONObject(strJsonString);
            jsonArray = jsonObject.getJSONArray("versionhistory");

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                String strAppName = jsonObject.getString("appname");
                String strAppUrl = jsonObject.getString("appurl");
                String strAppVersion = jsonObject.getString("version");

                pojoUiUpdateInfo = new PojoUiUpdateInfo(strAppName, strAppUrl, strAppVersion);
                kAppHistoryList.add(pojoUiUpdateInfo);
                appContextManager.setMapForAppHistory(kAppHistoryList);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return kAppHistoryList;
    }

    /**
     * Returns the top-level "check_interval" string, or "" when the text is not valid JSON or
     * lacks that key; parse errors are printed, never thrown.
     */
    public static String getCheckIntervalVal(final String strJsonString) {
        String strIntrvlTimeInSecs = "";
        appContextManager = AppContextManager.getInstance();
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(strJsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject != null) {
            try {
                strIntrvlTimeInSecs = jsonObject.getString("check_interval");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return strIntrvlTimeInSecs;
    }
}
