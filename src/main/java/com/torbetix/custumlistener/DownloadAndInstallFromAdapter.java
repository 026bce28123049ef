package com.torbetix.custumlistener;

/**
 * Callback that receives an app name and a URL to download and install.
 */
public interface DownloadAndInstallFromAdapter {
    public void downloadAndInstall(String appName, String url);
}
