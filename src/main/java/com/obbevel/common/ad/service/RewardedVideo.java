package com.obbevel.common.ad.service;

/**
 * A rewarded video slot: tells whether a video is loaded and can be shown right now.
 */
public interface RewardedVideo {
    /**
     * AdHandler answers this from its service's isVideoReady at each call.
     */
    boolean isVideoLoaded();
}
