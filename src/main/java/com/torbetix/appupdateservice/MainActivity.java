/*
 * Entry screen that makes sure the app has storage and install permissions and then starts the
 * update work. onCreate checks three permissions and either starts at once or asks the user; the
 * permission result leads to the same start path. Starting first grants a wider permission set
 * through su, then stores this activity in AppContextManager and runs MakeUIUpdate on the shared
 * thread pool.
 */
package com.torbetix.appupdateservice;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torbetix.CustumException.UnCaughtExceptionHandler;
import com.torbetix.asynctaskutility.MakeUIUpdate;
import com.torbetix.utilities.AsyncClassUtility;

public class MainActivity extends AppCompatActivity {
    private AppContextManager appContextManager;
    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not compare it against
     * requestCode.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private boolean checkPermission() {
        int result_for_storage_write = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result_for_storage_read = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int result_for_device = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.REQUEST_INSTALL_PACKAGES);
        // All three must be granted; one denied permission sends onCreate to the request path.
        return result_for_storage_write == PackageManager.PERMISSION_GRANTED &&
                result_for_storage_read == PackageManager.PERMISSION_GRANTED &&
                result_for_device == PackageManager.PERMISSION_GRANTED;

    }

    private void executeShellCommand(String command) {
        try {
            Runtime.getRuntime().exec(command);
            Toast.makeText(MainActivity.this, "It is rooted device", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "It is not rooted device", Toast.LENGTH_LONG).show();
        }
    }

    private void permissionGrantAtRunTime() {
        Runtime sRuntime = Runtime.getRuntime();
        try {
            String[] perms = {
                    "pm grant com.torbetix.appupdateservice android.permission.WRITE_EXTERNAL_STORAGE",
                    "pm grant com.torbetix.appupdateservice android.permission.READ_EXTERNAL_STORAGE",
                    "pm grant com.torbetix.appupdateservice android.permission.REQUEST_INSTALL_PACKAGES",
                    "pm grant com.torbetix.appupdateservice android.permission.WRITE_INTERNAL_STORAGE",
                    "pm grant com.torbetix.appupdateservice android.permission.READ_INTERNAL_STORAGE",
                    "pm grant com.torbetix.appupdateservice android.permission.INSTALL_PACKAGES",
                    "pm grant com.torbetix.appupdateservice android.permission.WRITE_SYNC_SETTINGS",
                    "pm grant com.torbetix.appupdateservice android.permission.INTERACT_ACROSS_USERS_FULL"
            };
            // Joins the grant commands with "; " into one shell line run as root, so each pm grant
            // runs even if an earlier one fails; waitFor blocks the calling thread until su exits.
            sRuntime.exec(new String[]{"su", "-c", TextUtils.join("; ", perms)}).waitFor();
        } catch (Exception e) {
            // Without root the exec or su fails and is only printed; startService carries on.
            e.printStackTrace();
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void requestPermission() {
        String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.REQUEST_INSTALL_PACKAGES};
        // The result comes back asynchronously in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS, PERMISSION_REQUEST_CODE);
    }


    private void startService() {
        // Runs the su grants first so the permissions are in place before MakeUIUpdate starts.
        permissionGrantAtRunTime();
        appContextManager = AppContextManager.getInstance();
        // The activity is stored in the singleton so code reached later through AppContextManager
        // can reach it.
        appContextManager.setFragmentActivity(this);
        MakeUIUpdate makeUIUpdate = new MakeUIUpdate();
        makeUIUpdate.executeOnExecutor(AsyncClassUtility.getThreadPoolExecutor());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Installs the handler for every thread in the process.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtExceptionHandler(MainActivity.this));
        if (checkPermission())
            startService();
        else
            requestPermission();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Goes ahead whatever was granted; the su grants in startService cover the case of a user
        // refusal on a rooted device.
        startService();

    }
}
