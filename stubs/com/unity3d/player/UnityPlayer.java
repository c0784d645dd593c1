// Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity engine provides to a plug-in
// at run time. Only the member this plug-in uses is here; it is left out of the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    /**
     * Null until a test assigns it; in Unity the engine sets it.
     */
    public static Activity currentActivity;
}
