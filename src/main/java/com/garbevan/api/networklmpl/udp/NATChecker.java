/*
 * Determines the NAT type through an exchange with a UDP server. startNatCheck sends stun.start
 * with the local IPv4 address, port and session once onAvailable has supplied a connection;
 * otherwise it retries every second on the main looper for as long as the session is unchanged.
 * Server replies are JSON whose do field selects the step: stun.ack records the external address
 * from you and publishes a self peer, stun.symmetric answers with that address, and stun.done
 * stores the verdict in the static natType and unregisters the listener. Peer packets are ignored
 * and errors are only logged.
 */
package com.garbevan.api.networklmpl.udp;

import android.os.Handler;
import android.os.Looper;

import com.garbevan.InternetMatchPeer;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class NATChecker implements UDPConnectionServiceListener
{
	private static final String PUNCH_MESSAGE_STUN_START	 	= "stun.start";
	private static final String PUNCH_MESSAGE_STUN_ACK 			= "stun.ack";
	private static final String PUNCH_MESSAGE_STUN_SYMMETRIC 	= "stun.symmetric";
	private static final String PUNCH_MESSAGE_STUN_DONE     	= "stun.done";
	private static final String PUNCH_MESSAGE_TAG_DO = "do";
	private static final String PUNCH_MESSAGE_TAG_YOU = "you";
	private static final String PUNCH_MESSAGE_TAG_VERDICT = "verdict";
	private enum NatType {
	    UNCHECKED,
	    UNKNOWN,									  // 判定結果が得られない時に使う
	    NO_NAT,
	    FULL_CONE,
	    RESTRICTED_CONE,
	    PORT_RESTRICTED_CONE,
	    SYMMETRIC
	}
	/**
	 * Shared result: UNCHECKED until a stun.done reply arrives, after which it holds the server's
	 * verdict text as sent.
	 */
	public static String natType = NatType.UNCHECKED.name();
    private UDPConnection udpService;
    /**
     * External address taken from the first valid stun.ack; null until then.
     */
    private InetAddress mNatHost;
    private int mNatPort;

    Handler handler;
    /**
     * NATチェックを開始する。開始メッセージを送信できればtrue、
     * UDP接続がまだ無ければ1秒後に再試行を予約してfalseを返す。
     */
    public boolean startNatCheck( final String session)
    {
        boolean result = false;
        if ( udpService != null ) {
            String host = udpService.getLocalIPv4();
            int port = udpService.getLocalPort();
            // Message format: stun.start <local IPv4>:<port> <session>.
            String punchStartMessage = String.format("%s %s:%d %s", PUNCH_MESSAGE_STUN_START, host, port, session );
            udpService.sendMessageToServer( punchStartMessage );
            result = true;
        } else {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            // Each call made without a connection schedules another retry, so the check repeats
            // every second until onAvailable has run.
            handler.postDelayed(new Runnable() {
                public void run() {
                    String currentSession = GarbevanController.getSessionID();
                    // Null-safe comparison: the retry runs only if the controller's session still
                    // equals the one passed in, including when both are null.
                    if (currentSession == null ? session == null : currentSession.equals(session)) {
                        startNatCheck(session);
                    } else {
                        PNLog.e("Failed to restart NAT check because session is old.");
                    }
                }
            }, 1000);
        }
        return result;
    }

    @Override
    public void onAvailable( UDPConnection connection )
    {
        PNLog.i( LogFilter.NAT, "onAvailable" );
        udpService = connection;
    }

    @Override
    public void onReceiveFromServer( UDPPacket packet, UDPConnection connection )
    {
        try {
            // Each server datagram is one UTF-8 JSON object; malformed text ends in the
            // JSONException handler.
            JSONObject json = new JSONObject( new String( packet.data, 0, packet.length, "UTF-8" ) );
            if ( json != null && JSONUtil.isStatusOK(json) )
            {
                // A missing do field becomes the empty string, which matches no step.
                String command = json.optString( PUNCH_MESSAGE_TAG_DO, "" );
                if (command.equals(PUNCH_MESSAGE_STUN_ACK)) {
                    // グローバルIPと、ポートを取得
                	if ( mNatHost == null ) {
	                	// The you field is split at colons: part 0 is resolved as the host and
	                	// part 1 parsed as the port. A missing field gives one part and restarts
	                	// the check with the core's session ID.
	                	String hostAndPort[] = json.optString(PUNCH_MESSAGE_TAG_YOU, "").split(":");
	                	if ( hostAndPort.length > 1 ) {
		                	mNatHost = InetAddress.getByName(hostAndPort[0]);
		                	mNatPort = Integer.parseInt(hostAndPort[1]);
		                    InternetMatchPeer selfPeer = new InternetMatchPeer().setUser(GarbevanController.getInstance().getCurrentUser());
		                    selfPeer.setAddress(mNatHost);
		                    selfPeer.setUdpPort(mNatPort);
		                    UDPController.setSelfPeer( selfPeer );
		                    PNLog.i( LogFilter.NAT, "stun.ack(host:"+selfPeer.getAddress()+", port:"+selfPeer.getUdpPort()+")" );
	                	} else {
	                        PNLog.w( "Host and Port is invalid." );
	                        startNatCheck(GarbevanCore.getInstance().getSessionID());
	                	}
                	}
                    // Every stun.ack is echoed back through the service singleton.
                    UDPConnectionService.getInstance().sendMessageToServer(PUNCH_MESSAGE_STUN_ACK);
                }
                else if (command.equals(PUNCH_MESSAGE_STUN_SYMMETRIC)) {
                    // Replies with the address learned from the ack; before a valid ack there is none
                    // to reply with.
                    if ( mNatHost != null ) {
                        // Format: stun.symmetric <external host>:<port>.
                        udpService.sendMessageToServer(String.format("%s %s:%d", PUNCH_MESSAGE_STUN_SYMMETRIC, mNatHost.getHostAddress(), mNatPort));
                    }
                }
                else if (command.equals(PUNCH_MESSAGE_STUN_DONE)) {
                    // A missing verdict becomes UNKNOWN.
                    natType = json.optString(PUNCH_MESSAGE_TAG_VERDICT, NatType.UNKNOWN.name());
                    PNLog.i( LogFilter.NAT, "NAT Type : "+natType);
                    // NATのチェックが終わったのでリスナーから外す
                    UDPConnectionService.getInstance().unregisterListener(NATChecker.class.getName());
                }
            }
        } catch( JSONException e ) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
        	// Raised when the host part of you cannot be resolved.
        	PNLog.e(e.getMessage());
            PNLog.e(e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onReceiveFromPeer( UDPPacket packet, UDPConnection connection )
    {
        // 何もしない
    }

    @Override
    public void onError( Exception e )
    {
        PNLog.e( "onError("+e+")" );
    }

}
