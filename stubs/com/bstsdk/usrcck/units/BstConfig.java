// Stand-in for the channel SDK's config: the SDK's own config file would fill APP_ID; here it is empty.
package com.bstsdk.usrcck.units;

public class BstConfig {
    public static String APP_ID = "";
}
