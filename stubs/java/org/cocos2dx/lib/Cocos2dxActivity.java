package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the Cocos2d-x engine's activity (the engine and its native game are not in this
 * repository): a plain Activity. The engine would put its GL view here; there is none to show.
 */
public abstract class Cocos2dxActivity extends Activity {
}
