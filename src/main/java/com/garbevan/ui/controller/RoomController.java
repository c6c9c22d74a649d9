/*
 * Serves the room requests that the JavaScript dashboard sends (find, create, show, current_room,
 * members, join, leave, quick_match and others) and the callbacks that arrive later from the match
 * layers. Each request branches on MatchController's state: the Internet branch goes through
 * RoomManager and InternetMatchManager and fetches member image URLs before building JSON, while
 * the Local branch uses NearbyManager and NearbyMatchFindRoomManager. Entry methods store
 * JavaScript callback names and the quick-match flag in fields and register this controller as a
 * listener. The later callbacks read those fields to push results into the dashboard through
 * "javascript:" URLs, so an entry method has to run before its callbacks can reach any script
 * function.
 */
package com.garbevan.ui.controller;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.garbevan.Config;
import com.garbevan.Global;
import com.garbevan.InternetMatchPeer;
import com.garbevan.InternetMatchRoom;
import com.garbevan.Lobby;
import com.garbevan.Match;
import com.garbevan.Membership;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanServerException;
import com.garbevan.Peer;
import com.garbevan.R;
import com.garbevan.Room;
import com.garbevan.User;
import com.garbevan.api.manager.GameManager;
import com.garbevan.api.manager.MatchManager;
import com.garbevan.api.manager.RoomManager;
import com.garbevan.api.manager.UserManager;
import com.garbevan.api.match.internet.InternetMatchManager;
import com.garbevan.api.networklmpl.nearby.NearbyManager;
import com.garbevan.api.networklmpl.nearby.NearbyMatchFindRoomManager;
import com.garbevan.api.networklmpl.nearby.NearbyMatchFindRoomManagerListener;
import com.garbevan.api.networklmpl.udp.UDPConnectionService;
import com.garbevan.api.networklmpl.udp.UDPController;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.NativeRequest;
import com.garbevan.ui.NativeRequestListener;
import com.garbevan.ui.NearbyMatchJoinedRoomActivityListener;
import com.garbevan.ui.RoomUpdateListener;
import com.garbevan.ui.parts.DashboardView;
import com.garbevan.ui.parts.GarbevanAlertDialog;

import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Garbevan 内部で使用するルーム系コントローラ
 *
 */
public class RoomController extends NativeController implements
		RoomUpdateListener,NearbyMatchJoinedRoomActivityListener,NearbyMatchFindRoomManagerListener{

	/**
	 * Set to true after a successful network create, at the start of createForNearby, and after a
	 * successful joinToSpecifyRoom; this class only ever assigns it true. While it is set, a join
	 * success is ignored and a pairing failure is treated as a newcomer failing to reach this
	 * host.
	 */
	protected boolean hasJoined;
	/**
	 * JavaScript function name that onUpdateRoomMembers and onUpdateFindRooms call; find reads it
	 * from "on_rooms_update", while create, join and quick_match read it from "on_room_update".
	 */
	protected String onRoomUpdateMethod   = null;
	/**
	 * Read from the "on_room_destroy" parameter in join.
	 */
	protected String onRoomDestoryMethod  = null;
	/**
	 * JavaScript function name that onMatchStartFailed calls; when it is null, the failure is only
	 * logged.
	 */
	protected String onMatchStartFailed = null;
	/**
	 * Cleared before each Nearby search and replaced by the latest name list in onUpdateFindRooms.
	 */
	private List<String> mLocalRooms;
	/**
	 * Set to true only by quick_match and cleared by create, join and the failure paths. While it
	 * is true, a failed join falls back to createQuickMatchRoom, and the auto-start timer is
	 * allowed to start the match.
	 */
	private boolean mNowTryingToQuickMatch;
	/**
	 * Tag passed to Global.setButtonsLock, so the unlock after a room creation names the same lock
	 * that createForNetwork took.
	 */
	private static final String BUTTON_LOCK_TAG_CREATE = "createNetwork";
	private static final String BUTTON_LOCK_TAG_JOIN = "joinNetwork";
	/**
	 * Bound to the looper of the thread that calls setupAutoStartingMechanismForQuickMatch, so the
	 * delayed start runs back on that thread.
	 */
	private Handler mHandler;

	/**
	 * 接続人数分のユーザの、DefaultImageURLを取得します
	 * @param room
	 */
	private void getRoomMemberIconUrl(Room room  , final getRoomMemberIconUrlListener listener){
		// Collects the user of every peer so that the image URLs are fetched in a single batch
		// request.
		List<User> users = new ArrayList<User>();
		for (Peer peer : room.getRoomMembers() ){
			users.add( peer.getUser());
		}

		// The list handed back is not read here; the caller is only told that the batch finished
		// and then serialises the room itself.
		UserManager. getImageURLForListUser(users,new UserManager.getImageURLListUserListener() {
			@Override
			public void onComplete(List<User> users) {
				listener.onComplete();

			}
		});

	}

	/**
	 * Builds one membership object per peer, with id set to the public session id, ip set to the
	 * peer address, a fixed empty nat field and user set to the user's own JSON.
	 */
	private JSONArray getMemberships(InternetMatchRoom room){
		JSONArray result = new JSONArray();
		// A JSONException stops the loop, and the array is returned with only the members added
		// before the failure.
		try {
			for (InternetMatchPeer peer_member : room.getRoomMembers() ) {
				JSONObject membership = new JSONObject();
				membership.put("id",peer_member.getUser().publicSessionId);
				membership.put("ip",peer_member.getAddress());
				membership.put("nat","");
				membership.put("user",peer_member.getUser().toJSONObject());

				result.put(membership);
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return result;
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////
	// UNSUPPORT LOCAL MATCH
	//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Nearby のマッチができないアプリに出す時のScene.
	 * @param request
	 */
	public static void performUnsupportedNearby( final NativeRequest request ){
		// The request is finished by closing the dashboard when the dialog is dismissed, not by a
		// performCallback.
		request.waitForServerResponse();
		Resources resources = request.dashboard.getResources();
		// The message resource is a format string, and the localized "local match" label is put
		// into its placeholder.
		GarbevanAlertDialog dialog = new GarbevanAlertDialog(
				GarbevanController.getInstance().getCurrentActivity(),
				null,
				null,
				resources.getString(R.string.PN_MATCHUP_not_available_lobby_title),
				resources.getString(R.string.PN_MATCHUP_not_available_lobby_message, resources.getString(R.string.PN_UI_Local_Match) ),
				GarbevanAlertDialog.GarbevanAlertType.OK);
		// Closing the dialog in any way also closes the dashboard through the request's
		// controller.
		dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			  //後処理
				request.requestController.dismissDashboard();
			}
		});
		dialog.show();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// JavaScriptからコールバックされるコード
	//////////////////////////////////////////////////////////////////////////////////////////////////

	public void find(){
		// Reads lobby_id, limit and offset; each value falls back to 0 when it is missing or is
		// the literal text "null".
		PNLog.d(LogFilter.ROOM,"Start find room.");
		request.waitForServerResponse();

		Map<String, String>param  = request.getParams();
		String lobby_id_str = param.get("lobby_id");
		String limit_str    = param.get("limit");
		String offset_str 	= param.get("offset");
		int lobby_id = 0;
		int limit 	 = 0;
		int offset 	 = 0;
		// Example: lobby_id "7" gives 7, and "null" gives 0. A value that is not a number throws
		// NumberFormatException, and nothing in this method catches it.
		if( lobby_id_str != null && !lobby_id_str.equals("null") )lobby_id = Integer.parseInt(lobby_id_str );
		if (limit_str != null &&  !limit_str.equals("null") )	   limit 	 = Integer.parseInt(limit_str );
		if (offset_str != null &&  !offset_str.equals("null")  )  offset 	 = Integer.parseInt(offset_str );

		// Note the plural key here, unlike the "on_room_update" key used by create, join and
		// quick_match.
		this.onRoomUpdateMethod = param.get("on_rooms_update");

		// The Internet branch sets the current lobby first, because later calls such as
		// createForNetwork read it back. Any state other than Internet or Local sends no callback.
		if(MatchController.getState() == MatchController.MatchState.Internet ){
			GarbevanController.getInstance().setCurrentLobbyFromId(lobby_id);
			findForNetwork( offset,limit ,lobby_id);
		}else if( MatchController.getState() == MatchController.MatchState.Local ){
			// findForNearby catches its own exceptions, so this outer catch only covers failures
			// thrown outside its try block.
			try {
				findForNearby( limit ,lobby_id);
			} catch (Exception e) {
				e.printStackTrace();
				this.request.setAsError( e.getMessage()) ;
				this.request.performCallback();
			}
		}

	}

	/**
	 * Works in two asynchronous stages: first the room list from the server, then one image URL
	 * batch for every member of every room, and only then the response.
	 */
	private void findForNetwork(int offset, int limit, final int lobbyId){
		RoomManager.findRooms(offset, limit, lobbyId, new RoomManager.RoomsListener() {
			@Override
			public void onSuccess(final List<InternetMatchRoom> rooms) {
				// Members of all returned rooms go into one flat list, so a single URL request
				// covers them all.
				List<User> users = new ArrayList<User>();
				for(Room room:rooms){
					for(Peer peer:room.getRoomMembers()){
						users.add( peer.getUser());
					}
				}
				UserManager.getImageURLForListUser(users,new UserManager.getImageURLListUserListener() {
					@Override
					public void onComplete(  List<User> users) {

						try {
							JSONObject result = new JSONObject();
							JSONArray roomArray = new JSONArray();
							// Each room is given a Lobby that holds only the requested id, so its
							// jsonRepresentation includes the lobby.
							for (Room room:rooms){

								// ルームにロビー情報を補完する
								Lobby lobby = new Lobby();
								lobby.setId( lobbyId );
								room.setLobby( lobby );

								roomArray.put( room.jsonRepresentation()	);
							}
							result.put("rooms"  ,  roomArray);

							// Response shape: {"rooms":[room, ...]}. A JSONException instead
							// produces a generic error callback.
							request.response = result.toString();
							request.performCallback();
						} catch (JSONException e) {
							request.setAsError();
							request.performCallback();
						}
					}
				});
			}
			@Override
			public void onFailure(Throwable error) {
				// A server failure is passed to the script as an error that carries the Throwable.
				request.setAsError(error);
				request.performCallback();
			}
		});
	}


	/**
	 * Configures the lobby, resets Nearby state and starts discovery, then answers OK at once.
	 * Discovered room names arrive later through onUpdateFindRooms on the same kept request.
	 */
	protected void findForNearby( int limit, int lobbyId ) {
		try {
			NearbyManager.getInstance().setNearbyLobby(GameManager.getLobbyFromId(lobbyId));
			NearbyManager.getInstance().initialize();
			mLocalRooms = null;
			startFindNearbyRooms();
			NearbyManager.getInstance().setNearbyLobby(GameManager.getLobbyFromId(lobbyId));
			request.setAsOk();
		} catch (Exception e) {
			e.printStackTrace();
			request.setAsError(e.getMessage());
		}
		// Runs on both the success branch and the error branch, so the script always gets this
		// first answer.
		request.performCallback();
	}

	/**
	 * Registers this controller as the discovery listener before starting the search, so found
	 * rooms are reported to onUpdateFindRooms.
	 */
	private void startFindNearbyRooms() {
		PNLog.d(LogFilter.ROOM, "Start");
		GarbevanController garbevan = GarbevanController.getInstance();
		if(garbevan != null){
			if (GarbevanController.getInstance().getCurrentActivity() != null) {
				NearbyMatchFindRoomManager.getInstance().setFindRoomManagerListener(this);
				NearbyMatchFindRoomManager.getInstance().startFindRoom();
				// keepRequest and the cancel listener tie the search to this request: cancelling
				// the request stops the room search. When the controller or the activity is
				// missing, the method only logs and no search starts.
				request.keepRequest();
				request.setListener(new NativeRequestListener() {
					@Override
					public void onCancel() {
						if (GarbevanController.getInstance() != null) {
							NearbyMatchFindRoomManager.getInstance().stopFindRoom();
						}
					}
				});
			} else {
				PNLog.e("manager or mainActivity is null");
			}
		}else{
			PNLog.e("Garbevan is null");
		}
	}


	public void create() {
		PNLog.d(LogFilter.ROOM,"Start room/create.");
		// A manual create is never a quick match, so a later failure here will not fall back to
		// automatic room creation.
		mNowTryingToQuickMatch = false;
		request.waitForServerResponse();
		Map<String, String> params = request.getParams();
		String name = params.get("name") ;

		// Shortens names longer than 40 characters; see extractRoomName.
		name = extractRoomName(name );

		// Defaults when a parameter is absent: grade "all", not public, max_members -1 and
		// lobby_id -1. Any is_public text other than "true" parses as false, and a non-numeric
		// count throws.
		String grade_range = params.get("grade_range") == null ? "all" : params.get("grade_range");
		boolean is_public  = params.get("is_public") == null ? false : Boolean.parseBoolean(params.get("is_public"));
		int max_members    = params.get("max_members") == null ? -1 : Integer.parseInt(params.get("max_members"));
		int lobby_id       = params.get("lobby_id") == null ? -1 : Integer.parseInt(params.get("lobby_id"));
		this.onRoomUpdateMethod  = params.get("on_room_update");
		this.onMatchStartFailed  = params.get("on_match_start_failed");


		// The Local branch forwards the lobby id directly, while the Internet branch sets it as
		// the current lobby that createForNetwork reads.
		if( MatchController.getState() == MatchController.MatchState.Internet  ){
			GarbevanController.getInstance().setCurrentLobbyFromId(lobby_id);
			createForNetwork( name,  max_members,  grade_range,  is_public ,false );

		}else if( MatchController.getState() == MatchController.MatchState.Local ){
			try {
				createForNearby( name, max_members, grade_range, is_public , lobby_id );
			} catch (Exception e) {
				e.printStackTrace();
				request.setAsError(e.getMessage());
				request.performCallback();
			}
		}

	}

	/**
	 * Shows progress and locks the buttons, then asks the server for a room in the current lobby.
	 * The quick-match flag decides whether the auto-start timer is armed after success.
	 */
	private void createForNetwork(
			String name,
			int max_members,
			String grade_range,
			boolean is_public,
			final boolean is_quick_match
			){

		updateMessage( R.string.PN_MATCH_Creating_a_room );
		Global.setButtonsLock(true, BUTTON_LOCK_TAG_CREATE);

		// Depends on the current lobby being set beforehand, which create and quick_match both do.
		int lobbyId = GarbevanController.getInstance().getCurrentLobby().getId();
		RoomManager.createRoom(is_public, max_members, name, grade_range, lobbyId, new RoomManager.RoomListener() {
			@Override
			public void onSuccess(InternetMatchRoom room) {

				// Without the local UDP peer the creator cannot be marked as owner, so the request
				// fails with "Peer is null".
				Peer selfPeer = UDPController.getSelfPeer();
				if (selfPeer != null) {
					selfPeer.setIsOwner(true);
					hasJoined = true;

					updateMessage(R.string.PN_UI_Rematch_Waiting_for_other_players);

					// Stores the room and registers the UDP, game session and room update
					// listeners, so that later joins are reported to onUpdateRoomMembers.
					setupSomeListeners(room);

					JSONObject  result = new JSONObject();
					try {
						result.put("status", "ok");
						result.put("room_name",room.getRoomName() );
					} catch (JSONException e) {
						PNLog.e(e);
					}
					// Only quick matches arm the timer that starts the match on its own once the
					// configured time limit expires.
					if(is_quick_match){
						setupAutoStartingMechanismForQuickMatch(room.getRoomId());
						onProgressMessageUpdate("Has been called room/create");
					}
					// Buttons are unlocked before the script callback on both the success path and
					// the failure paths.
					Global.setButtonsLock(false, BUTTON_LOCK_TAG_CREATE);
					request.response = result.toString();
					request.performCallback();

				} else {
					Global.setButtonsLock(false, BUTTON_LOCK_TAG_CREATE);
					mNowTryingToQuickMatch = false;
					request.setAsError("Peer is null");
					request.performCallback();
				}
			}
			@Override
			public void onFailure(Throwable error) {
				Global.setButtonsLock(false, BUTTON_LOCK_TAG_CREATE);
				// Clearing the flag stops a later join failure from looping back into automatic
				// room creation.
				mNowTryingToQuickMatch = false;
				request.setAsError(error);
				request.performCallback();
			}
		});
	}

	/**
	 * hasJoined is set before the null check, so it stays true even when the controller is
	 * missing. Setup order: lobby, initialize, room description, self as member, listeners, stop
	 * any search, then create.
	 */
	protected void createForNearby( String name, int max_members, String grade_range, boolean is_public, int lobby_id ) throws IllegalStateException, NoSuchAlgorithmException {
		this.hasJoined = true;
		GarbevanController garbevan = GarbevanController.getInstance();

		if( garbevan != null ){
			NearbyManager.getInstance().setNearbyLobby(GameManager.getLobbyFromId(lobby_id ) );

			NearbyManager.getInstance().initialize();
			NearbyManager.getInstance().setNearbyRoom(
					new NearbyManager.NearbyRoom()
					.setRoomId("")
					.setRoomName(name)
					.setMaxMembers(max_members)
					);

			NearbyManager.getInstance().addSelf( garbevan.getCurrentUser() );

			setNearbyManagerListeners(garbevan);

			// Stops any room search that find may have started before this device creates its own
			// room.
			NearbyMatchFindRoomManager.getInstance().stopFindRoom();
			startCreateNearbyRoom();
			// Answers {"room_name": name} as soon as creation has been requested.
			request.setAsOkWithObject(name, "room_name");
		} else{
			PNLog.e("garbevan is null");
			request.setAsError("Garbevan is Null");
		}
		request.performCallback();
	}

	private void startCreateNearbyRoom() {
		PNLog.d(LogFilter.ROOM, "Start");
		GarbevanController garbevan = GarbevanController.getInstance();
		if(garbevan !=null){
			NearbyManager.getInstance().createRoom();
		} else {
			PNLog.e("Garbevan is null");
		}
	}
	/**
	 * ルームの人数の下限と上限を返す
	 */
	public void room_member_limit() {
		// Replies with lower_limit and upper_limit, taken from the configured minimum and maximum
		// match sizes.
		JSONObject result = new JSONObject();
		Config config = GarbevanController.getInstance().getConfig();
		try {
			result.put("status", "ok");
			result.put("lower_limit",config.mMinNumberOfMatch);

			result.put("upper_limit",config.mMaxNumberOfMatch);

			request.response  = result.toString();

		} catch (JSONException e) {

			e.printStackTrace();
			request.setAsError(e.getMessage());

		}

	}

	/**
	 * 入室したRoomの情報を取得する
	 */

	public void show() {
		// Reads the room id from the "room" parameter; a state other than Internet or Local
		// produces no callback.
		PNLog.d(LogFilter.ROOM,"Start");
		request.waitForServerResponse();

		String room_id = request.getParams().get("room");

		switch ( MatchController.getState() ) {
		case Internet:
			showForNetwork( room_id);
			break;
		case Local:
			showForNearby( room_id);
			break;
		default:
			break;
		}

	}
	/**
	 * Fetches the room, then its members' image URLs, then registers listeners for that room
	 * before replying {"status":"ok","room":...}.
	 */
	private void showForNetwork( String room_id){
		RoomManager.showRoom(room_id, new RoomManager.RoomListener() {
			@Override
			public void onSuccess(final InternetMatchRoom room) {
				getRoomMemberIconUrl(room,new getRoomMemberIconUrlListener(){
					@Override
					public void onComplete() {
						setupSomeListeners(room);

						try {
							JSONObject result = new JSONObject();
							result.put("status","ok");
							result.put("room" ,  room.jsonRepresentation()	 );
							request.response = result.toString();
							request.performCallback();
						} catch (JSONException e) {
							request.setAsError();
							request.performCallback();
						}
					}
				});
			}
			@Override
			public void onFailure(Throwable error) {
				request.setAsError(error);
				request.performCallback();
			}
		});
	}

	/**
	 * The room_id argument is not consulted; the reply describes the controller's current room.
	 */
	protected void showForNearby( String room_id) {
		PNLog.d(LogFilter.ROOM, "Start");
		JSONObject result = new JSONObject();
		try {
			Room room = GarbevanController.getInstance().getCurrentRoom();
			// Turns the room's jsonRepresentation into a fresh JSONObject by way of its string
			// form. On a JSONException the reply is an object without the room.
			JSONObject roomJson = new JSONObject(room.jsonRepresentation().toString());
			result.put("room", roomJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.response = result.toString();
		request.performCallback();
	}
	/**
	 * ペアリングとルーム更新のリスナを解除する
	 */
	private void initSomeListeners(){
		// Removes the pairing and room update listeners left by a failed join attempt before
		// createQuickMatchRoom registers new ones.
		GarbevanController pnController = GarbevanController.getInstance();

		//リスナーを解除
        UDPController.getInstance().setPairingListener( null);
        pnController.setRoomUpdateListener( null);

	}


	/**
	 * インターネットマッチのルームを設定し、各種リスナを登録する
	 */
	private void setupSomeListeners( InternetMatchRoom room  ){

		// Makes this room the manager's current room and registers the manager with the UDP
		// service under its class name, so UDP traffic reaches it.
		InternetMatchManager.getInstance().setInternetMatchRoom( room );
		UDPConnectionService.getInstance().registerListener(InternetMatchManager.getInstance().getClass().getName(), InternetMatchManager.getInstance() );

		// The game session listener reports match start, failures and timeouts back to this
		// controller.
		InternetMatchManager.getInstance().registerGameSessionListener(getClass().toString(), new RoomControllerGameSessionListener());

		//(RoomUpdateListener)データ更新の通知を取得するためにリスナを登録
		GarbevanController.getInstance().setRoomUpdateListener(this);

	}


	public void current_room() {
		PNLog.d(LogFilter.ROOM, "Start");
		this.request.waitForServerResponse();
		// The current room is read once, before the branch, and both branches serialise that same
		// object.
		Room room = GarbevanController.getInstance().getCurrentRoom();
		if (MatchController.getState() == MatchController.MatchState.Internet) {
			current_roomForNetwork(room);
		} else if (MatchController.getState() == MatchController.MatchState.Local) {
			current_roomForNearby(room);
		}

	}

	/**
	 * Waits for the member image URLs, then replies {"current_room":..., "status":"ok"}.
	 */
	private void current_roomForNetwork(final Room room){
		getRoomMemberIconUrl(room, new getRoomMemberIconUrlListener(){
			@Override
			public void onComplete() {
				JSONObject result = new JSONObject() ;

				try {
					result.put("current_room" , room.jsonRepresentation() );
					result.put("status","ok");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				request.response  = result.toString();
				request.performCallback();

			}

		});
	}

	/**
	 * Builds the room JSON field by field instead of calling jsonRepresentation; memberships is
	 * always an empty object here.
	 */
	protected void current_roomForNearby(final Room room) {
		PNLog.d(LogFilter.ROOM, "Start");
		// NearbyではgetRoomMemberIconUrlを呼ばずに直接結果を返す
		JSONObject result = new JSONObject() ;
		JSONObject current_room = new JSONObject();
		JSONObject membership = new JSONObject();

		try {

			current_room.put("id",room.getRoomId());
			current_room.put("name",room.getRoomName());
			current_room.put("maxVersion", room.getMaxVersion());
			current_room.put("minVersion", room.getMinVersion());
			current_room.put("max_members", room.getMaxMemberCount());
			current_room.put("memberships", membership);
			result.put("current_room" , current_room );
			result.put("status","ok");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.response  = result.toString();
		request.performCallback();
	}

	public void members() {
		PNLog.d(LogFilter.ROOM,"room/members was called from javascript.");
		request.waitForServerResponse();
		// The Internet branch reads the room held by InternetMatchManager, while the Local
		// branch's member list comes from NearbyManager's peers.
		if( MatchController.getState() == MatchController.MatchState.Internet  ){
			membersForNetwork( InternetMatchManager.getInstance().getInternetMatchRoom() );
		}else if( MatchController.getState() == MatchController.MatchState.Local ){
			Room currentRoom = GarbevanController.getInstance().getCurrentRoom();
			membersForNearby( currentRoom );
		}

	}

	/**
	 * After the image URL batch, replies {"memberships":[...],"status":"ok"} using getMemberships.
	 */
	private void membersForNetwork(final InternetMatchRoom currentRoom){
		getRoomMemberIconUrl(currentRoom, new getRoomMemberIconUrlListener(){
			@Override
			public void onComplete() {
				JSONObject result = new JSONObject();
				try {
					result.put("memberships", getMemberships(currentRoom));
					result.put("status","ok");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				onProgressMessageUpdate("room/members has been called");
				request.response  = result.toString();
				request.performCallback();

			}
		});
	}
	/**
	 * Local replies carry only usernames: {"members":["name", ...],"status":"ok"}.
	 */
	protected void membersForNearby(Room currentRoom) {
		// Nearbyではメンバーのユーザー名だけを返す
		JSONArray members = new JSONArray();
		JSONObject result = new JSONObject();
		try {
			for (Peer peer_member : NearbyManager.getInstance().getPeers()) {
				members.put(peer_member.getUser().getUsername());
			}
			result.put("members",members);
			result.put("status","ok");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.response  = result.toString();
		request.performCallback();
	}

	public void join() {
		this.request.waitForServerResponse();
		// Clears the quick-match flag because this is an explicit join; quick_match calls
		// joinInternetMatchRoom directly, so its flag stays set.
		mNowTryingToQuickMatch = false;
		Map<String, String> params   = request.getParams();
		String roomId = params.get("room_id");
		this.onRoomUpdateMethod   = params.get("on_room_update");
		this.onRoomDestoryMethod  = params.get("on_room_destroy");
		this.onMatchStartFailed  = params.get("on_match_start_failed");

		PNLog.d(LogFilter.ROOM, "RoomController::join(). RoomID is " + roomId);

		if( MatchController.getState() == MatchController.MatchState.Internet ){
			joinInternetMatchRoom(roomId);
		}else if( MatchController.getState() == MatchController.MatchState.Local ){
			joinNearby(roomId);
		}
	}
	/**
	 * Locks the buttons and registers for room updates before joining, so membership changes
	 * during pairing reach onUpdateRoomMembers. The outcome arrives in one of the three listener
	 * methods below.
	 */
	private void joinInternetMatchRoom(String roomId) {
		request.waitForServerResponse();

		Global.setButtonsLock(true, BUTTON_LOCK_TAG_JOIN);

		//リスナー登録
		GarbevanController.getInstance().setRoomUpdateListener(this);
		InternetMatchManager.getInstance().joinRoom(roomId, new InternetMatchManager.JoinRoomListener(){
			@Override
			public void onSuccess() {
				// A host already in its own room ignores this; otherwise joinToSpecifyRoom
				// registers the membership with the server.
				if( ! hasJoined ){
					joinToSpecifyRoom(InternetMatchManager.getInstance().getInternetMatchRoom()  );
				}
			}

			@Override
			public void onfetchMembershipsFailed(Throwable error) {
				Global.setButtonsLock(false, BUTTON_LOCK_TAG_JOIN);
				if( error instanceof GarbevanServerException ){
					if( mNowTryingToQuickMatch ){
						createQuickMatchRoom();

					}else{
						request.setAsError();
						request.performCallback();
					}
				}else{
					mNowTryingToQuickMatch = false;
					request.setAsError();
					request.performCallback();
				}
			}

			@Override
			public void onPairingFailed(Throwable error) {
				Global.setButtonsLock(false, "PairingListener. onFailure");
				if( error.getMessage().equals("Pairing failed.") ){
					// 自分がホストの場合に、新しいjoinが舞い込んできた場合はここにくる
					if( hasJoined ){
						PNLog.w("New Member Came to MyRoom. But Pairing failed.");

					}else{
						if( mNowTryingToQuickMatch ){
							PNLog.i(LogFilter.ROOM, "Tried joining room. But pairing failed. So create my Room.");
							GarbevanController.getInstance().deleteInternetMatchAllPairing();
							InternetMatchManager.getInstance().stopAllHeartbeat();
							createQuickMatchRoom();

						}else{
							InternetMatchManager.getInstance().stopAllHeartbeat();
							request.setAsError( error.getMessage() );
							request.performCallback();
						}
					}
				}
			}

		} );
	}

	/**
	 * Nearby rooms are known only by name, so the id is used as the name too, and the device to
	 * connect to is looked up by that name. The result arrives in onJoinSuccess or onJoinFailed,
	 * which release the "joinNearbyRoom" lock.
	 */
	protected void joinNearby(String roomId) {
		GarbevanController garbevan = GarbevanController.getInstance();
		if(garbevan != null){
			Global.setButtonsLock(true,"joinNearbyRoom");
			setNearbyManagerListeners(garbevan);
			NearbyManager.getInstance().setNearbyRoom(
					new NearbyManager.NearbyRoom().setRoomId( roomId )
					.setRoomName( roomId )
					);
			NearbyMatchFindRoomManager.getInstance().stopFindRoom();
			NearbyManager.getInstance().joinRoom(NearbyMatchFindRoomManager.getInstance().getBluetoothDeviceFromRoomName(roomId));
		}else{
			PNLog.w("garbevan is null.");
		}
	}

	/**
	 * Routes Nearby match start, join progress and room updates to this controller.
	 */
	private void setNearbyManagerListeners(GarbevanController garbevan) {
		if(garbevan!=null){
			NearbyManager.getInstance().registerGameSessionListener(getClass().toString(), new RoomControllerGameSessionListener()); //(Start the match)
			NearbyManager.getInstance().setNearbyMatchJoinedRoomActivityListener(this); //(Connect Processing)
			NearbyManager.getInstance().setRoomUpdateListener(this);
		}

			
	}
	
	public void leave() {
		PNLog.d(LogFilter.ROOM, "Start");
		this.request.waitForServerResponse();
		if (MatchController.getState() == MatchController.MatchState.Internet) {

			InternetMatchRoom currentRoom = InternetMatchManager.getInstance().getInternetMatchRoom();
			// Leaving is refused once the room is full, counting pairings with other peers plus
			// this device. Example: max 4 with 3 pairings is full and fails with "full member"; 2
			// pairings allows leaving.
			if (currentRoom.getMaxMemberCount() != currentRoom.valuesPairingTable().size() + 1) {

				leaveNetwork();

			} else {
				PNLog.w("already full member. So can't leave this room.");

				this.request.setAsError("full member");
				this.request.performCallback();
			}

		} else if (MatchController.getState() == MatchController.MatchState.Local) {

			// The Local branch leaves without any fullness check.
			leaveNearby();

		}
		PNLog.d(LogFilter.ROOM, "End");
	}

	/**
	 * Asks the server to remove this membership; heartbeats stop only after the server confirms.
	 */
	private void leaveNetwork() {
		RoomManager.leaveFromRoom(GarbevanController.getInstance().getCurrentRoom().getRoomId(), new RoomManager.MembershipsListener() {

			@Override
			public void onSuccess(List<Membership> memberships) {
				InternetMatchManager.getInstance().stopAllHeartbeat();
				request.setAsOk();
				request.performCallback();

			};

			@Override
			public void onFailure(Throwable error) {
				request.setAsError(error);
				request.performCallback();
			}
		});

		// Runs right after the request is sent, before the server answers, so pairings are dropped
		// whatever the outcome.
		GarbevanController.getInstance().deleteInternetMatchAllPairing();
	}

	protected void leaveNearby() {
		GarbevanController garbevan = GarbevanController.getInstance();
		if (garbevan != null) {
			// Leaves the Nearby session, then clears the stored room before answering OK.
			NearbyManager.getInstance().leaveRoom();
			NearbyManager.getInstance().setNearbyRoom(null);
			request.setAsOk();
			request.performCallback();
		} else {
			PNLog.w("garbevan is NULL.");
			request.setAsError("Garbevan is NULL.");
			request.performCallback();
		}
	}


	/**
	 * クイックマッチをする
	 */
	public void quick_match() {

		this.request.waitForServerResponse();

		// Only the first room the server returns is tried.
		int findRoomLimit = 1;

		Map<String, String> param  = request.getParams();
		String lobby_id_str = param.get("lobby_id");
		int lobby_id = 0;
		if( lobby_id_str != null && !lobby_id_str.equals("null") )lobby_id = Integer.parseInt(lobby_id_str );
		this.onRoomUpdateMethod = param.get("on_room_update");
		this.onMatchStartFailed  = param.get("on_match_start_failed");

		GarbevanController pnController = GarbevanController.getInstance();

		pnController.setCurrentLobbyFromId( lobby_id );
		// Set before the search so that every failure path below can fall back to creating a room.
		mNowTryingToQuickMatch = true;

		RoomManager.findRooms(0, findRoomLimit, lobby_id , new RoomManager.RoomsListener() {

			@Override
			public void onSuccess(final List<InternetMatchRoom> rooms) {
				// With no open room in the lobby, this player creates one and waits there.
				if (rooms == null || rooms.size() == 0){
					createQuickMatchRoom();
					return;
				}

				updateMessage(R.string.PN_MATCH_WAITING_FOR_OTHER_PLAYERS);
				InternetMatchRoom room;

				room = rooms.get(0);
				// Registers listeners for the found room before joining, so its updates reach this
				// controller during pairing.
				setupSomeListeners(room);
				joinInternetMatchRoom(room.getRoomId());
			}

			@Override
			public void onFailure(Throwable error) {
				request.setAsError(error);
				request.performCallback();

			}
		});

	}

	/**
	 * Clears old listeners and then creates a public room named after the display name, sized to
	 * the configured minimum match size, with grade "all" and the quick-match flag set.
	 */
	private void createQuickMatchRoom() {

		initSomeListeners();

		GarbevanController pnController = GarbevanController.getInstance();

		updateMessage(R.string.PN_MATCH_Creating_a_room);

		String displayname = pnController.getCurrentUser().getDisplayname();

		String name = createRoomName(displayname);
		boolean is_public = true; //クイックマッチの場合ONにするのが普通です。
		int max_members    = pnController.getConfig().mMinNumberOfMatch;

		createForNetwork(name, max_members, "all", is_public,true);


	}
	/**
	 * Arms a one-shot start of the match after the configured number of seconds; a limit of 0 or
	 * less turns it off. Example: 30 gives a delay of 30000 ms.
	 */
	private void setupAutoStartingMechanismForQuickMatch( final String roomId  ){

		int timeLimit = GarbevanController.getInstance().getConfig().mQuickMatchTimeLimit;

		if (timeLimit <= 0) return;

		// Here generates new Handler instance when this method invoked 2 times or more.
		mHandler = new Handler( Looper.myLooper() );
		mHandler.postDelayed(
				new Runnable() {
					@Override
					public void run() {
						if( mNowTryingToQuickMatch == false ) return; //成功したのかもしれない

						// Each check ends the timer quietly: a different current room, not being
						// the owner, or a room that is already locked.
						Room currentRoom = GarbevanController.getInstance().getCurrentRoom();
						if(! currentRoom.getRoomId().equals(roomId) ) return ; //すでに違う部屋に入っている
						if( currentRoom.isOwner() == false   ) return;
						if( currentRoom.isLocked() == true   ) return;
						// Only the outcome is logged, and the script is not notified either way.
						MatchManager.start( roomId ,  new MatchManager.MatchListener() {
							@Override
							public void onSuccess(Match match) {
								PNLog.d(LogFilter.GAME_SESSION,"Match is started successfully.");
							}
							@Override
							public void onFailure(Throwable error) {
								PNLog.w("Failed to start match: "+error );

							}
						} );
					}
				} ,
				timeLimit * 1000
		);

	}
	/**
	 * クイックマッチ中のプログレスメッセージ
	 */
	public void quickMatchProgressMessage() {
		PNLog.w("quickMatchProgressMessage");
		// message_id indexes this list of seven resources, from 0 to 6; for example 5 gives the
		// "creating a room" text. An index out of range throws, and so does a missing id.
		List<Integer> messages = new ArrayList<Integer>();
		messages.add(R.string.PN_MATCH_FINDING_ROOMS);
		messages.add(R.string.PN_ERROR_failed_remove_room);
		messages.add(R.string.PN_UDP_FAIL_p2p_speed_is_late);
		messages.add(R.string.PN_INTERNET_MATCH_ERROR_UHP_error);
		messages.add(R.string.PN_ERROR_failed_remove_room);
		messages.add(R.string.PN_MATCH_Creating_a_room);
		messages.add(R.string.PN_UI_Rematch_Waiting_for_other_players);

		int messageIndex = Integer.parseInt(request.getParams().get("message_id"));

		GarbevanController pnController = GarbevanController.getInstance();
		String message = pnController.getAppContext().getString( messages.get(messageIndex) );
		// Replies {"message": text}, with the localized text placed into the JSON by string
		// formatting.
		request.response = String.format("{\"message\":\"%s\"}",message);
		request.performCallback();

	}

	/**
	 * 画面のメッセージを更新する
	 */
	private void updateMessage( int resId ){
		// Builds a script statement that passes a JSON string literal through evalJSON to
		// roomController.updateMessage; the backslashes produce escaped quotes inside that
		// literal.
		String localMessage = GarbevanController.getInstance().getAppContext().getString( resId );
		String message = String.format(
				"roomController.updateMessage(\"{\\\"message\\\":\\\"%s\\\"}\".evalJSON())",
				localMessage
				);
		request.performCallbackWithJSString(message);
	}

	/**
	 * 表示名からROOM名を作る。表示名が30文字を超える場合は丸め込む
	 */
	private String createRoomName( String root ){
		// A null display name becomes the time as HHmmss plus " room"; for example 14:05:09 gives
		// "140509 room".
		if(root == null){
			SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
			String tmpName = sdf.format(new Date());
			return   tmpName +" room";

		}else{

			String result = root;
			// Display names longer than 30 characters are cut to 30 and marked with "...", then
			// "'s room" is appended.
			if (root.length() > 30){
				result = root.substring(0, 30) + "...";
			}

			return String.format("%s's room", result);
		}

	}
	/**
	 * 取り出すRoom名が40文字を超える場合は丸め込む
	 */
	private String extractRoomName( String root ){
		String result = root;
		// Names of 40 characters or fewer pass unchanged. A longer name that contains "<display
		// name>'s room" is rebuilt with the display name cut to 30, and any other long name
		// becomes its first 37 characters plus "..." (40 in total).
		if (root.length() > 40){
			GarbevanController pnController = GarbevanController.getInstance();
			String userName = pnController.getCurrentUser().getDisplayname();
			String roomTmpName = userName + "'s room";
			if ( root.contains( roomTmpName )  ) {
				String newUserName = userName;
				if (userName.length() > 30) {
					newUserName = userName.substring(0, 30);
				}
				result = newUserName +"..."+"'s room";

			} else {
				result = root.substring(0, 37) + "...";
			}
		}
		return result;
	}

	// 状態更新は出力しない
	private void onProgressMessageUpdate(String message) {}

	/**
	 * Sends "message. roomname" to the page's onProgressMessageUpdate; JSONObject.quote quotes and
	 * escapes the text so it forms a valid script string literal.
	 */
	private void onProgressMessageUpdateForInternetMatch(String message, Room room) {
		DashboardView dashboard = request.dashboard;
		String apiMessage = message + ". " + room.getRoomName();
		dashboard.loadUrl("javascript:onProgressMessageUpdate(" + JSONObject.quote(apiMessage) + ")");
	}

	protected void onProgressMessageUpdateForLocalMatch(String message, Room room) {}

	/**
	 * 指定したルームのマッチングに参加する
	 * @param room
	 */
	private void joinToSpecifyRoom(Room room){
		// setPerformed(false) lets this already-answered request be answered again with the join
		// result.
		PNLog.i(LogFilter.ROOM, "start joinRoom");
		this.request.setPerformed(false);//再利用のため
		if( this.hasJoined == false ){
			RoomManager.joinToRoom(room.getRoomId(), new RoomManager.MembershipsListener() {
				@Override
				public void onSuccess(List<Membership> memberships) {
					hasJoined = true;
					// Adds the server's membership list to the manager's room before the room name
					// is reported back.
					InternetMatchManager.getInstance().getInternetMatchRoom().addMembershipFromList(memberships);
					request.setAsOkWithObject(GarbevanController.getInstance().getCurrentRoom().getRoomName(), "room_name");
					request.performCallback();
					Global.setButtonsLock(false, "joinRoom");
					// A quick-match joiner also arms the auto-start timer for the room it joined.
					if(mNowTryingToQuickMatch){
						setupAutoStartingMechanismForQuickMatch(GarbevanController.getInstance().getCurrentRoom().getRoomId());
						onProgressMessageUpdate("Has been called room/join");
					}
				}
				@Override
				public void onFailure(Throwable error) {
					PNLog.w("Failed to join room: "+error );
					// Drops all pairings and heartbeats of the failed attempt; a quick match then
					// creates its own room instead of reporting the error.
					GarbevanController.getInstance().deleteInternetMatchAllPairing();
					InternetMatchManager.getInstance().stopAllHeartbeat();
					Global.setButtonsLock(false, "joinRoom");
					if( mNowTryingToQuickMatch ){
						createQuickMatchRoom();
					}else{
						request.setAsError();
						request.performCallback();
					}
				}

			} );
		}

	}

	/**
	 * Completion signal from getRoomMemberIconUrl once the image URL batch has finished.
	 */
	private interface getRoomMemberIconUrlListener{
		void onComplete();
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////
	// java コールに対するコールバック
	//////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onMatchWillSoonBegin(){
		// Both branches call the page's fixed onMatchStart() function.
		if( MatchController.getState() == MatchController.MatchState.Internet  ){
			onMatchStartForInternetMatch();
		}else if( MatchController.getState() == MatchController.MatchState.Local ){
			onMatchStartedNearby();
		}

	}
	private void onMatchStartForInternetMatch(){

		request.dashboard.loadUrl("javascript:onMatchStart()");

	}
	protected void onMatchStartedNearby(){
		PNLog.i(LogFilter.ROOM,"onMatchStartedNearby is called.");
		if(request.dashboard != null){
			request.dashboard.loadUrl("javascript:onMatchStart()");
		}else{
			PNLog.e("Request dashboard is null.");
		}
	}
	private void onMatchStartFailed(){

		// The stored name comes from create, join or quick_match.
		if( onMatchStartFailed != null ){

			if( MatchController.getState() == MatchController.MatchState.Internet  ){
				onMatchStartFailedForInternetMatch( onMatchStartFailed );
			}else if( MatchController.getState() == MatchController.MatchState.Local ){
				onMatchStartFailedForLocalMatch( onMatchStartFailed );

			}else{
				PNLog.w("onMatchStartFailed call failed. Match state is "+ MatchController.getState().name() );
			}

		}else{
			PNLog.w("onMatchStartFailed call failed. method name is null");
		}
	}
	/**
	 * Stops all heartbeats, then calls the script function with {"error":"error"}.
	 */
	protected void onMatchStartFailedForInternetMatch(String method){
		DashboardView dashboard = request.dashboard;
		InternetMatchManager.getInstance().stopAllHeartbeat();
		JSONObject result = new JSONObject();
		try {
			result.put("error","error");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dashboard.loadUrl("javascript:"+method+"("+result.toString()+")");
	}
	/**
	 * The local variant calls the function with no arguments and clears the stored Nearby room,
	 * but only when a dashboard exists.
	 */
	protected void onMatchStartFailedForLocalMatch( String method){
		PNLog.w("onMatchStartFailedForLocalMatch is called. "+method);

		if(request.dashboard != null){
			request.dashboard.loadUrl("javascript:"+method+"()");
			NearbyManager.getInstance().setNearbyRoom(null);
		}else{
			PNLog.e("Reqeust dashboard is null.");
		}
	}

	@Override
	public void onGameStart() {
		PNLog.i(LogFilter.ROOM, "Start");
		// Closes the dashboard so that the game takes over the screen.
		request.requestController.dismissDashboard();

	}

	/**
	 *  マッチングが失敗したため一階層戻る
	 */
	@Override
	public void onPairingProcessingTimeout() {
		PNLog.i(LogFilter.ROOM,"Failed Pairing.");
		// Pairing, synchronisation and match-start timeouts all end up in this same failure path.
		onMatchStartFailed();
	}

	/**
	 * 同期準備で失敗したため一階層戻る
	 */
	@Override
	public void onSynchronousProcessingTimeout() {
		PNLog.i(LogFilter.ROOM,"Failed Synchronous.");
		onMatchStartFailed();
	}


	/**
	 * マッチングが始まらなかったため一階層戻る
	 */
	@Override
	public void onMatchStartTimeout() {
		PNLog.i(LogFilter.ROOM, "Start");
		onMatchStartFailed();
	}


	/**
	 * onRoomUpdate. ルームのメンバーが更新されたときに呼び出される
	 */
	@Override
	public void onUpdateRoomMembers() {

		// Forwards member lists to the stored update function as
		// {"status":"ok","memberships":[...]}.
		OnRoomsUpdateListener listener = new OnRoomsUpdateListener() {
			@Override
			public void onFinish(JSONArray memberships) {
				if( onRoomUpdateMethod != null ){
					try {
						JSONObject result = new JSONObject();
						result.put("status" , "ok");
						result.put("memberships", memberships);
						PNLog.d( LogFilter.ROOM , "Call onRoomUpdate("+result.toString()+")");
						request.dashboard.loadUrl("javascript:"+RoomController.this.onRoomUpdateMethod+"("+result.toString()+")");
					} catch (JSONException e) {
						PNLog.e(e);
					}

				}else{
					PNLog.e("onRoomUpdateMethod is null.");
				}
			}
		};

		if( MatchController.getState() == MatchController.MatchState.Internet  ){
			// The Internet list arrives asynchronously after the image URL fetch, while the Local
			// list is delivered at once.
			fetchInternetMatchRoomMembers(listener);
		}else if( MatchController.getState() == MatchController.MatchState.Local ){
			fetchLocalMatchRoomMembers(listener);
			// A full Nearby room starts the match from here.
			if(GarbevanController.getInstance() != null && NearbyManager.getInstance().getNearbyRoom() != null ){
				if( NearbyManager.getInstance().getNearbyRoom().isFullMember() ){
					onMatchStartedNearby();
				}
			}

		}

		// Example: a maximum of 4 with 4 members shows "match will start soon". This runs right
		// away, possibly before the Internet member list has been delivered.
		if( GarbevanController.getInstance().getCurrentRoom().getRoomMembers().size() == GarbevanController.getInstance().getCurrentRoom().getMaxMemberCount() ){
			updateMessage( R.string.PN_MATCH_Match_will_start_soon );
		}

	}
	private interface OnRoomsUpdateListener{
		void onFinish(JSONArray memberships);
	}
	private void fetchInternetMatchRoomMembers(final OnRoomsUpdateListener listener){
		final InternetMatchRoom currentRoom = InternetMatchManager.getInstance().getInternetMatchRoom();
		getRoomMemberIconUrl(currentRoom, new getRoomMemberIconUrlListener(){
			@Override
			public void onComplete() {
				// Members are read again after the URL fetch so the array reflects the room at
				// that moment.
				listener.onFinish(getMemberships(currentRoom));

			}
		});

	}

	private void fetchLocalMatchRoomMembers(final OnRoomsUpdateListener listener){
		JSONArray memberships = new JSONArray();
		for (Peer member : NearbyManager.getInstance().getPeers() ) {
			// Local updates carry plain usernames rather than the membership objects used by
			// Internet updates.
			memberships.put(member.getUser().getUsername());
		}
		listener.onFinish(memberships);
	}
	/**
	 * onHostLeave
	 */
	@Override
	public void onHostLeave() {
		PNLog.d(LogFilter.ROOM,"call javascript:onRoomDestroy()");
		DashboardView dashboard = request.dashboard;
		// Nothing is sent to the page when the dashboard is missing or not on screen.
		if( dashboard == null || dashboard.isShown() == false ){
			PNLog.w( dashboard == null ? "Dashboard is null." : "Dashboard isn't shown.");
			return;
		}
		dashboard.loadUrl("javascript:onRoomDestroy()");

	}
	@Override
	public void onJoinSuccess() {
		PNLog.i(LogFilter.ROOM,"onJoinSuccess");
		GarbevanController garbevan = GarbevanController.getInstance();
		if(garbevan != null){
			// Replies {"room_name": ...} for the current room and releases the lock taken in
			// joinNearby.
			request.setAsOkWithObject( garbevan.getCurrentRoom().getRoomName() ,"room_name" );
			request.performCallback();
			Global.setButtonsLock(false, "joinNearbyRoom");
		}else{
			request.setAsError();
			request.performCallback();
		}
	}
	@Override
	public void onJoinFailed() {
		PNLog.i(LogFilter.ROOM,"onJoinFailed");
		GarbevanController garbevan = GarbevanController.getInstance();
		// Reports "connection timeout"; when the controller is missing, no reply is sent and the
		// lock is left as it is.
		if(garbevan != null){
			request.setAsError("connection timeout");
			request.performCallback();
			Global.setButtonsLock(false,"joinNearbyRoom");

		}
	}
	@Override
	public void onPairingFailed(final String errorMessage) {
		// Only logged; a failed Nearby pairing does not answer the request.
		PNLog.i(LogFilter.ROOM,"onPairingFailed");

	}

	/**
	 * 見つかったNearbyのルーム名の一覧を受け取り、JavaScript側へ渡す
	 * @param roomnames
	 */
	@Override
	public void onUpdateFindRooms(List<String> roomnames) {
		// 受け取ったら内部に変数生成し html/js に伝播。
		PNLog.i(LogFilter.ROOM,"onUpdateFindRooms. : " +  roomnames.size());
		for(String roomname : roomnames ){
			PNLog.i(LogFilter.ROOM,"Room:" +roomname );
		}
		// Each update replaces the whole list rather than merging it with earlier results.
		mLocalRooms = roomnames;
		JSONObject result = new JSONObject();
		JSONArray array = new JSONArray();
		Room room;

		for(String roomname : mLocalRooms){
			try {
				// Each name becomes a Nearby room whose id and name are both that name, matching
				// how joinNearby later uses the id as the name.
				room = new NearbyManager.NearbyRoom();
				room.setRoomId(roomname);
				room.setRoomName(roomname);
				JSONObject json = new JSONObject(room.jsonRepresentation().toString());
				array.put( json );
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			result.put("rooms",array);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		request.response = result.toString();
		// Delivers {"rooms":[...]} to the function stored by find, through the request kept by
		// startFindNearbyRooms.
		request.performCallbackWithMethod(onRoomUpdateMethod);
	}
}
