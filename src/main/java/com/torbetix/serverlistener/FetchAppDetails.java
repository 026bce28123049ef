/*
 * Parses slash-separated command strings, answers per-app lookups from
 * AppContextManager.productList, and rewrites updaterservice_config.json in the Logger folder.
 * readJsonAndUpdateUI rebuilds productList from the stored config, keeping only installed
 * packages; every lookup matches names case-insensitively, takes the first hit and returns "" when
 * none matches. updateJson and updateSetIntervalVal write a new config, then clear productList and
 * rebuild it so later lookups see the edit. updateApp passes the broadcaster given to
 * setBroadcasterUtility, or null if that was never called.
 */
package com.torbetix.serverlistener;

import com.torbetix.appupdateservice.AppContextManager;
import com.torbetix.custumlistener.IBroadcasterUtility;
import com.torbetix.logger.Logger;
import com.torbetix.parser.JsonParser;
import com.torbetix.utilities.DownloadApkUtility;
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

public class FetchAppDetails {

    /**
     * Config file name, placed in the folder returned by Logger.createFolderForJson.
     */
    private String strUpdaterService_Config = "updaterservice_config.json";
    private String strError = "ERROR";
    private String strSuccess = "SUCCESS";
    private IBroadcasterUtility broadcasterUtility;
    /**
     * Pattern an interval must match in updateSetIntervalVal: 12-hour hour, minutes and an AM/PM
     * marker, separated by single spaces.
     */
    private final String DATE_FORMAT = "hh mm a";

    /**
     * Returns the history URL of the first productList entry whose name matches, or "" when the
     * list is empty or nothing matches; the size check only skips the loop.
     */
    public static String getAppHistoryUrl(String strAppName) {
        String strAppHistoryUrl = "";
        AppContextManager ctx = AppContextManager.getInstance();
        if(ctx.productList.size() > 0) {
            for (PojoUiUpdateInfo productDet : ctx.productList) {
                if(productDet.getStrAppName().equalsIgnoreCase(strAppName)) {
                    strAppHistoryUrl = productDet.getStrAppHistoryUrl();
                    break;
                }
            }
        }

        return strAppHistoryUrl;
    }

    /**
     * Same lookup, returning the int autoupdate as a decimal string, so 1 becomes "1"; an unknown
     * app gives "", which callers can tell apart from "0".
     */
    public static String getAutoUpdateVal(String strAppName) {
        String strAutoVal = "";
        AppContextManager ctx = AppContextManager.getInstance();
        if(ctx.productList.size() > 0) {
            for (PojoUiUpdateInfo productDet : ctx.productList) {
                if(productDet.getStrAppName().equalsIgnoreCase(strAppName)) {
                    strAutoVal = String.valueOf(productDet.getAutoUpdate());
                    break;
                }
            }
        }
        return strAutoVal;
    }

    /**
     * Same lookup, returning the check interval string stored in the matching entry.
     */
    private String getIntervalVal(String strAppName) {
        String strIntrvlVal = "";
        AppContextManager ctx = AppContextManager.getInstance();
        if(ctx.productList.size() > 0) {
            for (PojoUiUpdateInfo productDet : ctx.productList) {
                if(productDet.getStrAppName().equalsIgnoreCase(strAppName)) {
                    strIntrvlVal = productDet.getStrChkInterval();
                    break;
                }
            }
        }
        return strIntrvlVal;
    }

    /**
     * An empty string from readFileInfo means there is no config to read, and productList is left
     * unchanged. The method only appends, so callers must clear productList first or entries
     * repeat; updateJson and updateSetIntervalVal do so.
     */
    public static void readJsonAndUpdateUI() {

        Logger.addRecordToLog("KRAMERAPPUPDATER readJsonAndUpdateUI is called ");
        AppContextManager ctx = AppContextManager.getInstance();
        String strJsonString = ctx.readFileInfo();
        Map<String, PojoUiUpdateInfo> kMapProductDetails = null;

        if(!strJsonString.equals("")) {
            kMapProductDetails = JsonParser.convertJsonForAppDetails(strJsonString);

            if (kMapProductDetails.size() > 0) {
                // The map is a HashMap, so productList order does not follow the order in the
                // config.
                for (Map.Entry<String, PojoUiUpdateInfo> entry : kMapProductDetails.entrySet()) {
                    PojoUiUpdateInfo pojoUiUpdateInfo = kMapProductDetails.get(entry.getKey());
                    // Packages not installed on the device get no productList entry, so every
                    // lookup in this class returns "" for them.
                    boolean isAppAvailableOrNot = ctx.appInstalledOrNot(pojoUiUpdateInfo.getStrPackageName());
                    if(isAppAvailableOrNot) {
                        String strAppName = pojoUiUpdateInfo.getStrAppName();
                        String strPackageName = pojoUiUpdateInfo.getStrPackageName();
                        String strCurrVersion = ctx.getLocalApp_version(strPackageName);
                        int autoUpdate = pojoUiUpdateInfo.getAutoUpdate();
                        String strAppUrl = pojoUiUpdateInfo.getStrAppUrl();
                        String strAppHistoryUrl = pojoUiUpdateInfo.getStrAppHistoryUrl();
                        String strAppVerUrl=pojoUiUpdateInfo.getStrAppVerUrl();
                        String strIconName=pojoUiUpdateInfo.getStrIconName();
                        String strCheckIntervalTime =  String.valueOf(pojoUiUpdateInfo.getStrChkInterval());

                        Logger.addRecordToLog("KRAMERAPPUPDATER strCheckIntervalTime11 " + strCheckIntervalTime);

                        // The local version is read again here, and the third constructor argument
                        // is "" while the version URL goes in the ninth position.
                        PojoUiUpdateInfo pojoUiUpdateInfo1 = new PojoUiUpdateInfo(
                                strAppName, strCurrVersion, "", strPackageName, autoUpdate, strAppUrl, strAppHistoryUrl, strIconName, strAppVerUrl, strCheckIntervalTime);
                        ctx.productList.add(pojoUiUpdateInfo1);
                    }
                }
            }
        }
    }

    /**
     * Returns the top-level check interval of the stored config, or "" when there is no config, it
     * is not valid JSON, or it lacks the key.
     */
    public static String updateGetIntervalVal() {
        AppContextManager appContextManager = AppContextManager.getInstance();
        String strJsonInfo = appContextManager.readFileInfo();
        String strIntrvlTime = "";
        if(!strJsonInfo.equals("")) {
            strIntrvlTime = JsonParser.getCheckIntervalVal(strJsonInfo);
        }
        return strIntrvlTime;
    }

    /**
     * Splits the command on "/", so a leading slash gives an empty first field. For
     * "/UPDATENOW/AppA" the fields are "", "UPDATENOW", "AppA", and the result is {url of AppA,
     * "AppA", url of AppA}, the url being "" when AppA is not in productList. Other commands give
     * {app, value, key}: "/set/autoupdate/AppA/1" yields {"AppA", "1", "autoupdate"}, the shape
     * updateJson takes.
     */
    public String[] getAppName(String strText) {
        String[] strAppNameArray = new String[3];
        String strArrayText[] = strText.split("/");
        String appName = "";

        if(strText.contains("UPDATENOW") || strText.contains("updatenow")) {
            String strVal = getAppUrl(strArrayText[2]);
            strAppNameArray[0] = getAppUrl(strArrayText[2]);
            strAppNameArray[1] = strArrayText[2];
            strAppNameArray[2] = strVal;

        } else {
            if (strArrayText.length > 1) {
                // The fourth field is the app name; the split below uses it as a regular
                // expression, so characters such as "." in the name match more than themselves.
                appName = strArrayText[3];
            }

            String[] strAppArrayName;
            // A value starting with https is rebuilt by splitting on "https" and adding the prefix
            // back, so the slashes inside the URL do not break it apart; the key is still the
            // third field of the text before it.
            if (strText.contains("https")) {
                strAppArrayName = strText.split("https");
                strAppNameArray[0] = appName;
                String str = strAppArrayName[0];
                String[] arrayText = str.split("/");
                strAppNameArray[1] = "https" + strAppArrayName[1];
                strAppNameArray[2] = arrayText[2];
            } else {
                // Splitting at the first occurrence of the name leaves "/1" after it for
                // "/set/autoupdate/AppA/1"; substring(1) drops that slash, and the third field of
                // "/set/autoupdate/" is "autoupdate".
                strAppArrayName = strText.split(appName, 2);
                strAppNameArray[0] = appName;
                String str = strAppArrayName[0];
                String[] arrayText = str.split("/");
                strAppNameArray[1] = strAppArrayName[1].substring(1);
                strAppNameArray[2] = arrayText[2];
            }
        }

        return strAppNameArray;
    }

    /**
     * Same lookup, returning the app's download URL.
     */
    public String getAppUrl(String strAppName) {
        String strAppUrl = "";
        AppContextManager ctx = AppContextManager.getInstance();
        if(ctx.productList.size() > 0) {
            for (PojoUiUpdateInfo productDet : ctx.productList) {
                if(productDet.getStrAppName().equalsIgnoreCase(strAppName)) {
                    strAppUrl = productDet.getStrAppUrl();
                    break;
                }
            }
        }
        return strAppUrl;
    }

    public String getAppVersionUrl(String strAppName) {
        String strAppUrl = "";
        AppContextManager ctx = AppContextManager.getInstance();
        if(ctx.productList.size() > 0) {
            for (PojoUiUpdateInfo productDet : ctx.productList) {
                if(productDet.getStrAppName().equalsIgnoreCase(strAppName)) {
                    strAppUrl = productDet.getStrAppVerUrl();
                    break;
                }
            }
        }
        return strAppUrl;
    }

    /**
     * Returns {text before the fourth field, fourth field}; "/set/interval/01 30 PM" gives
     * {"/set/interval/", "01 30 PM"}, the two-element form updateJson accepts.
     */
    public static String[] parseIntervalVal(String strText) {
        String[] strAppNameArray = new String[2];

        String strArrayText[] = strText.split("/");
        String appName="";

        if(strArrayText.length > 1) {
            appName = strArrayText[3];
        }

        strAppNameArray[0] = strText.split(appName)[0];
        strAppNameArray[1] = appName;

        return strAppNameArray;
    }

    /**
     * Takes the fourth field when there are more than three, else the third: "/x/AppA" gives
     * "AppA", as does "/x/y/AppA".
     */
    public String getInstalledAppName(String strText) {
        String[] strArrayText = strText.split("/");
        String strAppName;
        if(strArrayText.length > 3) {
            strAppName = strArrayText[3];
        } else {
            strAppName = strArrayText[2];
        }
        return strAppName;
    }

    public String getPackageName(String strAppName) {
        String strPackageName = "";
        AppContextManager ctx = AppContextManager.getInstance();
        if(ctx.productList.size() > 0) {
            for (PojoUiUpdateInfo productDet : ctx.productList) {
                if(productDet.getStrAppName().equalsIgnoreCase(strAppName)) {
                    strPackageName = productDet.getStrPackageName();
                    break;
                }
            }
        }
        return strPackageName;
    }

    /**
     * Maps a command's app-name field to that app's package name via productList; "" when the app
     * is not listed.
     */
    public String getPkgNameFromSvrRequest(String strPackageName) {
        String strAppName = getInstalledAppName(strPackageName);
        return getPackageName(strAppName);
    }



    public void setBroadcasterUtility(IBroadcasterUtility broadcasterUtility) {
        this.broadcasterUtility = broadcasterUtility;
    }

    /**
     * Passes element 1 first and element 0 second; with getAppName's UPDATENOW result that is the
     * app name, then its URL.
     */
    public String updateApp(String[] strText) {
        return DownloadApkUtility.downloadAndUpdate(strText[1], strText[0], broadcasterUtility);
    }

    /**
     * Takes either getAppName's {app, value, key} or a two-element {key, value} such as
     * parseIntervalVal returns. The key is lower-cased; in the two-element form the app name is
     * "", so normally no element is edited and only a key containing "/set/interval" changes
     * anything. Returns SUCCESS or ERROR.
     */
    public String updateJson(String[] appNameArray) {
        String strAppName;
        String strAppNameValue;
        String strFullName;
        if(appNameArray.length > 2)  {
            strAppName = appNameArray[0];
            strAppNameValue = appNameArray[1];
            strFullName = appNameArray[2].toLowerCase();
        } else {
            strAppName = "";
            strFullName = appNameArray[0].toLowerCase();
            strAppNameValue = appNameArray[1];
        }

        String strResult = "";

        String strFILE = Logger.createFolderForJson() + "/"
                + strUpdaterService_Config;

        File file = new File(strFILE);

        JSONArray filteredJsonArray = new JSONArray();

        JSONObject jsonObject = null;
        JSONArray jsonArray = null;
        String strCheckIntervalTime = "";
        try {
            // A config that cannot be parsed, or that lacks either key read below, returns ERROR
            // before the file is touched.
            jsonObject = new JSONObject(AppContextManager.getInstance().readFileInfo());
        } catch (JSONException e1) {
            strResult = strError;
            e1.printStackTrace();
            return strResult;
        }

        try {
            jsonArray = jsonObject.getJSONArray("kramerupdater");
            strCheckIntervalTime = jsonObject.getString("check_interval");
        } catch (JSONException e1) {
            strResult = strError;
            e1.printStackTrace();
            return strResult;
        }

        Iterator<String> keys;
        String key;

        // Each element is added to the new array once, when its "appname" key is reached, since
        // JSON object keys are unique; elements without appname are left out of the rewritten
        // file.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                jsonObject = (JSONObject) jsonArray.get(i);
                keys = jsonObject.keys();

                while (keys.hasNext()) {
                    key = keys.next();
                    // An interval inside an element replaces the top-level one for the rewrite;
                    // the last such element wins.
                    if(key.equals("check_interval")) {
                        strCheckIntervalTime = jsonObject.getString("check_interval");
                    }
                    if (key.equals("appname")) {
                        String strVal = jsonObject.getString(key);
                        if (strVal.equalsIgnoreCase(strAppName)) {

                            // the interval is the config's own value, not the app's
                            if (!strFullName.contains("/set/interval")) {
                                // Sets or adds the key on the matching element as a string, so the
                                // earlier example stores "autoupdate": "1".
                                jsonObject.put(strFullName, strAppNameValue);
                            }
                        }
                        filteredJsonArray.put(jsonObject);
                    }
                }
            } catch (JSONException e) {
                // A failing element sets ERROR, but the loop goes on and the file is still
                // rewritten; the result stays ERROR.
                strResult = strError;
                e.printStackTrace();
            }
        }

        FileWriter fw = null;
        try {
            // Opening without append empties the config at once, so any failure after this point
            // leaves an empty or partial file.
            fw = new FileWriter(file.getAbsoluteFile());
        } catch (IOException e) {
            strResult = strError;
            e.printStackTrace();
            return strResult;
        }
        BufferedWriter bw = new BufferedWriter(fw);

        JSONObject newJsonObject = new JSONObject();
        try {
            // Interval commands replace the top-level interval with the given value; all others
            // keep the interval collected above.
            if(strFullName.contains("/set/interval")) {
                newJsonObject.put("check_interval", strAppNameValue);
            } else {
                newJsonObject.put("check_interval", strCheckIntervalTime);
            }

            newJsonObject.put("kramerupdater", filteredJsonArray);

        } catch (JSONException e1) {
            strResult = strError;
            e1.printStackTrace();
        }

        final String strJson = newJsonObject.toString();

        // SUCCESS is set only when no earlier step set ERROR, and a later write or close failure
        // can still set ERROR.
        if(!strResult.equals(strError) && !strJson.equals("") && !strJson.equals("null")) {
            strResult = strSuccess;
        }

        try {
            bw.write("");
            bw.write(strJson);
        } catch (IOException e) {
            strResult = strError;
            e.printStackTrace();
        }
        try {
            bw.close();
        } catch (IOException e) {
            strResult = strError;
            e.printStackTrace();
        }
        // Rebuilding from the new file makes later lookups, and the map held by AppContextManager,
        // reflect the edit.
        AppContextManager.getInstance().productList.clear();
        FetchAppDetails.readJsonAndUpdateUI();

        return strResult;
    }


    /**
     * Replaces only the top-level interval with strText[1], copies every element unchanged, and
     * returns SUCCESS or ERROR.
     */
    public String updateSetIntervalVal(String[] strText) {
        AppContextManager ctx = AppContextManager.getInstance();
        String strInterval = strText[1];

        String strFILE = Logger.createFolderForJson() + "/"
                + strUpdaterService_Config;

        File file = new File(strFILE);

        JSONArray filteredJsonArray = new JSONArray();

        JSONObject jsonObject = null;
        JSONArray jsonArray = null;
        try {
            jsonObject = new JSONObject(ctx.readFileInfo());
            jsonArray = jsonObject.getJSONArray("kramerupdater");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonApp = (JSONObject) jsonArray.get(i);
                filteredJsonArray.put(jsonApp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return strError;
        }

        JSONObject newJsonObject = new JSONObject();

        try {
            // only an interval matching the date format is accepted
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            // parse reads from the start of the text and may ignore trailing characters; in an
            // English locale "01 30 PM" passes, while "13:30" fails because ":" does not match the
            // space, returning ERROR with the file untouched.
            sdf.parse(strInterval);
            // The value is stored upper-cased, so "01 30 pm" is saved as "01 30 PM".
            newJsonObject.put("check_interval", strInterval.toUpperCase());
            newJsonObject.put("kramerupdater", filteredJsonArray);

        } catch (JSONException e1) {
            e1.printStackTrace();
            return strError;
        } catch (ParseException e) {
            e.printStackTrace();
            return strError;
        }

        final String strJson = newJsonObject.toString();
        if(strJson.equals("{}") || strJson.equals("") || strJson.equals("null")) {
            return strError;
        }

        FileWriter fw = null;
        try {
            // The file is opened, and so emptied, only after the interval has been checked, so a
            // rejected interval leaves the config as it was.
            fw = new FileWriter(file.getAbsoluteFile());
        } catch (IOException e) {
            e.printStackTrace();
            return strError;
        }

        BufferedWriter bw = new BufferedWriter(fw);

        try {
            bw.write("");
            bw.write(strJson);
        } catch (IOException e) {
            e.printStackTrace();
            return strError;
        }
        try {
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
            return strError;
        }
        // Same rebuild as in updateJson, so lookups see the new interval.
        ctx.productList.clear();
        FetchAppDetails.readJsonAndUpdateUI();

        return strSuccess;
    }
}
