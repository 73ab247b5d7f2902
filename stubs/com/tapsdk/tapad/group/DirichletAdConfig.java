// Stand-in for the rewarded-ad SDK's config and its builder (the ad SDK can't be had here).
package com.tapsdk.tapad.group;

public class DirichletAdConfig {
    public final long mediaId;
    public final String mediaName, mediaKey, gameChannel, tapClientId;
    public final boolean debug;
    public final DirichletAdCustomController customController;

    private DirichletAdConfig(Builder b) {
        mediaId = b.mediaId;
        mediaName = b.mediaName;
        mediaKey = b.mediaKey;
        gameChannel = b.gameChannel;
        tapClientId = b.tapClientId;
        debug = b.debug;
        customController = b.customController;
    }

    public static class Builder {
        private long mediaId;
        private String mediaName, mediaKey, gameChannel, tapClientId;
        private boolean debug;
        private DirichletAdCustomController customController;

        public Builder withMediaId(long v) { mediaId = v; return this; }
        public Builder withMediaName(String v) { mediaName = v; return this; }
        public Builder withMediaKey(String v) { mediaKey = v; return this; }
        public Builder withGameChannel(String v) { gameChannel = v; return this; }
        public Builder withTapClientId(String v) { tapClientId = v; return this; }
        public Builder enableDebug(boolean v) { debug = v; return this; }
        public Builder withCustomController(DirichletAdCustomController v) { customController = v; return this; }

        public DirichletAdConfig build() {
            return new DirichletAdConfig(this);
        }
    }
}
