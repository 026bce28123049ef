package com.torbetix.custumlistener;

import com.torbetix.utilities.PojoUiUpdateInfo;

/**
 * Callbacks that receive a PojoUiUpdateInfo with a version string, and a request to hide a
 * progress bar.
 */
public interface IRetrieveServerVersion {
    void serverVersionReceived(PojoUiUpdateInfo pojoUiUpdateInfo, String strAppVersion);
    void hideProgressBar();
}
