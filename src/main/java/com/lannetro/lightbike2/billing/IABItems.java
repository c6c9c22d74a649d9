/*
 * Maps each purchasable product ID string to the game item it grants, the units granted per
 * purchase, and whether the purchase is consumable. The constructor resolves the GameItems
 * constant to its int value, so getItemID returns that int rather than the constant itself.
 * valueOfIABItems goes from a product ID back to its entry by exact string match and returns null
 * for an unknown ID. Entries fall into consumable power-up packs of 10, 100 or 500 units, one-unit
 * non-consumable bike parts and an unlock key, and consumable coin packs.
 */
package com.lannetro.lightbike2.billing;

public enum IABItems {
	/**
	 * Several entries grant the same game item in different quantities, so itemID alone does not
	 * identify an entry; only the product ID does.
	 */
	TURBO_BOOST_10("com.lannetro.lightbike2.item.turboboost10", true, GameItems.TURBO_BOOST, 10),
	TURBO_BOOST_100("com.lannetro.lightbike2.item.turboboost100", true, GameItems.TURBO_BOOST, 100),
	TURBO_BOOST_500("com.lannetro.lightbike2.item.turboboost500", true, GameItems.TURBO_BOOST, 500),
	ROCKET_JUMP_10("com.lannetro.lightbike2.item.rocketjump10", true, GameItems.ROCKET_JUMP, 10),
	ROCKET_JUMP_100("com.lannetro.lightbike2.item.rocketjump100", true, GameItems.ROCKET_JUMP, 100),
	ROCKET_JUMP_500("com.lannetro.lightbike2.item.rocketjump500", true, GameItems.ROCKET_JUMP, 500),
	SLOW_DOWN_10("com.lannetro.lightbike2.item.slowdown10", true, GameItems.SLOW_DOWN, 10),
	SLOW_DOWN_100("com.lannetro.lightbike2.item.slowdown100", true, GameItems.SLOW_DOWN, 100),
	SLOW_DOWN_500("com.lannetro.lightbike2.item.slowdown500", true, GameItems.SLOW_DOWN, 500),
	STEALTH_10("com.lannetro.lightbike2.item.stealth10", true, GameItems.STEALTH, 10),
	STEALTH_100("com.lannetro.lightbike2.item.stealth100", true, GameItems.STEALTH, 100),
	STEALTH_500("com.lannetro.lightbike2.item.stealth500", true, GameItems.STEALTH, 500),
	PROTECTOR_10("com.lannetro.lightbike2.item.protector10", true, GameItems.PROTECTOR, 10),
	PROTECTOR_100("com.lannetro.lightbike2.item.protector100", true, GameItems.PROTECTOR, 100),
	PROTECTOR_500("com.lannetro.lightbike2.item.protector500", true, GameItems.PROTECTOR, 500),
	DOUBLE_JUMP_10("com.lannetro.lightbike2.item.doublejump10", true, GameItems.DOUBLE_JUMP, 10),
	DOUBLE_JUMP_100("com.lannetro.lightbike2.item.doublejump100", true, GameItems.DOUBLE_JUMP, 100),
	DOUBLE_JUMP_500("com.lannetro.lightbike2.item.doublejump500", true, GameItems.DOUBLE_JUMP, 500),
	AIR_TURN_10("com.lannetro.lightbike2.item.airturn10", true, GameItems.AIR_TURN, 10),
	AIR_TURN_100("com.lannetro.lightbike2.item.airturn100", true, GameItems.AIR_TURN, 100),
	AIR_TURN_500("com.lannetro.lightbike2.item.airturn500", true, GameItems.AIR_TURN, 500),
	FAST_CHARGE_10("com.lannetro.lightbike2.item.fastcharge10", true, GameItems.FAST_CHARGE, 10),
	FAST_CHARGE_100("com.lannetro.lightbike2.item.fastcharge100", true, GameItems.FAST_CHARGE, 100),
	FAST_CHARGE_500("com.lannetro.lightbike2.item.fastcharge500", true, GameItems.FAST_CHARGE, 500),
	/**
	 * ALL_JUMP and ALL_BOOST come only in 10 and 100 unit packs, unlike the other power-ups.
	 */
	ALL_JUMP_10("com.lannetro.lightbike2.item.alljump10", true, GameItems.ALL_JUMP, 10),
	ALL_JUMP_100("com.lannetro.lightbike2.item.alljump100", true, GameItems.ALL_JUMP, 100),
	ALL_BOOST_10("com.lannetro.lightbike2.item.allboost10", true, GameItems.ALL_BOOST, 10),
	ALL_BOOST_100("com.lannetro.lightbike2.item.allboost100", true, GameItems.ALL_BOOST, 100),
	/**
	 * Body IDs mix a "bikeparts.body." and a "bikeparts.n.body." prefix, and lookup matches the
	 * full string, so the constant name does not predict its ID.
	 */
	D_TYPE_BODY("com.lannetro.lightbike2.bikeparts.body.d", false, GameItems.D_TYPE_BODY, 1),
	E_TYPE_BODY("com.lannetro.lightbike2.bikeparts.body.e", false, GameItems.E_TYPE_BODY, 1),
	F_TYPE_BODY("com.lannetro.lightbike2.bikeparts.body.f", false, GameItems.F_TYPE_BODY, 1),
	G_TYPE_BODY("com.lannetro.lightbike2.bikeparts.body.g", false, GameItems.G_TYPE_BODY, 1),
	H_TYPE_BODY("com.lannetro.lightbike2.bikeparts.body.h", false, GameItems.H_TYPE_BODY, 1),
	I_TYPE_BODY("com.lannetro.lightbike2.bikeparts.n.body.i", false, GameItems.I_TYPE_BODY, 1),
	J_TYPE_BODY("com.lannetro.lightbike2.bikeparts.n.body.j", false, GameItems.J_TYPE_BODY, 1),
	K_TYPE_BODY("com.lannetro.lightbike2.bikeparts.n.body.k", false, GameItems.K_TYPE_BODY, 1),
	L_TYPE_BODY("com.lannetro.lightbike2.bikeparts.n.body.l", false, GameItems.L_TYPE_BODY, 1),
	M_TYPE_BODY("com.lannetro.lightbike2.bikeparts.n.body.m", false, GameItems.M_TYPE_BODY, 1),
	N_TYPE_BODY("com.lannetro.lightbike2.bikeparts.n.body.n", false, GameItems.N_TYPE_BODY, 1),
	O_TYPE_BODY("com.lannetro.lightbike2.bikeparts.n.body.o", false, GameItems.O_TYPE_BODY, 1),
	P_TYPE_BODY("com.lannetro.lightbike2.bikeparts.n.body.p", false, GameItems.P_TYPE_BODY, 1),
	Q_TYPE_BODY("com.lannetro.lightbike2.bikeparts.n.body.q", false, GameItems.Q_TYPE_BODY, 1),
	/**
	 * Constant and GameItems names differ here (PUMPKIN_BODY grants PUMPKIN_TYPE_BODY, SKULL_BODY
	 * grants SKULL_TYPE_BODY), so code pairing the two enums must not rely on matching names.
	 */
	PUMPKIN_BODY("com.lannetro.lightbike2.bikeparts.n.body.pumpkin", false, GameItems.PUMPKIN_TYPE_BODY, 1),
	SKULL_BODY("com.lannetro.lightbike2.bikeparts.n.body.skull", false, GameItems.SKULL_TYPE_BODY, 1),
	R_TYPE_BODY("com.lannetro.lightbike2.bikeparts.body.r", false, GameItems.R_TYPE_BODY, 1),
	S_TYPE_BODY("com.lannetro.lightbike2.bikeparts.body.s", false, GameItems.S_TYPE_BODY, 1),
	SANTA_TYPE_BODY("com.lannetro.lightbike2.bikeparts.n.body.santa", false, GameItems.SANTA_TYPE_BODY, 1),
	T_TYPE_BODY("com.lannetro.lightbike2.bikeparts.body.t", false, GameItems.T_TYPE_BODY, 1),
	UNICORN_TYPE_BODY("com.lannetro.lightbike2.bikeparts.body.unicorn", false, GameItems.UNICORN_TYPE_BODY, 1),
	TANK_TYPE_BODY("com.lannetro.lightbike2.bikeparts.body.tank", false, GameItems.TANK_TYPE_BODY, 1),
	SANTAS_SLEIGH_BODY("com.lannetro.lightbike2.bikeparts.body.santassleigh", false, GameItems.SANTAS_SLEIGH_BODY, 1),
	MECHA_SANTA_BODY("com.lannetro.lightbike2.bikeparts.body.mechasanta", false, GameItems.MECHA_SANTA_BODY, 1),
	TREX_BODY("com.lannetro.lightbike2.bikeparts.body.trex", false, GameItems.TREX_BODY, 1),
	JESTER_BODY("com.lannetro.lightbike2.bikeparts.body.jester", false, GameItems.JESTER_BODY, 1),
	/**
	 * Tires and wheels both use the "bikeparts.n." prefix; type G has both a tire and a wheel
	 * entry, granting different game items.
	 */
	D_TYPE_TIRE("com.lannetro.lightbike2.bikeparts.n.tire.d", false, GameItems.D_TYPE_TIRE, 1),
	E_TYPE_TIRE("com.lannetro.lightbike2.bikeparts.n.tire.e", false, GameItems.E_TYPE_TIRE, 1),
	F_TYPE_TIRE("com.lannetro.lightbike2.bikeparts.n.tire.f", false, GameItems.F_TYPE_TIRE, 1),
	G_TYPE_TIRE("com.lannetro.lightbike2.bikeparts.n.tire.g", false, GameItems.G_TYPE_TIRE, 1),
	G_TYPE_WHEEL("com.lannetro.lightbike2.bikeparts.n.wheel.g", false, GameItems.G_TYPE_WHEEL, 1),
	H_TYPE_WHEEL("com.lannetro.lightbike2.bikeparts.n.wheel.h", false, GameItems.H_TYPE_WHEEL, 1),
	I_TYPE_WHEEL("com.lannetro.lightbike2.bikeparts.n.wheel.i", false, GameItems.I_TYPE_WHEEL, 1),
	/**
	 * Aura IDs carry no "n." segment, unlike the tires and wheels above.
	 */
	D_TYPE_AURA("com.lannetro.lightbike2.bikeparts.aura.d", false, GameItems.D_TYPE_AURA, 1),
	E_TYPE_AURA("com.lannetro.lightbike2.bikeparts.aura.e", false, GameItems.E_TYPE_AURA, 1),
	F_TYPE_AURA("com.lannetro.lightbike2.bikeparts.aura.f", false, GameItems.F_TYPE_AURA, 1),
	G_TYPE_AURA("com.lannetro.lightbike2.bikeparts.aura.g", false, GameItems.G_TYPE_AURA, 1),
	H_TYPE_AURA("com.lannetro.lightbike2.bikeparts.aura.h", false, GameItems.H_TYPE_AURA, 1),
	I_TYPE_AURA("com.lannetro.lightbike2.bikeparts.aura.i", false, GameItems.I_TYPE_AURA, 1),
	/**
	 * The two-player unlock key is non-consumable with quantity 1, like the bike parts.
	 */
	TWO_PLAYERS_MODE("com.lannetro.lightbike2.keys.2players", false, GameItems.TWO_PLAYERS_UNLOCK_KEY, 1),
	/**
	 * Coin pack quantity is the coin count and matches the number in each ID; the S, M, L suffixes
	 * of the constant names carry no amount.
	 */
	LB_COIN_PACK_S("com.lannetro.lightbike2.item.lbcoins100", true, GameItems.LB_COIN, 100),
	LB_COIN_PACK_M("com.lannetro.lightbike2.item.lbcoins540", true, GameItems.LB_COIN, 540),
	LB_COIN_PACK_L("com.lannetro.lightbike2.item.lbcoins1150", true, GameItems.LB_COIN, 1150),
	LB_COIN_PACK_2L("com.lannetro.lightbike2.item.lbcoins2500", true, GameItems.LB_COIN, 2500),
	LB_COIN_PACK_3L("com.lannetro.lightbike2.item.lbcoins5400", true, GameItems.LB_COIN, 5400),
	LB_COIN_PACK_4L("com.lannetro.lightbike2.item.lbcoins10500", true, GameItems.LB_COIN, 10500),
	/**
	 * The lone semicolon closes the constant list so fields and methods can follow.
	 */
	;
	
	/**
	 * Set only by the constructor and never changed afterwards.
	 */
	private String productID;
	private boolean isConsumable;
	private int itemID;
	private int quantity;
	
	/**
	 * Enum constructors run during class initialization, so each GameItems value is read once per
	 * constant here.
	 */
	IABItems(String productID, boolean isConsumable, GameItems gameItem, int quantity) {
		this.productID = productID;
		this.isConsumable = isConsumable;
		this.itemID = gameItem.getValue();
		this.quantity = quantity;
	}

	/**
	 * Returns the product ID, the key valueOfIABItems compares against.
	 */
	public String getValue() {
		return productID;
	}
	
	/**
	 * True for the power-up and coin packs, false for the bike parts and the unlock key.
	 */
	public boolean isConsumable() {
		return isConsumable;
	}

	public int getItemID() {
		return itemID;
	}

	/**
	 * Units per purchase: 10, 100 or 500 for power-ups, 1 for parts and the key, the coin count
	 * for coin packs.
	 */
	public int getQuantity() {
		return quantity;
	}
	
	/**
	 * Linear scan in declaration order; the first entry whose ID equals the argument wins.
	 * Matching is case-sensitive, and a null argument matches nothing because equals(null) is
	 * false. values() builds a fresh array on each call.
	 */
	public static IABItems valueOfIABItems(String productID) {
		for (IABItems value : IABItems.values()) {
			if (value.getValue().equals(productID)) {
				return value;
			}
		}
		// Unknown IDs yield null rather than an exception, so callers must check the result before
		// using it.
		return null;
	}
}
