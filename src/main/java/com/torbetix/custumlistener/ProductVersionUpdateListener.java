package com.torbetix.custumlistener;

/**
 * Single no-argument callback for a UI update that comes from an adapter.
 */
public interface ProductVersionUpdateListener {

    public void updateUiFromAdapter();
}
