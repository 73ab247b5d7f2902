// Stand-in for the Cocos engine's activity (the engine is not rebuilt here): a plain Activity
// that logs which activity it started.
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class CocosActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("CocosActivity", "onCreate " + getClass().getName());
    }
}
