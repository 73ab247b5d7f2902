// Stand-in for the rewarded-ad SDK's request and its builder (the ad SDK can't be had here).
package com.tapsdk.tapad.group;

public class DirichletAdRequest {
    public final long spaceId;
    public final String userId, extra1, rewardName;
    public final int rewardAmount;

    private DirichletAdRequest(Builder b) {
        spaceId = b.spaceId;
        userId = b.userId;
        extra1 = b.extra1;
        rewardName = b.rewardName;
        rewardAmount = b.rewardAmount;
    }

    public static class Builder {
        private long spaceId;
        private String userId, extra1, rewardName;
        private int rewardAmount;

        public Builder withSpaceId(long v) { spaceId = v; return this; }
        public Builder withUserId(String v) { userId = v; return this; }
        public Builder withExtra1(String v) { extra1 = v; return this; }
        public Builder withRewardName(String v) { rewardName = v; return this; }
        public Builder withRewardAmount(int v) { rewardAmount = v; return this; }

        public DirichletAdRequest build() {
            return new DirichletAdRequest(this);
        }
    }
}
