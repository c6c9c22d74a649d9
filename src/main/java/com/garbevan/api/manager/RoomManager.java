/*
 * Wraps the room endpoints of the API as static calls that report back through small listener
 * interfaces. Each method builds a parameter list headed by the current session id from
 * GarbevanController. It then issues a GET for one GarbevanCommand through the default
 * GarbevanAPIClient, and its success callback turns the JSON body into room or membership objects.
 * A JSONException while parsing reaches the caller's onFailure just like a request failure, so the
 * caller sees both kinds of error the same way.
 */
package com.garbevan.api.manager;

import com.garbevan.InternetMatchPeer;
import com.garbevan.InternetMatchRoom;
import com.garbevan.Lobby;
import com.garbevan.Membership;
import com.garbevan.GarbevanAPIClient;
import com.garbevan.GarbevanCommand;
import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.udp.UDPController;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of APIs for a room.
 */
public class RoomManager {
	
	/**
	 * Show a room.
	 * @param room - A target room to show.
	 */
	public static void showRoom(final String room, final RoomListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The session id is read when the request is built, so the call runs under whichever
		// session is current at that moment.
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("room", room));
		GarbevanAPIClient.getDefaultClient().get(
				GarbevanCommand.ROOM_SHOW,
				params,
				new GarbevanAPIClient.Listener() {
					
					@Override
					public void onSuccess(String response, JSONObject json) {
						try {
							// A body with no room object throws JSONException here, which is sent
							// to onFailure.
							JSONObject roomJSON = json.getJSONObject("room");
							// This local room shadows the room id parameter, and from here on it
							// refers to the parsed room.
							InternetMatchRoom room = new InternetMatchRoom(roomJSON);
							Lobby lobby = new Lobby();
							// The lobby is rebuilt from lobby_id alone, so a response without that
							// key gives a lobby with id -1.
							lobby.setId(roomJSON.optInt("lobby_id", -1));
							room.setLobby(lobby);
							// The listener is called without a null check, so callers must pass
							// one.
							listener.onSuccess(room);
						} catch (JSONException e) {
							listener.onFailure(e);
						}
					}
					
					@Override
					public void onFailure(String response, Throwable e) {
						// Request failures reach the caller as the same Throwable, and the raw
						// response text is discarded.
						listener.onFailure(e);
					}
				});
	}
	
	/**
	 * A listener for showRoom()
	 */
	public interface RoomListener {
		void onSuccess(InternetMatchRoom room);
		void onFailure(Throwable throwable);
	}
	
	/**
	 * Create a room on lobby.
	 * @param isPublic - Whether the room is public.
	 * @param maxMembers - The maximum of members on this room.
	 * @param name - A room title.
	 */
	public static void createRoom(
			boolean isPublic, int maxMembers, String name, String gradeRange, int lobbyId,
			final RoomListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		// Booleans go over the wire as the literal strings true and false.
		params.add(new BasicNameValuePair("is_public", isPublic ? "true" : "false"));
		// max_members is sent as decimal text, and no range check is made here.
		params.add(new BasicNameValuePair("max_members", String.valueOf(maxMembers)));
		params.add(new BasicNameValuePair("name", name));
		// A lobbyId of 0 or below leaves lobby_id out of the request.
		if (lobbyId > 0) {
			params.add(new BasicNameValuePair("lobby_id", String.valueOf(lobbyId)));
		}
		// gradeRange must not be null because equals is called on it, and the value all means no
		// grade_range parameter is sent. Example: createRoom(true, 4, "Duel", "all", 0, l) sends
		// only session, is_public=true, max_members=4 and name=Duel.
		if (!gradeRange.equals("all")) {
			params.add(new BasicNameValuePair("grade_range", gradeRange));
		}
		GarbevanAPIClient.getDefaultClient().get(
				GarbevanCommand.ROOM_CREATE,
				params,
				new GarbevanAPIClient.Listener() {
					
					@Override
					public void onSuccess(String response, JSONObject json) {
						try {
							// The new room comes back under the room key, and it is then marked as
							// owned by the caller who created it.
							InternetMatchRoom room = new InternetMatchRoom(json.getJSONObject("room"));
							// After room creation, set if a user become room owner.
							room.setOwner(true);
							// set up udp peer
							InternetMatchPeer peer = UDPController.getSelfPeer();
							// When the local UDP peer is known, the peer list from the response is
							// replaced by that peer alone, added with its address and UDP port.
							// Otherwise the parsed list stays as it is.
							if (peer != null) {
								room.clearPeers();
								room.addPeers(peer.getAddress(), peer.getUdpPort(), peer);
							}
							listener.onSuccess(room);
						} catch (JSONException e) {
							listener.onFailure(e);
						}
					}
					
					@Override
					public void onFailure(String response, Throwable e) {
						listener.onFailure(e);
					}
				});
	}
	
	/**
	 * A listener for fetchMemberships(), joinToRoom() and leaveFromRoom().
	 */
	public interface MembershipsListener {
		void onSuccess(List<Membership> memberships);
		void onFailure(Throwable throwable);
	}
	
	/**
	 * Get members of the room.
	 * @param room - A target room.
	 */
	public static void fetchMemberships(String room, final MembershipsListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("room", room));
		GarbevanAPIClient.getDefaultClient().get(
				GarbevanCommand.ROOM_MEMBERSHIPS,
				params,
				new GarbevanAPIClient.Listener() {
					
					@Override
					public void onSuccess(String response, JSONObject json) {
						try {
							JSONArray memberships = json.getJSONArray("memberships");
							List<Membership> membershipList = new ArrayList<Membership>();
							// An empty memberships array yields an empty list, not a failure.
							for (int i = 0; i < memberships.length(); i++) {
								Membership membership = new Membership(memberships.getJSONObject(i));
								// Only this fetch copies the membership id onto the member's user
								// as its public session id. joinToRoom and leaveFromRoom return
								// memberships without that step.
								membership.getUser().setPublicSessionId(membership.getId());
								membershipList.add(membership);
							}
							listener.onSuccess(membershipList);
						} catch (JSONException e) {
							listener.onFailure(e);
						}
					}
					
					@Override
					public void onFailure(String response, Throwable e) {
						listener.onFailure(e);
					}
				});
	}
	
	/**
	 * Join a room.
	 * @param room A room to join to.
	 */
	public static void joinToRoom(String room, final MembershipsListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("room", room));
		GarbevanAPIClient.getDefaultClient().get(
				GarbevanCommand.ROOM_JOIN,
				params,
				new GarbevanAPIClient.Listener() {
					
					@Override
					public void onSuccess(String response, JSONObject json) {
						try {
							// The join response is expected to carry the room's membership list,
							// which is parsed the same way as in fetchMemberships.
							JSONArray memberships = json.getJSONArray("memberships");
							List<Membership> membershipList = new ArrayList<Membership>();
							for (int i = 0; i < memberships.length(); i++) {
								Membership membership = new Membership(memberships.getJSONObject(i));
								membershipList.add(membership);
							}
							listener.onSuccess(membershipList);
						} catch (JSONException e) {
							listener.onFailure(e);
						}
					}
					
					@Override
					public void onFailure(String response, Throwable e) {
						listener.onFailure(e);
					}
				});
	}
	
	/**
	 * Leave from a room.
	 * @param room A room to leave from.
	 */
	public static void leaveFromRoom(String room, final MembershipsListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("room", room));
		GarbevanAPIClient.getDefaultClient().get(
				GarbevanCommand.ROOM_LEAVE,
				params,
				new GarbevanAPIClient.Listener() {
					
					@Override
					public void onSuccess(String response, JSONObject json) {
						try {
							// Leaving also returns a memberships array, and a response without it
							// goes to onFailure as a JSONException.
							JSONArray memberships = json.getJSONArray("memberships");
							List<Membership> membershipList = new ArrayList<Membership>();
							for (int i = 0; i < memberships.length(); i++) {
								Membership membership = new Membership(memberships.getJSONObject(i));
								membershipList.add(membership);
							}
							listener.onSuccess(membershipList);
						} catch (JSONException e) {
							listener.onFailure(e);
						}
					}
					
					@Override
					public void onFailure(String response, Throwable e) {
						listener.onFailure(e);
					}
				});
	}
	
	/**
	 * A listener for findRooms();
	 */
	public interface RoomsListener {
		void onSuccess(List<InternetMatchRoom> rooms);
		void onFailure(Throwable throwable);
	}

	/**
	 * Find rooms.
	 * @param offset - A offset
	 * @param limit - A limit to fetch the data.
	 * @param lobbyId - A lobby id.
	 */
	public static void findRooms(final int offset, final int limit, final int lobbyId, final RoomsListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		// An offset, limit or lobbyId of zero or below is omitted rather than sent. Example:
		// findRooms(0, 20, 3, l) sends session, limit=20 and lobby_id=3.
		if (offset > 0) {
			params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		}
		if (limit > 0) {
			params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
		}
		if (lobbyId > 0) {
			params.add(new BasicNameValuePair("lobby_id", String.valueOf(lobbyId)));
		}
		GarbevanAPIClient.getDefaultClient().get(
				GarbevanCommand.ROOM_FIND,
				params,
				new GarbevanAPIClient.Listener() {
					
					@Override
					public void onSuccess(String response, JSONObject json) {
						try {
							JSONArray rooms = json.getJSONArray("rooms");
							List<InternetMatchRoom> roomList = new ArrayList<InternetMatchRoom>();
							for (int i = 0; i < rooms.length(); i++) {
								// Each room is built from its JSON only. No Lobby is set here as
								// showRoom does, and no owner flag or peer is set as createRoom
								// does.
								InternetMatchRoom room = new InternetMatchRoom(rooms.getJSONObject(i));
								roomList.add(room);
							}
							// Parsing is all or nothing: one bad entry sends the whole call to
							// onFailure, and no partial list is delivered.
							listener.onSuccess(roomList);
						} catch (JSONException e) {
							listener.onFailure(e);
						}
					}
					
					@Override
					public void onFailure(String response, Throwable e) {
						listener.onFailure(e);
					}
				});
	}

	/**
	 * A listener for unlockRoom();
	 */
	public interface UnlockRoomListener {
		void onSuccess();
		void onFailure(Throwable throwable);
	}

	/**
	 * Unlock a room.
	 * @param room A room to unlock.
	 */
	public static void unlockRoom(String room, final UnlockRoomListener listener) {
		// unlockRoom sends only the session and the room id.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("room", room));
		GarbevanAPIClient.getDefaultClient().get(
				GarbevanCommand.ROOM_UNLOCK,
				params,
				new GarbevanAPIClient.Listener() {
					
					@Override
					public void onSuccess(String response, JSONObject json) {
						// The response body is not read, so any success reply counts as unlocked.
						listener.onSuccess();
					}
					
					@Override
					public void onFailure(String response, Throwable e) {
						listener.onFailure(e);
					}
				});
	}

	/**
	 * A listener for deleteRoom();
	 */
	public interface DeleteRoomListener {
		void onSuccess();
		void onFailure(Throwable throwable);
	}

	/**
	 * Delete a room.
	 * @param room A room to delete.
	 */
	public static void deleteRoom(String room, final DeleteRoomListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("room", room));
		GarbevanAPIClient.getDefaultClient().get(
				GarbevanCommand.ROOM_DELETE,
				params,
				new GarbevanAPIClient.Listener() {
					
					@Override
					public void onSuccess(String response, JSONObject json) {
						// As with unlockRoom, success is judged by the client reaching onSuccess,
						// not by the JSON content.
						listener.onSuccess();
					}
					
					@Override
					public void onFailure(String response, Throwable e) {
						listener.onFailure(e);
					}
				});
	}
}
