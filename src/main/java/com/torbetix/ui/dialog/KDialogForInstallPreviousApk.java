/*
 * Confirmation dialog for installing a chosen APK. OK passes the stored app name and URL to the
 * DownloadAndInstallFromAdapter callback and closes the dialog, while reject only closes it. Back
 * presses and outside taps are disabled, so one of the two buttons has to be pressed.
 */
package com.torbetix.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.torbetix.appupdateservice.R;
import com.torbetix.custumlistener.DownloadAndInstallFromAdapter;

public class KDialogForInstallPreviousApk extends Dialog {

    private Button btn_ok, btn_reject;
    private DownloadAndInstallFromAdapter downloadAndInstallFromAdapter;
    private String strAppName, strAppUrl;

    public KDialogForInstallPreviousApk(Context context, String strName, String strUrl, DownloadAndInstallFromAdapter downloadAndInstallFromAdapter) {
        super(context);
        strAppName = strName;
        strAppUrl = strUrl;
        this.downloadAndInstallFromAdapter = downloadAndInstallFromAdapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, because Android only accepts window feature requests
        // before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_for_install_apk);
        setTitle(R.string.WIFI_CONNECTION_DIALOG_TITLE);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        //initialize interactive components.
        btn_ok = findViewById(R.id.btn_ok);
        btn_reject = findViewById(R.id.btn_reject);

        //onclick listener
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //call download and install.
                downloadAndInstallFromAdapter.downloadAndInstall(strAppName, strAppUrl);
                // Dismissed after the callback returns, so the download request is issued before
                // the dialog closes.
                dismiss();
            }
        });

        btn_reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


    }

}
