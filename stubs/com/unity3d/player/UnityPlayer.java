/*
 * Stand-in for the Unity engine, which loads this plug-in in a game: only the call that the
 * plug-in makes. Each message is kept in order, for tests to read, and printed as one line.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** Each message as {object, method, message}, oldest first. */
    public static final List<String[]> messages = new ArrayList<>();

    /**
     * Nothing reaches a GameObject here; Unity would call the named method on the named object.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        messages.add(new String[]{object, method, message});
        System.out.println("Unity <- " + object + "." + method + "(" + message + ")");
    }
}
