/*
 * Maps the type byte at the start of a packet to a constant. valueOf(byte) searches all the
 * constants in turn and returns null when none matches.
 */
package com.lannetro.lightbike2;

public enum PacketType {
	
	None(0),
	EntryToHost(3),
	NotifyGameStart(2),
	NotifyDisconnect(8),
	NotifyReady(1),
	NotifyLoadingCompleted(10),
	PlayerWin(5),
	PlayerDie(4),
	Action(6),
	Follow(7),
	ReadyExit(20),
	LogIn(90),
	SwitchAccount(91),
	;
	
	private byte value;
	
	private PacketType(int value) {
		// Every declared value lies between 0 and 91, so narrowing it to a byte keeps it
		// unchanged.
		this.value = (byte)value;
	}
	
	public static PacketType valueOf(byte value) {
		for (PacketType pt : PacketType.values()) {
			if (pt.getValue() == value) {
				return pt;
			}
		}
		return null;
	}

	public byte getValue() {
		return value;
	}
	
}
