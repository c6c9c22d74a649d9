/*
 * Maps each bike action to a fixed integer code and back. valueOf(int) scans values() in
 * declaration order and returns the first constant with that code, or null when none matches.
 */
package com.lannetro.lightbike2;

public enum ActionType {
	
	None(0),
	
	Turn(100),
	Jump(101),
	Boost(102),
	
	TurboBoost(200),
	RocketJump(201),
	Protector(202),
	SlowDown(203),
	Stealth(204),
	
	AllBoost(205),
	AllJump(206),
	FastCharge(207),
	AirTurn(208),
	DoubleJump(209),
	Bishop(210)
	
	;
	
	//---------------------------------------
	// Private.
	
	private int value;
	
	//---------------------------------------
	// Constructor.
	
	private ActionType(int value)
	{
		this.value = value;
	}
	
	//---------------------------------------
	// Utility
	
	public static ActionType valueOf(int value)
	{
		// Linear scan: 205 yields AllBoost, while 300 matches nothing and returns null.
		for (ActionType type : ActionType.values()){
			if (type.getValue() == value){
				return type;
			}
		}
		return null;
	}
	
	//---------------------------------------
	// Getter.
	
	public int getValue()
	{
		return this.value;
	}

}
