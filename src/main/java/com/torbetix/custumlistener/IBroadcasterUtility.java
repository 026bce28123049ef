package com.torbetix.custumlistener;

/**
 * Registers a broadcast receiver for a named app and unregisters it again.
 */
public interface IBroadcasterUtility {
    void registerBroadcastReceiver(String appName);
    void unRegisterBroadcastReceiver();
}
