package com.mivorio.dev137436.app312526;

/**
 * Ad settings. The ad service is not part of this build (see AdHelper); only the ad types the
 * screens name are kept.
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
