// Stand-in for the Unity engine's host activity: the engine is not part of this build, so the
// game's activity runs on a plain Activity whose lifecycle methods it overrides.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
