/*
 * Holds one error as a URI, an integer type and three strings (code, subcode, message). It can be
 * built from a server JSON body, from any Throwable, or from a request URL plus the exception that
 * request failed with. The int constants supply the type values, grouped by the subsystem in their
 * names, and a few preset instances cover common client-side cases. The three lookup methods map
 * the code string, and for registration also the subcode, to Android string resource ids for
 * display. All fields are final, so an instance never changes after construction.
 */
package com.garbevan;

import com.garbevan.api.networklmpl.http.HttpFailureException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

public class GarbevanError {
	/**
	 * Every type constant below has a distinct value, so a type compared with == matches exactly
	 * one of them.
	 */
	public static final int SESSION_ERROR_INVALID_UDID = 0x00003001;
	public static final int ROOM_ERROR_JOIN = 0x00002001;
	
	public static final int GAMESESSION_ERROR_FAILD_HOLEPUNCHING = 0x00020001;
	public static final int GAMESESSION_ERROR_FAILD_P2P_CONNECTION = 0x00020002;
	
	public static final int ROOM_ERROR_FAILD_INVITATION = 0x00010001;
	public static final int ROOM_ERROR_FAILD_CREATE = 0x00010002;
	public static final int ROOM_ERROR_FAILD_JOIN = 0x00010003;
	public static final int ROOM_ERROR_FAILD_ALREADY_DELETED = 0x00010004;
	public static final int ROOM_ERROR_FAILD_ALREADY_STARTED = 0x00010005;
    public static final int ROOM_ERROR_FAILD_SYNC = 0x00010007;
    public static final int ROOM_ERROR_FAILED_MEMBER_CHANGE= 0x00010008;
    public static final int ROOM_ERROR_FAILED_NO_COINS = 0x00010009;

    public static final int API_ERROR_GUEST = 0x100;
    public static final int API_ERROR_OFFLINE = 0x101;
    public static final int API_ERROR_INVALIDPARAM = 0x102;

    // Stun
    public static final int STUN_PUNCHING_FAILD = 0x00002051;
    public static final int STUN_PUNCHING_TIMEOUT = 0x00002052;
    public static final int STUN_NATCHECK_FAILD = 0x00002053;
    public static final int STUN_NATCHECK_TIMEOUT = 0x00002054;
    public static final int STUN_PUNCHING_RTT_OVER_RANGE = 0x00002055;
	
	// HTTP
	public static final int HTTP_ERROR_FAILD = 0x00001001;
	public static final int HTTP_ERROR_TIMEOUT = 0x00001002;
	public static final int HTTP_ERROR_INVALID = 0x00001003;
	public static final int HTTP_ERROR_DISCONNECTED = 0x00001004;
	
	// TCP Socket
	public static final int TCP_ERROR_FAILD = 0x00001010;
	public static final int TCP_ERROR_TIMEOUT = 0x00001011;
	public static final int TCP_ERROR_DISCONNECTED = 0x00001012;
	public static final int TCP_ERROR_ACCEPT = 0x00001013;
	public static final int TCP_ERROR_REFUSED = 0x00001014;
	public static final int TCP_ERROR_ALREADY_CLOSED = 0x00001015;
	
	// UDP Socket
	public static final int UDP_ERROR_FAILD = 0x00001031;
	public static final int UDP_ERROR_ALREADY_CLOSED = 0x00001032;
	public static final int UDP_ERROR_UNKNOWN = 0x00001033;
	public static final int UDP_ERROR_ALREADY_OPENED = 0x00001034;
	
	// Peer
	public static final int PEER_ERROR_REFUSED = 0x00001021;
	public static final int PEER_ERROR_TIMEOUT = 0x00001022;
	public static final int PEER_ERROR_DISCONNECTED = 0x00001023;
	
	/**
	 * Shared presets are created once at class load, and each passes a null uri. The -1 type used
	 * by several of them is the same type the Throwable constructor sets.
	 */
	public static final GarbevanError notLoggedInError = new GarbevanError(null, -1, "not_signed_in", "not_signed_in", "not_signed_in");
	/**
	 * Carries the same type and strings as notLoggedInError, so both resolve through the
	 * not_signed_in branch of getErrorTitle and getErrorMessage.
	 */
	public static final GarbevanError sessionLostError = new GarbevanError(null, -1, "not_signed_in", "not_signed_in", "not_signed_in");
	public static final GarbevanError guestUserError = new GarbevanError(null, API_ERROR_GUEST, "guest_user_error", "guest_user_error", "Current account is guest account.");
	public static final GarbevanError offlineError = new GarbevanError(null, API_ERROR_OFFLINE, "offline_error", "offline_error", "not connecting available network.");
	public static final GarbevanError invalidParamError = new GarbevanError(null, API_ERROR_INVALIDPARAM, "invalid_param", "invalid_param", "invalid_param");
	public static final GarbevanError exceptionError = new GarbevanError(null, -1, "unknown", "unknown", "unknown");
	

    /**
     * Returns the shared preset instead of a new object, so repeated calls give the same
     * reference.
     */
    public static GarbevanError getNotLoggedInError() {
		return GarbevanError.notLoggedInError;
	}

    public static GarbevanError getSessionLostError() {
		return GarbevanError.sessionLostError;
	}

	/**
	 * Null when no URI string was given, when it was empty, or when it failed to parse.
	 */
	public final URI uri;
	/**
	 * Set by the caller in the first two constructors; the others set -1, 0 or one of the
	 * HTTP_ERROR_ constants.
	 */
	public final int type;
	/**
	 * Drives all three resource lookups below; it may be null when built from JSON without a code
	 * key or from a Throwable with no message.
	 */
	public final String code;
	public final String subcode;
	public final String message;
	
	/**
	 * json must be non-null. Each of code, subcode and detail becomes null when its key is absent,
	 * and detail lands in message. Example: {"code":"not_found"} gives code not_found, with
	 * subcode and message null.
	 */
	public GarbevanError(URI uri, int type, JSONObject json) {
		this(uri, type, json.optString("code", null), json.optString("subcode", null), json.optString("detail", null));
	}
	public GarbevanError(URI uri, int type, String code, String subcode, String message) {
		this.uri = uri;
		this.type = type;
		this.code = code;
		this.subcode = subcode;
		this.message = message;
	}
	/**
	 * Always sets type -1 and a null uri. For anything other than GarbevanServerException, the
	 * throwable's message fills code, subcode and message alike, and it may be null.
	 */
	public GarbevanError(Throwable e) {
		this.uri = null;
		this.type = -1;
		// A server exception already carries the parsed fields, so they are copied directly
		// instead of using its message, which is the whole JSON text.
		if (e instanceof GarbevanServerException) {
			GarbevanServerException serverException = (GarbevanServerException) e;
			this.code = serverException.getCode();
			this.subcode = serverException.getSubCode();
			this.message = serverException.getDetail();
		} else {
			// Example: an IllegalStateException with message boom yields code, subcode and message
			// all equal to boom.
			this.code = e.getMessage();
			this.subcode = e.getMessage();
			this.message = e.getMessage();
		}
	}

    /**
     * The URL string is parsed first, and then the exception's class selects type, code and
     * subcode. A null or empty uri just leaves uri null, while an unparsable one takes precedence
     * over e entirely.
     */
    public GarbevanError(String uri, Exception e) {
		URI tmpUri = null;
		if (uri != null && !uri.equals("")) {
			try {
				tmpUri = new URI(uri);
			} catch (URISyntaxException e1) {
				// Each final field must be assigned exactly once on every path, so this branch
				// sets all five and returns before the assignments below; without the return the
				// class would not compile.
				this.uri = null;
				this.type = HTTP_ERROR_INVALID;
				this.code = "invalid_format";
				this.subcode = "invalid_url";
				this.message = "Invalid url:" + uri;
				return;
			}
		}
		this.uri = tmpUri;
		
		if (e instanceof HttpFailureException) {
			HttpFailureException httpException = (HttpFailureException)e;
			Throwable cause = httpException.getCause();
			// A failure with no cause is reported through its status. Example: status 404 gives
			// code invalid_parameter and message Server response:404.
			if (cause == null) {
				this.type = HTTP_ERROR_FAILD;
				this.code = "invalid_parameter";
				this.subcode = "response_not_success";
				this.message = "Server response:" + httpException.status;
			} else if (cause instanceof IOException) {
				this.type = HTTP_ERROR_DISCONNECTED;
				this.code = "connection_disconnected";
				this.subcode = "";
				this.message = "Connection disconnected:" + cause.getLocalizedMessage();
			} else {
				this.type = HTTP_ERROR_FAILD;
				this.code = "unknown";
				this.subcode = "";
				this.message = cause.getLocalizedMessage();
			}
		} else if (e instanceof GarbevanException) {
			GarbevanError pError = ((GarbevanException)e).error;
			this.type = pError.type;
			this.code = pError.code;
			this.subcode = pError.subcode;
			this.message = pError.message;
		} else {
			// Any other exception gets type 0, unlike the -1 set by the Throwable constructor.
			this.type = 0;
			this.code = "unknown";
			this.subcode = "";
			this.message = e.getLocalizedMessage();
		}
	}
	@Override
	public String toString() {
		// A null uri or null field prints as null through %s.
		return String.format("[GarbevanError] type=%d code=%s subcode=%s message=%s (%s)", type, code, subcode, message, uri);
	}

    /**
     * Matching is exact and case-sensitive. A code outside this list leaves title at -1, which is
     * not a usable resource id.
     */
    public int getErrorTitle()
    {
        int title = -1;
        if( code.equals("invalid_domain") )
            title = R.string.PN_UI_SERVERERROR_invalid_domain_title;
        else if( code.equals("invalid_http_method") )
            title = R.string.PN_UI_SERVERERROR_invalid_http_method_title;
        else if( code.equals("invalid_api_method") )
            title = R.string.PN_UI_SERVERERROR_invalid_api_method_title;
        else if( code.equals("invalid_format") )
            title = R.string.PN_UI_SERVERERROR_invalid_format_title;
        else if( code.equals("invalid_encoding") )
            title = R.string.PN_UI_SERVERERROR_invalid_encoding_title;
        else if( code.equals("invalid_session") )
            title = R.string.PN_UI_SERVERERROR_invalid_session_title;
        else if( code.equals("invalid_user_credentials") )
            title = R.string.PN_UI_SERVERERROR_invalid_user_credentials_title;
        else if( code.equals("not_signed_in") )
            title = R.string.PN_UI_SERVERERROR_not_signed_in_title;
        else if( code.equals("already_signed_in") )
            title = R.string.PN_UI_SERVERERROR_already_signed_in_title;
        else if( code.equals("invalid_user") )
            title = R.string.PN_UI_SERVERERROR_invalid_user_title;
        else if( code.equals("already_exists") )
            title = R.string.PN_UI_SERVERERROR_already_exists_title;
        else if( code.equals("not_confirmed") )
            title = R.string.PN_UI_SERVERERROR_not_confirmed_title;
        else if( code.equals("not_linked") )
            title = R.string.PN_UI_SERVERERROR_not_linked_title;
        else if( code.equals("not_allowed") )
            title = R.string.PN_UI_SERVERERROR_not_allowed_title;
        else if( code.equals("not_found") )
            title = R.string.PN_UI_SERVERERROR_not_found_title;
        else if( code.equals("not_member") )
            title = R.string.PN_UI_SERVERERROR_not_member_title;
        else if( code.equals("text_too_long") )
            title = R.string.PN_UI_SERVERERROR_text_too_long_title;
        else if( code.equals("text_empty") )
            title = R.string.PN_UI_SERVERERROR_text_empty_title;
        else if( code.equals("missing_parameter") )
            title = R.string.PN_UI_SERVERERROR_missing_parameter_title;
        else if( code.equals("invalid_parameter") )
            title = R.string.PN_UI_SERVERERROR_invalid_parameter_title;

        return title;
    }

    /**
     * Uses the same code list as getErrorTitle but returns message resources, and -1 for unlisted
     * codes.
     */
    public int getErrorMessage()
    {
        // A null code returns the invalid_format title resource rather than -1.
        if( code == null )  // To avoid null exception
            return R.string.PN_UI_SERVERERROR_invalid_format_title;

    	if (code.equals("invalid_domain"))
    		return R.string.PN_UI_SERVERERROR_invalid_domain_message;
    	else if (code.equals("invalid_http_method"))
    		return R.string.PN_UI_SERVERERROR_invalid_http_method_message;
    	else if (code.equals("invalid_api_method"))
    		return R.string.PN_UI_SERVERERROR_invalid_api_method_message;
    	else if (code.equals("invalid_format"))
    		return R.string.PN_UI_SERVERERROR_invalid_format_message;
    	else if (code.equals("invalid_encoding"))
    		return R.string.PN_UI_SERVERERROR_invalid_encoding_message;
    	else if (code.equals("invalid_session"))
    		return R.string.PN_UI_SERVERERROR_invalid_session_message;
    	else if (code.equals("invalid_user_credentials"))
    		return R.string.PN_UI_SERVERERROR_invalid_user_credentials_message;
    	else if (code.equals("not_signed_in"))
    		return R.string.PN_UI_SERVERERROR_not_signed_in_message;
    	else if (code.equals("already_signed_in"))
    		return R.string.PN_UI_SERVERERROR_already_signed_in_message;
    	else if (code.equals("invalid_user"))
    		return R.string.PN_UI_SERVERERROR_invalid_user_message;
    	else if (code.equals("already_exists"))
    		return R.string.PN_UI_SERVERERROR_already_exists_message;
    	else if (code.equals("not_confirmed"))
    		return R.string.PN_UI_SERVERERROR_not_confirmed_message;
    	else if (code.equals("not_linked"))
    		return R.string.PN_UI_SERVERERROR_not_linked_message;
    	else if (code.equals("not_allowed"))
    		return R.string.PN_UI_SERVERERROR_not_allowed_message;
    	else if (code.equals("not_found"))
    		return R.string.PN_UI_SERVERERROR_not_found_message;
    	else if (code.equals("not_member"))
    		return R.string.PN_UI_SERVERERROR_not_member_message;
    	else if (code.equals("text_too_long"))
    		return R.string.PN_UI_SERVERERROR_text_too_long_message;
    	else if (code.equals("text_empty"))
    		return R.string.PN_UI_SERVERERROR_text_empty_message;
    	else if (code.equals("missing_parameter"))
    		return R.string.PN_UI_SERVERERROR_missing_parameter_message;
    	else if (code.equals("invalid_parameter"))
    		return R.string.PN_UI_SERVERERROR_invalid_parameter_message;
    	
    	return -1;
    }
    
    /**
     * Unlike the other two lookups, this one never returns -1; unmatched codes give
     * PN_Unknown_error, and it also matches invalid_credentials. The subcode-specific
     * invalid_parameter cases must come before the plain invalid_parameter branch. Subcode is
     * compared from the literal side, so a null subcode is allowed. Example: invalid_parameter
     * with a null subcode skips the three subcode tests and returns the illegal-characters
     * message.
     */
    public int getErrorMessageForRegistration(){
    	
        if( code.equals("already_exists"))
            return R.string.PN_UI_SERVERERROR_already_exists_message;
        else if( code.equals("invalid_parameter") && "too_long".equals(subcode))
            return R.string.PN_UI_Validation_check_handle_maxLength;
        else if( code.equals("invalid_parameter") && "illegal_chars".equals(subcode))
	        return R.string.PN_UI_Validation_check_illegal_characters;
        else if( code.equals("invalid_parameter") && "illegal_email".equals(subcode))
	        return R.string.PN_UI_Validation_check_secure_email;
        else if( code.equals("missing_parameter"))
            return R.string.PN_UI_Validation_check_Empty;
        else if( code.equals("invalid_credentials"))
            return R.string.PN_UI_Switch_account_invalid_credentials;
        else if( code.equals("invalid_parameter"))
            return R.string.PN_UI_Validation_check_illegal_characters;
        else
            return R.string.PN_Unknown_error;
    }
    
}
