// Stand-in for the rewarded-ad SDK's privacy controller (the ad SDK can't be had here): which
// device data the SDK may use.
package com.tapsdk.tapad.group;

public interface DirichletAdCustomController {
    boolean alist();
    boolean isCanUseAndroidId();
    boolean isCanUseBssid();
    boolean isCanUseLocation();
    boolean isCanUseOaid();
    boolean isCanUsePhoneMacAddress();
    boolean isCanUsePhoneState();
    boolean isCanUseSsid();
    boolean isCanUseWifiState();
    boolean isCanUseWriteExternal();
}
