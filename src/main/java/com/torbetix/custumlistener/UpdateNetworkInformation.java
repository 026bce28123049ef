package com.torbetix.custumlistener;

public interface UpdateNetworkInformation {
	public void UpdateInternetConnectionInfo(boolean status);
}
