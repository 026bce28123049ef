package com.torbetix.custumlistener;

/**
 * Callback that passes a boolean internet connection status.
 */
public interface UpdateNetworkInformation {
	public void updateInternetConnectionInfo(boolean status);
}
