/*
 * A non-instantiable holder for ad settings whose only member, the AdType enum, is what screens
 * pass to AdHelper.loadAdsOfType.
 */
package com.mivorio.dev137436.app312526;

/**
 * STAND-IN, with AdHelper: the ad service is not rebuilt in this project. These are the ad
 * settings, and only the ad types the screens name are kept.
 */
public final class AdConfig {

    private AdConfig() {
    }

    /**
     * Kind of ad a screen asks for.
     */
    public enum AdType {
        /** An ad shown beside content, on the item pages. */
        CONTENT
    }
}
