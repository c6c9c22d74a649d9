// Stand-in for the Unity engine's player: with no engine to deliver to, each message sent to a
// game object is printed to stdout.
package com.unity3d.player;

public class UnityPlayer {

	/**
	 * Sends arg to method of the game object named gameObject.
	 */
	public static void UnitySendMessage(String gameObject, String method, String arg) {
		System.out.println("UnitySendMessage " + gameObject + " " + method + " " + arg);
	}
}
