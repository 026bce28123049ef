/*
 * Copies each top-level bundled asset into the external-storage folder from
 * Logger.createFolderForJson on the AsyncTask worker thread, then calls
 * AppContextManager.setKProductListFragment on the UI thread. doInBackground ignores its
 * PojoFileInfo arguments and returns null, so onPostExecute receives null. Files already in the
 * folder are left alone, and assets whose names start with images, sounds or webkit are skipped.
 * I/O failures are swallowed, so they never stop the later step.
 */
package com.torbetix.asynctaskutility;

import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.torbetix.appupdateservice.AppContextManager;
import com.torbetix.logger.Logger;
import com.torbetix.utilities.ApplicationContext;
import com.torbetix.utilities.PojoFileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MakeUIUpdate extends AsyncTask<PojoFileInfo, Integer, PojoFileInfo> {

    /**
     * Lists the asset root "" and copies entries one by one; an IOException on one file skips only
     * that file, while a failure to list the assets ends the method with nothing copied.
     */
    private void copyAssets() {
        AssetManager assetManager = ApplicationContext.getAppContext().getAssets();
        String[] files = null;
        try {
            String filePathName = Logger.createFolderForJson();
            files = assetManager.list("");
            if (files == null) {
                return;
            }

            for (String filename : files) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    File outFile = new File(filePathName, filename);

                    // An existing output file is never overwritten, so a config already written to
                    // this folder, for example by FetchAppDetails.updateJson, survives later runs.
                    if( outFile.exists() || filename.startsWith("images") ||
                            filename.startsWith("sounds") || filename.startsWith("webkit")) {
                        continue;
                    }
                    in = assetManager.open(filename);
                    out = new FileOutputStream(outFile);
                    copyFile(in, out);
                } catch (IOException e) {
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // NOOP
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Failed to get asset file list.
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the count actually read so
     * the last short chunk adds no stale bytes; the caller closes both streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    @Override
    protected PojoFileInfo doInBackground(PojoFileInfo... params) {
        copyAssets();
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(PojoFileInfo pojoFileInfo) {
        super.onPostExecute(pojoFileInfo);
        // Runs on the UI thread only after copyAssets has returned, so the fragment is set up
        // after every copy attempt.
        AppContextManager.getInstance().setKProductListFragment();
    }

}
