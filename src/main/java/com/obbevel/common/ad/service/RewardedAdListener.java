package com.obbevel.common.ad.service;

/**
 * Receives the rewarded video events of the AdHandler. A shown video reports videoOpened, then
 * videoRewarded when it was watched to the end, then videoClosed. videoFailed means no video
 * could be shown. updateButton asks the listener to refresh any "watch video" button.
 */
public interface RewardedAdListener {
    /**
     * Sent only between videoOpened and videoClosed.
     */
    void videoRewarded();

    void updateButton();

    /**
     * AdHandler's load callback always follows this with updateButton.
     */
    void videoLoaded();

    void videoFailed();

    void videoOpened();

    void videoClosed();
}
