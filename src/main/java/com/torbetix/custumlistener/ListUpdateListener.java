package com.torbetix.custumlistener;

/**
 * Single no-argument callback asking for the list to refresh from the server.
 */
public interface ListUpdateListener {
	void updateListFromServer();
}
