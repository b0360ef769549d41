package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayer (Unity's classes.jar is not available here).
 * It holds the activity the game runs in and prints each message the SDK sends to the C# side,
 * one line per message.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only prints here, whereas Unity calls the named method on the named GameObject.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + " " + message);
    }
}
