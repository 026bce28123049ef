/*
 * Callbacks for refreshing the UI and sending app details, plus string-array handlers that edit
 * the config, update an app, and read or set the check interval.
 */
package com.torbetix.custumlistener;

import org.json.JSONException;

public interface AppUiUpdateListener {

    public void updateUI();
    public void sendDetails(String strAppName, int autoUpdate) throws JSONException;
    public String updateJson(String[] strArray);
    public String updateApp(String[] strArray);
    public String updateSetIntervalVal(String[] strArray);
    public void updateTimerVal(int newVal);
    public String updateGetIntervalVal();
}
