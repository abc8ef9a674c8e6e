// Stand-in for the game engine's UnityPlayer: the engine sets currentActivity, which the plug-in reads.
// It is not packed into the plug-in jar; the engine brings the real class.
package com.unity3d.player;

import android.app.Activity;

/**
 * Here only this field, unlike Unity's class, which extends FrameLayout and has methods.
 */
public class UnityPlayer {
	public static Activity currentActivity;
}
