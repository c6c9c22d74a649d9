/*
 * Turns a server's JSON error body into an unchecked exception. The whole JSON text becomes the
 * message, while code, subcode and detail are read out separately, each null when its key is
 * absent.
 */
package com.garbevan;

import org.json.JSONObject;

/** Exception carrying an error returned by the Garbevan server.
 *
 */
public class GarbevanServerException extends GarbevanNewException {

	private static final long serialVersionUID = 1L;
	private String code;
	private String subCode;
	private String detail;

	public String getCode() {
		return code;
	}

	public String getSubCode() {
		return subCode;
	}

	public String getDetail() {
		return detail;
	}

	public GarbevanServerException(JSONObject jsonObject) {
		super(jsonObject.toString());
		code = jsonObject.optString("code", null);
		subCode = jsonObject.optString("subcode", null);
		detail = jsonObject.optString("detail", null);
	}

}
