package com.torbetix.custumlistener;

/**
 * Callback that reports an int length for a named app's download.
 */
public interface FileLengthListener {
    public void getFileDownloadingSize(String appName, int length);
}
