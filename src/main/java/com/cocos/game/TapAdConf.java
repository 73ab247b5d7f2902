/*
 * Compile-time constants that TapAdChannel passes into the SDK config and into each rewarded-video
 * request.
 */
package com.cocos.game;

public class TapAdConf {
    public static final long MEDIA_ID = 0L;
    public static final String MEDIA_NAME = "塔防来了";
    public static final String MEDIA_KEY = "YOUR_MEDIA_KEY";
    /**
     * Ad space id that playPending puts on every rewarded-video request.
     */
    public static final long REWARD_SPACE_ID = 1069147L;
    public static final String GAME_CHANNEL = "997";
    public static final String TAP_CLIENT_ID = "YOUR_TAP_CLIENT_ID";
}
