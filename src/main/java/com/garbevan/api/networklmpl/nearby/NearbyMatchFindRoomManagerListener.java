/*
 * Callback receiving the current names of all discovered rooms.
 */
package com.garbevan.api.networklmpl.nearby;

import java.util.List;

public interface NearbyMatchFindRoomManagerListener {

	public void onUpdateFindRooms(List<String> roomNames);
	
}
