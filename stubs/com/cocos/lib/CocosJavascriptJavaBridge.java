// Stand-in for the Cocos engine's script bridge: no script engine runs here, so each script is
// logged and kept in order for whoever plays the game's side.
package com.cocos.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CocosJavascriptJavaBridge {
    /**
     * This list is not part of Cocos's class; TestSupport.reset empties it.
     */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

    public static void evalString(String script) {
        Log.i("CocosJavascriptJavaBridge", "evalString " + script);
        scripts.add(script);
    }
}
