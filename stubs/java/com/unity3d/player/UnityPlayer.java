/*
 * Stand-in for the Unity engine's UnityPlayer (the host program, not rebuilt here).
 * UnitySendMessage only logs each message under the tag "Unity" as "receiver method json",
 * so that a run can read what the game's C# side would have received.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String receiver, String method, String message) {
        Log.i(TAG, receiver + " " + method + " " + message);
    }
}
