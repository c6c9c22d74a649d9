/*
 * Holds one element of a server "events" array. The topic is read as a string, and from the nested
 * "data" object it reads the max RTT, the maxed-out flag, and an optional membership and match.
 * Fields that are absent or JSON null keep their defaults: -1, false, null and null.
 */
package com.garbevan.api.networklmpl.tcp.event;

import com.garbevan.Match;
import com.garbevan.Membership;

import org.json.JSONException;
import org.json.JSONObject;

public class TCPEvent{

	public String topic;
	public int maxRTT = -1;
	public boolean hasMaxedOut = false;
	public Membership membership = null;
	public Match match = null;

	public TCPEvent(JSONObject _data) throws JSONException{

		topic = _data.optString("topic");
		// "data" is required. Without it getJSONObject throws, and the parser's catch then skips
		// the rest of that message.
		JSONObject _innerData = _data.getJSONObject("data");

		if(isValidData(_innerData, "max_rtt")){
			maxRTT = _innerData.optInt("max_rtt");
		}

		if(isValidData(_innerData, "maxed_out")){
			hasMaxedOut = _innerData.optBoolean("maxed_out");
		}

		if(isValidData(_innerData, "membership")){
			membership = new Membership(_innerData.getJSONObject("membership"));
		}

		if(isValidData(_innerData, "match")){
			match = new Match(_innerData.getJSONObject("match"));
		}
	}

	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("Topic : "+topic+". ");
		sb.append("MaxRtt : "+maxRTT+". ");
		sb.append("MaxedOut : "+hasMaxedOut);
		return sb.toString();
	}


	/**
	 * True only when the key exists and its value is not JSON null.
	 */
	private boolean isValidData(JSONObject _data, String _key){
		if(!_data.isNull(_key)){
			if(_data.has(_key)){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

}
