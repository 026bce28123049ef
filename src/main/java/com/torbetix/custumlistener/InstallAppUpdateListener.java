package com.torbetix.custumlistener;

/**
 * Single no-argument callback signalling that installing and updating finished.
 */
public interface InstallAppUpdateListener {
    void installAndUpdateCompleted();
}
