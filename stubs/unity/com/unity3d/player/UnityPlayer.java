package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer, which a Unity build supplies. It is compiled with the plug-in
 * but left out of its jar. Each message is printed as one line and kept, in order, so that the
 * example and the tests can read what Unity would have received.
 */
public class UnityPlayer {

	private static final List<String> messages = new ArrayList<String>();

	/**
	 * Only records and prints the message, unlike Unity, where this call invokes the named method
	 * on the named scene object.
	 */
	public static void UnitySendMessage(String objectName, String methodName, String value) {
		String message = objectName + "." + methodName + "(" + value + ")";
		synchronized(messages) {
			messages.add(message);
		}
		System.out.println(message);
	}

	/**
	 * The messages so far, each as "object.method(value)".
	 */
	public static List<String> getMessages() {
		synchronized(messages) {
			return new ArrayList<String>(messages);
		}
	}

	public static void clearMessages() {
		synchronized(messages) {
			messages.clear();
		}
	}
}
