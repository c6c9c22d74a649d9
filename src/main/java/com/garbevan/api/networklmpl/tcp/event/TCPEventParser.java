/*
 * Decodes one JSON line from the back channel and turns room and session events into updates on
 * the current InternetMatchRoom and the current user. It then reports each change to a single
 * TCPEventParserListener. The topic's path picks the handler: room join, leave, match start or
 * match finish, or session delete. When a join reports the room maxed out, one delayed task starts
 * the match if this device owns the room, and another reports a timeout unless a match_start
 * packet clears mIsMatchStartTimeout first.
 */
package com.garbevan.api.networklmpl.tcp.event;

import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.garbevan.InternetMatchPeer;
import com.garbevan.InternetMatchRoom;
import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.User;
import com.garbevan.api.match.internet.InternetMatchManager;
import com.garbevan.api.networklmpl.udp.Pairing;
import com.garbevan.api.networklmpl.udp.UDPController;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TCPEventParser
{
	private static final String TOPIC_ROOM = "room";
	private static final String TOPIC_ROOM_JOIN = "join";
	private static final String TOPIC_ROOM_MATCH_START = "match_start";
	private static final String TOPIC_ROOM_LEAVE = "leave";
	private static final String TOPIC_ROOM_REMOVE = "remove";
	private static final String TOPIC_ROOM_SAY = "say";
	private static final String TOPIC_ROOM_MATCH_FINISH = "match_finish";
	/**
	 * Wait in ms before the room owner reports match start success after the room fills.
	 */
	private static final int MATCH_START_DELAY = 1 * 1000; // 1 seconds
	/**
	 * Time in ms a full room may wait for the match_start packet before
	 * onMatchStartFailed("timeout").
	 */
	private static final int MATCH_START_TIMEOUT = 15 * 1000; // 15 seconds

	private static final String TOPIC_SESSION = "session";
	/**
	 * Topics need more than this many "/" parts. "/room/abc/join" splits into "", "room", "abc"
	 * and "join", which is 4 parts.
	 */
	private static final int SEPARATED_EVENTS_MIN_LENGTH = 3;

	private static final String TOPIC_SESSION_DELETE = "delete";

	/**
	 * Set true when the timeout countdown starts and false when a match_start packet arrives. The
	 * delayed timeout task reads it to decide whether to fail.
	 */
	private boolean mIsMatchStartTimeout = true;

	private TCPEventParserListener tcpEventParserListener;

	public TCPEventParser(TCPEventParserListener listener)
	{
		tcpEventParserListener = listener;
	}

	public void parseTCPEvent(String _message)
	{
		PNLog.i(LogFilter.TCP, "Receive TCP message = " + _message);

		try
		{
			JSONObject _jsonResponse = new JSONObject(_message);

			// Messages whose status JSONUtil does not accept are dropped without any callback.
			if (!JSONUtil.isStatusOK(_jsonResponse))
				return;

			if (!_jsonResponse.isNull("events") && _jsonResponse.has("events"))
			{
				JSONArray _data = _jsonResponse.getJSONArray("events");
				// One try block wraps the whole loop, so a JSONException in one event also skips
				// the events after it.
				for (int i = 0; i < _data.length(); i++)
				{
					// Read TCPEvent
					TCPEvent _event = new TCPEvent(_data.getJSONObject(i));

					// Get topic.
					String[] _topics = _event.topic.split("/");
					// A topic such as "/room/abc" splits into only 3 parts and is logged and
					// skipped.
					if (_topics.length <= SEPARATED_EVENTS_MIN_LENGTH)
					{
						PNLog.e("Invalid topic. " + _message);
						continue;
					}
					// Index 0 is the empty string before the leading "/".
					String _controller = _topics[1];
					String _value = _topics[2];
					String _action = _topics[3];

					PNLog.i(LogFilter.TCP, "Parser : controller:" + _controller + ". value:" + _value + ". action:" + _action);
					if (_controller.equals(TOPIC_ROOM))
					{
						if (_action.equals(TOPIC_ROOM_JOIN))
						{
							onReceivedRoomJoinPacket(_message, _jsonResponse, _event, _value);
						}
						else if (_action.equals(TOPIC_ROOM_LEAVE))
						{
							onReceivedRoomLeavePacket(_event);
						}
						else if (_action.equals(TOPIC_ROOM_MATCH_START))
						{
							onReceivedMatchStartPacket(_message, _jsonResponse, _event);
						}
						else if (_action.equals(TOPIC_ROOM_MATCH_FINISH))
						{
							// Grade data is read from this event.
							onReceivedMatchFinish(_data, i);
						}
						else if (_action.equals(TOPIC_ROOM_REMOVE))
						{
							// nothing to do here, same message comes on room_leave. ignoring in app
						}
						else if (_action.equals(TOPIC_ROOM_SAY))
						{
							// nothing to do for this message
						}
					}
					else if (_controller.equals(TOPIC_SESSION))
					{
						if (_action.equals(TOPIC_SESSION_DELETE))
						{
							// For session topics the middle segment is passed on as the session
							// id.
							tcpEventParserListener.onSessionDelete(_value);
						}
					}
				}
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the joined member to a peer in one of three ways. A peer from the pairing table
	 * gets the event's user. The self peer is used when the user ids match. Otherwise a new
	 * unpaired peer is built. The peer is then stored in the room, every room peer is marked
	 * connecting, and a full room starts the match-start timers. This relies on the join event
	 * carrying a membership.
	 */
	private void onReceivedRoomJoinPacket(String _message, JSONObject _jsonResponse, TCPEvent _event, String _value)
	{
		InternetMatchRoom _currentRoom = InternetMatchManager.getInstance().getInternetMatchRoom();
		InternetMatchPeer _result = null;
		String _joinedSessionId = _event.membership.getId();

		if (LogFilter.PAIRING.IsEnabled())
		{
			StringBuffer _sb = new StringBuffer();
			_sb.append("Joined user session id : " + _joinedSessionId + ". ");
			_sb.append("CurrentRoom pairing table : " + _currentRoom.valuesPairingTable());
			PNLog.d(LogFilter.PAIRING, _sb.toString());
		}
		// ***** pair peers when join message from server ******* //
		if (_currentRoom.containsKeyInPairingTable(_joinedSessionId))
		{
			// found match of locally joined packet
			_result = _currentRoom.getFromPairingTable(_joinedSessionId).peer;
			// update membership.user with full user information (from local
			// peer user)
			_result.setUser(_event.membership.getUser());
		}
		else
		{
			/*
			 * Not in the pairing table: the joined user is either ourselves
			 * or a user we are not paired with.
			 */
			Peer _selfPeer = UDPController.getSelfPeer();
			// -1 stands for "no self peer"; the null check below means it never matches a joined
			// id.
			int _selfUserId = _selfPeer == null ? -1 : _selfPeer.getUser().getUserId();
			int _joinedUserId = _event.membership.getUser().getUserId();
			PNLog.d(LogFilter.PAIRING, "SelfPeer UserID:" + _selfUserId + ". Joined UserID:" + _joinedUserId);
			if (_selfPeer != null && (_selfUserId == _joinedUserId))
			{
				_result = UDPController.getSelfPeer();
			}
			else
			{
				PNLog.e("Not Paired with " + _event.membership.getUser().getUsername());
				_result = new InternetMatchPeer();
				// set user object, only outer information, without private
				_result.setUser(_event.membership.getUser());
			}
		}

		// The peer's own address is passed back in with the membership, and every joined peer is
		// marked as not owner.
		_result.setMembership(_event.membership, _result.getAddress());
		_result.setIsOwner(false);
		// store
		_currentRoom.addPeers(_result.getAddress(), _result.getUdpPort(), _result);

		// Marks every peer in the room as connecting, not only the one that just joined.
		for (Peer _join : _currentRoom.getPeers().values())
		{
			_join.setIsConnecting(true);
		}

		if (_event.hasMaxedOut)
		{
			if (_currentRoom.isOwner())
			{
				// Call MatchStart request after a short delay
				matchStartRequestDelayed(_value, MATCH_START_DELAY);
			}

			// MatchStart timeout process
			startMatchStartTimeOutCounter(MATCH_START_TIMEOUT);
		}


		// Listeners get the single joined peer first, then a general refresh signal.
		tcpEventParserListener.onJoinedUser(_result);

		tcpEventParserListener.onUpdateJoinedUsers();
	}

	private void matchStartRequestDelayed(final String _value, long _delay)
	{
		// The Handler is bound to the calling thread's Looper, so the delayed success callback
		// runs on that thread.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				tcpEventParserListener.onMatchStartSuccess(_value);
			}
		}, _delay);
	}

	private void startMatchStartTimeOutCounter(long _delay)
	{
		// Each maxed-out join resets the flag to true and schedules another countdown, so a new
		// join can re-arm a timeout that match_start had cleared.
		mIsMatchStartTimeout = true;
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Fails only if no match_start packet has cleared the flag within the delay, e.g.
				// 15000 ms after the room filled.
				if (mIsMatchStartTimeout)
				{
					tcpEventParserListener.onMatchStartFailed("timeout");
				}
				else
				{
					PNLog.w("TCPEventListener is NULL.");
				}
			}
		}, _delay);
	}

	/**
	 * Only peers found in the pairing table are handled. For them the pairing is removed, their
	 * ping is stopped, their membership is deleted and listeners are told. A leaving member who
	 * was never paired produces no callbacks.
	 */
	private void onReceivedRoomLeavePacket(TCPEvent _event)
	{
		InternetMatchRoom _currentRoom =InternetMatchManager.getInstance().getInternetMatchRoom();

		Pairing _pairing = _currentRoom.getFromPairingTable(
				_event.membership.getId());
		InternetMatchPeer _result = _pairing == null ? null : _pairing.peer;
		if (_result == null)
		{
			PNLog.i(LogFilter.TCP, "Notice:Peer is null.");
		}
		else
		{
			if (_event.membership.getId() != null)
			{
				_currentRoom.removeFromPairingTable(_event.membership.getId());

				GarbevanController.getInstance().stopInternetMatchPing(_result);

			}
			_currentRoom.deleteMembership(_result);

			tcpEventParserListener.onLeaveUser(_result);

			tcpEventParserListener.onUpdateJoinedUsers();

		}

	}

	private void onReceivedMatchStartPacket(String _message, JSONObject _jsonResponse, TCPEvent _event)
	/*
	 * Do checking only here for matchStart message, return to hidden layer
	 * (Discoverer or WiFiManager) whether there is to pure peer update or need
	 * to change (in case of someone disconnected) and inform to UI
	 */
	{
		// Cleared first so that a pending timeout countdown reports nothing when it fires.
		mIsMatchStartTimeout = false;
		InternetMatchRoom _currentRoom = InternetMatchManager.getInstance().getInternetMatchRoom();

		// lock to make sure what we see here will not be changed until this
		// check is done
		synchronized (_currentRoom)
		{
			List<User> arrUser = new ArrayList<User>();
			// Copies the match's users into a list that peerVerifier uses to correct the room's
			// peers.
			for (User usr : _event.match.getUsers())
			{
				arrUser.add(usr);
			}
			// check for corrections required
			_currentRoom.peerVerifier(arrUser);
		}

		PNLog.i(LogFilter.TCP, new StringBuffer().append("\"Peers\":{").append(String.valueOf(_currentRoom.getPeers())).append("}").toString());

		// number the room members in order
		int _index = 0;
		// Numbers members from 0 in the order getRoomMembers() returns them; three members get 0,
		// 1 and 2.
		for (Peer p : _currentRoom.getRoomMembers())
		{
			p.setJoinedNumber(_index++);
		}

		tcpEventParserListener.onReceivedMatchStartPacket();
	}

	/**
	 * Reads the raw event again to find the entry whose username equals the current user's. With
	 * grades enabled it stores the new grade total, id and name, takes one coin, and reports the
	 * point change. Otherwise it reports (false, 0, 0).
	 */
	private void onReceivedMatchFinish(JSONArray _data, int _index)
	{
		User _currentUser = GarbevanController.getInstance().getCurrentUser();

		try
		{
			JSONObject _event = _data.getJSONObject(_index);
			JSONObject _eventData = _event.optJSONObject("data");
			JSONObject _match = _eventData.optJSONObject("match");
			JSONArray _matchUsers = _match.getJSONArray("users");

			for (int i = 0; i < _matchUsers.length(); i++)
			{
				JSONObject _user = _matchUsers.getJSONObject(i);

				// Users without a username map to "", which is compared with the current user's
				// name.
				String _username = _user.optString("username", "");

				if (_username.equals(_currentUser.getUsername()))
				{
					JSONObject _enrollment = _user.optJSONObject("enrollment");

					if (_currentUser.isGradeEnabled())
					{

						// ===== parse grade status ===== //
						JSONObject root = _enrollment.optJSONObject("grade_status");

						int nowGradePoint = _currentUser.getGradeTotal();
						// A missing grade_point reads as 0.
						int newGradePoint = root.optInt("grade_point", 0);
						// Example: a stored total of 120 and a new grade_point of 135 give
						// changePoint 15.
						int changePoint = newGradePoint - nowGradePoint;

						_currentUser.setGradeTotal(newGradePoint);
						// The coin count drops by one only on the grade-enabled path.
						_currentUser.setCoins(_currentUser.getCoins() - 1);

						JSONObject grade = root.optJSONObject("grade");
						int gradeId = grade.optInt("id");
						String gradeName = grade.optString("name");

						_currentUser.setGradeId(gradeId);
						_currentUser.setGradeName(gradeName);

						PNLog.i(LogFilter.TCP, "mTCPEventListener = " + tcpEventParserListener);

						tcpEventParserListener.onMatchFinish(true, changePoint, newGradePoint);
					}
					else
					{
						// non-grade data
						tcpEventParserListener.onMatchFinish(false, 0, 0);
					}

				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void showMessageByToast(String _msg)
	{
		Toast _toast = Toast.makeText(GarbevanController.getInstance().getCurrentActivity(), _msg, Toast.LENGTH_LONG);
		_toast.setGravity(Gravity.LEFT | Gravity.BOTTOM, 0, 0);
		_toast.show();
		Log.d("showMessageByToast", _msg);
	}

	// Callback to TCPBackChannel
	public interface TCPEventParserListener
	{
		public void onJoinedUser(final InternetMatchPeer peer);

		public void onLeaveUser(final InternetMatchPeer peer);

		public void onUpdateJoinedUsers();

		public void onMatchStartSuccess(final String value);

		public void onMatchStartFailed(final String error);

		public void onReceivedMatchStartPacket();

		public void onMatchFinish(final boolean isShowNotification, final int changePoint, final int newPoint);

		public void onSessionDelete(final String sessionId);
	}

}
