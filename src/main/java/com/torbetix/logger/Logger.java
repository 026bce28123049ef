/*
 * Appends timestamped lines to a log file in a folder on external storage, the same folder other
 * code uses for the updater JSON config. Each addRecordToLog call creates the file when it is
 * missing, empties it when its last change is more than a day old, then opens it, writes one line
 * and closes it.
 */
package com.torbetix.logger;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Logger {

    /**
     * Folder name under the external storage root, shared by the log and by the config files
     * written elsewhere.
     */
    private static String jsonFolderName = "kramerupdaterservice";
    private static String strLogFileName = "updaterlog";

    public static void addRecordToLog(String message) {
        String filePathName = createFolderForJson() + "/" + strLogFileName;
        File logFile = new File(filePathName);


        if (logFile.exists()) {
            BufferedWriter bufferedWriter = null;
            try {

                // diff is milliseconds since the last write, not since creation, and the limit is
                // 86,400,000 ms; a file last written 25 hours ago (90,000,000 ms) is emptied
                // first, while a log written at least once a day keeps growing.
                long diff = new Date().getTime() - logFile.lastModified();
                // log older than one day is started afresh
                if (diff > 1 * 24 * 60 * 60 * 1000) {
                    resetLog();

                    bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));

                    bufferedWriter.write("<< " + getCurrentDateTime() + " >> " + message);
                    bufferedWriter.newLine();
                    bufferedWriter.flush();

                } else {
                    bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));

                    bufferedWriter.write("<< " + getCurrentDateTime() + " >> " + message);
                    bufferedWriter.newLine();
                    bufferedWriter.flush();
                }

                bufferedWriter.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                    // After the empty file is created, the recursive call takes the exists branch
                    // and writes the message; if creation throws, the message is dropped.
                    addRecordToLog(message);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the external storage root plus "/kramerupdaterservice" and makes missing directories;
     * the path is returned even when mkdirs fails.
     */
    public static String createFolderForJson() {
        String filePathName = "/" + jsonFolderName;
        String rootPath = Environment.getExternalStorageDirectory().toString();
        File jsonStorageFile = new File(rootPath + filePathName);
        if (!jsonStorageFile.exists()) {
            jsonStorageFile.mkdirs();
        }

        return jsonStorageFile.getPath();
    }

    private static String getCurrentDateTime() {
        Calendar c = Calendar.getInstance();
        // Day, abbreviated month name and four-digit year, then 12-hour time with an AM/PM marker,
        // in the default locale.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa");
        return df.format(c.getTime());
    }

    /**
     * Deleting and recreating leaves an empty file; the result of delete is not checked, and a
     * creation failure is only printed.
     */
    public static void resetLog() {
        String filePathName = createFolderForJson() + "/" + strLogFileName;
        File logFile = new File(filePathName);
        if(logFile.exists()) {
            logFile.delete();
        }

        try {
            logFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
