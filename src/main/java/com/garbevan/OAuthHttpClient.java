/*
 * Signs GET and POST requests with OAuth 1.0 HMAC-SHA1. requestWithOAuthParameters gathers the
 * protocol fields, an optional oauth_token and the caller's parameters. It then has
 * getAuthorizationHeader sign them through generateSignature and getQueryString, sets the
 * Authorization header, and sends every parameter, signature included, as request parameters. The
 * consumer key and secret are fixed per instance; the token pair changes only through
 * setAccessToken and is used by every later request. Encoding or crypto errors go to the handler's
 * onFailure with a null body, and no request is sent.
 */
package com.garbevan;

import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OAuthHttpClient extends AsyncHttpClient {

	private String consumerKey;
	private String consumerSecret;
	private String accessToken;
	/**
	 * Stays null until setAccessToken is called; while null, the signing key ends with a bare "&".
	 */
	private String tokenSecret;

	public OAuthHttpClient(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}
	
	/**
	 * The token is sent as oauth_token and the secret becomes the second half of the signing key,
	 * affecting only requests made afterwards.
	 */
	public void setAccessToken(String accessToken, String tokenSecret) {
		this.accessToken = accessToken;
		this.tokenSecret = tokenSecret;
	}

	public void postWithOAuthParameters(String url, List<NameValuePair> params, AsyncHttpResponseHandler responseHandler) {
		requestWithOAuthParameters(true, url, params, responseHandler);
	}
	
	public void getWithOAuthParameters(String url, List<NameValuePair> params, AsyncHttpResponseHandler responseHandler) {
		requestWithOAuthParameters(false, url, params, responseHandler);
	}
	
	private void requestWithOAuthParameters(boolean isPostRequest, String url, List<NameValuePair> params, AsyncHttpResponseHandler responseHandler) {
		try {
			// OAuth parameters
			List<NameValuePair> extendedParams = getOAuthParameters();

			// Add access token if present
			if (accessToken != null) {
				extendedParams.add(new BasicNameValuePair("oauth_token", accessToken));
			}

			// Extend parameters with application-defined ones.
			extendedParams.addAll(params);
			
			// Authorization header value
			String header = getAuthorizationHeader(isPostRequest ? "POST" : "GET", url, extendedParams);
			// The header is built from extendedParams, and building it appends oauth_signature to
			// that same list. It must be set before post or get is called.
			addHeader("Authorization", header);
			
			// HTTP request parameters
			RequestParams requestParams = new RequestParams();
			// This loop also sends oauth_signature, because getAuthorizationHeader has already
			// added it to extendedParams.
			for (NameValuePair param : extendedParams) {
				requestParams.put(param.getName(), param.getValue());
			}
			
			// Execute request
			if (isPostRequest) {
				post(url, requestParams, responseHandler);
			} else {
				get(url, requestParams, responseHandler);
			}
		}
		catch (UnsupportedEncodingException e) {
			responseHandler.onFailure(e, null);
		}
		catch (InvalidKeyException e) {
			responseHandler.onFailure(e, null);
		}
		catch (NoSuchAlgorithmException e) {
			responseHandler.onFailure(e, null);
		}
	}
	
	/**
	 * Mutates params by adding oauth_signature, then renders every pair, including caller
	 * parameters, as name="value" joined by ", ". For example, two pairs give OAuth a="1",
	 * oauth_signature="xyz". Names and values are form-encoded with URLEncoder.
	 */
	private String getAuthorizationHeader(String httpMethod, String url, List<NameValuePair> params) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
		
		// Calculate signature
		String signature = generateSignature(httpMethod, url, params);

		// Add signature to the parameters
		params.add(new BasicNameValuePair("oauth_signature", signature));
		
		// Generate header
		StringBuilder header = new StringBuilder();
		header.append("OAuth ");
		int i;
		// The last pair is written after the loop so the header has no trailing ", "; the list
		// always holds at least the five protocol fields plus the signature.
		for (i = 0; i < params.size() - 1; i++) {
			header.append(URLEncoder.encode(params.get(i).getName(), "UTF-8")).append("=\"").append(URLEncoder.encode(params.get(i).getValue(), "UTF-8")).append("\", ");
		}
		header.append(URLEncoder.encode(params.get(i).getName(), "UTF-8")).append("=\"").append(URLEncoder.encode(params.get(i).getValue(), "UTF-8")).append('"');
		
		return header.toString();
	}

	/**
	 * Returns a fresh mutable list so callers can append to it. The timestamp is in whole seconds,
	 * for example 1234567 ms gives "1234", and each call gets a new random nonce.
	 */
	private List<NameValuePair> getOAuthParameters() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oauth_version", "1.0"));
		params.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
		params.add(new BasicNameValuePair("oauth_consumer_key", consumerKey));
		params.add(new BasicNameValuePair("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000)));
		params.add(new BasicNameValuePair("oauth_nonce", UUID.randomUUID().toString()));
		return params;
	}

	/**
	 * Sorts a copy by name with String.compareTo, a stable sort that keeps the original order for
	 * equal names, joins the pairs as name=value&…, and percent-encodes the whole string once
	 * more. For example, b=2 and a="x y" give "a=x%20y&b=2", which becomes "a%3Dx%2520y%26b%3D2".
	 */
	private String getQueryString(List<NameValuePair> params) throws UnsupportedEncodingException {
		
		// Sort parameters by name
		List<NameValuePair> sortedParams = new ArrayList<NameValuePair>(params);
		Collections.sort(sortedParams, new Comparator<NameValuePair>() {
			@Override
			public int compare(NameValuePair lhs, NameValuePair rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});
		StringBuilder queryString = new StringBuilder();
		int i;
		for (i = 0; i < sortedParams.size() - 1; i++) {
			queryString.append(percentEncode(sortedParams.get(i).getName())).append('=').append(percentEncode(sortedParams.get(i).getValue())).append('&');
		}
		queryString.append(percentEncode(sortedParams.get(i).getName())).append('=').append(percentEncode(sortedParams.get(i).getValue()));
		return percentEncode(queryString.toString());
	}

	/** RFC 3986 percent-encoding of a name or value, as OAuth 1.0 (RFC 5849 3.6) asks. */
	private static String percentEncode(String s) throws UnsupportedEncodingException {
		// URLEncoder gives "a+b*%7E" for "a b*~"; the three replacements turn that into
		// "a%20b%2A~".
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/**
	 * The key is consumerSecret&encodedTokenSecret, and the base string is
	 * METHOD&encodedURL&encodedParams. The params here do not yet contain oauth_signature, because
	 * the caller adds it only after this returns.
	 */
	private String generateSignature(String httpMethod, String baseUrl, List<NameValuePair> params) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {

		// Signing key
		SecretKeySpec secretKeySpec = new SecretKeySpec((consumerSecret + '&' + (tokenSecret != null ? URLEncoder.encode(tokenSecret, "UTF-8") : "")).getBytes("UTF-8"), "HmacSHA1");

		// Base string
		byte[] baseString = (httpMethod + '&' + URLEncoder.encode(baseUrl, "UTF-8") + '&' + getQueryString(params)).getBytes("UTF-8");
		
		// Calculate signature
		Mac sha1 = Mac.getInstance("HmacSHA1");
		sha1.init(secretKeySpec);
		sha1.update(baseString);
		// NO_WRAP keeps the Base64 signature on one line so it fits inside a single header value.
		return Base64.encodeToString(sha1.doFinal(), Base64.NO_WRAP);
	}
}
