package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player (the engine can't be had here): it holds the current activity and
 * prints each message sent to a Unity object as one line on standard output.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
