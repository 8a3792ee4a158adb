package com.obbevel.common.ad.service;

/**
 * Receives the interstitial events of the AdHandler: opened when a full-screen ad covers the
 * game, closed when it is gone, failed when nothing could be shown (play goes on).
 */
public interface InterstitialAdListener {
    void interClosed();

    void interOpened();

    /**
     * Sent instead of opened and closed, never together with them.
     */
    void interFailed();
}
