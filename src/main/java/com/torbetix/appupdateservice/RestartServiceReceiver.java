/*
 * Refreshes app details through FetchAppDetails and starts InstallerService for any broadcast
 * delivered to it.
 */
package com.torbetix.appupdateservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbetix.serverlistener.FetchAppDetails;

public class RestartServiceReceiver extends BroadcastReceiver {

    public RestartServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        FetchAppDetails.readJsonAndUpdateUI();
        context.startService(new Intent(context, InstallerService.class));
    }
}
