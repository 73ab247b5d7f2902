/*
 * Lets CocosActivity finish its own onCreate first, then passes this activity to BstChannel.init
 * and, after that, to TapAdChannel.attach.
 */
package com.cocos.game;

import android.os.Bundle;

import com.cocos.lib.CocosActivity;

/**
 * The launcher activity: hands itself to the channel SDK and the ad channel.
 */
public class AppActivity extends CocosActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BstChannel.init(this);
        TapAdChannel.attach(this);
    }
}
