package com.garbevan.ui.controller;

import com.garbevan.GarbevanController;

/**
 * Holds whether the dashboard's rooms are internet or nearby ones. The lobby page sets it from
 * its type ("internet" or "local") with garbevan://match/set_type?type=...
 */
public class MatchController extends NativeController {

	public enum MatchState {
		Internet,
		Local
	}

	private static MatchState state;

	public static MatchState getState() {
		return state;
	}

	public void set_type() {
		String type = request.getParams().get("type");
		if ("internet".equals(type)) {
			state = MatchState.Internet;
			request.setAsOk();
		} else if ("local".equals(type)) {
			if (!GarbevanController.getInstance().getConfig().isNearbyMatchEnabled()) {
				RoomController.performUnsupportedNearby(request);
				return;
			}
			state = MatchState.Local;
			request.setAsOk();
		} else {
			request.setAsError("Unknown match type: " + type);
		}
	}
}
