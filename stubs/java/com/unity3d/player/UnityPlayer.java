// Stand-in for the Unity engine's player: with no engine to deliver to, each message sent to a
// game object is printed to stdout.
package com.unity3d.player;

public class UnityPlayer {

	/**
	 * Sends arg to method of the game object named obj.
	 */
	public static void UnitySendMessage(String obj, String method, String arg) {
		System.out.println("UnitySendMessage " + obj + " " + method + " " + arg);
	}
}
