/*
 * Constants for BstChannel: a fallback app ID and the key appended to payment signatures.
 */
package com.cocos.game;

/**
 * SDK 本地配置。
 *
 *   APP_ID  —— AppID
 *   PAY_KEY —— signKey，用于支付下单签名
 */
public final class BstConf {
    private BstConf() {}

    public static final String APP_ID  = "YOUR_APP_ID";
    public static final String PAY_KEY = "YOUR_PAY_KEY";
}
