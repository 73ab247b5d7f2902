// Stand-in for the channel SDK's callback interface (the SDK can't be had here).
package com.bstsdk.usrcck.units;

public interface GCallback {
    void sdk_init_success();
    void sdk_init_fail();
    void sdk_login_success(String token);
    void sdk_login_fail(int code, String reason);
    void sdk_logout();
    void sdk_recharge_success(String cpOrder);
    void sdk_recharge_fail(int code, String reason);
    void exit_app();
    void relogin();
    void close_sdk_rechargewindow();
    void show_float_view(String json);
    void show_sdk_webview();
    void js_create_order_success_callback(String json);
    void show_sdk_webview_width(int width);
    void hide_sdk_loginwindow();
}
