/*
 * Wraps an Apache HttpClient that has a thread-safe connection manager for GET requests.
 * getRequestWithUrl builds a query-string URI, sets a User-Agent while the controller exists, and
 * decodes the body with entityToString. It turns a non-200 status, or any other exception, into
 * HttpFailureException. downloadFromUrlToFile streams a 200 body to a file. entityToString decodes
 * in chunks using pooled buffers and returns them before rethrowing a read failure.
 */
package com.garbevan.api.networklmpl.http;

import android.net.Uri;

import com.garbevan.InternalSettings;
import com.garbevan.GarbevanController;
import com.garbevan.api.util.ByteArrayPool;
import com.garbevan.api.util.StringUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.message.HeaderGroup;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HTTPService {
	private HttpClient httpClient;

	/**
	 * Registers http on port 80 and https on port 443. The thread-safe connection manager lets one
	 * client instance serve requests from several threads.
	 */
	public HTTPService() {
		SchemeRegistry schreg = new SchemeRegistry();
		schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schreg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSocketBufferSize(params, 1024);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpClientParams.setCookiePolicy(params, CookiePolicy.RFC_2965);

		ThreadSafeClientConnManager threadSafeConnectionManager = new ThreadSafeClientConnManager(
				params, schreg);
		httpClient = new DefaultHttpClient(threadSafeConnectionManager,
				params);
	}

	/**
	 * A null url becomes an empty base string.
	 */
	public URI createURI(String url, List<BasicNameValuePair> pairs) {
		StringBuffer uri = new StringBuffer(url == null ? "" : url);
		if ((pairs != null) && (!pairs.isEmpty())) {
			// Example: pairs (a, "1 2") and (b, "x") append "?a=1%202&b=x&". The trailing '&' is
			// then deleted.
			uri.append('?');
			for (NameValuePair pair : pairs) {
				uri.append(Uri.encode(pair.getName())).append("=")
						.append(Uri.encode(pair.getValue())).append('&');
			}
			uri.deleteCharAt(uri.length() - 1);
		}

		// Returns null when the assembled string is not a valid URI.
		URI uriInstance = null;
		try {
			uriInstance = new URI(uri.toString());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return uriInstance;
	}

	public boolean isResponseOK(HttpResponse response) {
		boolean result = false;
		// Only status 200 counts as OK, so any other 2xx code is also treated as a failure.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			result = true;
		}

		return result;
	}

	public String getRequestWithUrl(String urlStr,
			List<BasicNameValuePair> params) throws HttpFailureException {
		return getRequestWithUrl(urlStr, params, null);
	}

	public String getRequestWithUrl(String urlStr,
			List<BasicNameValuePair> params, HeaderGroup mustHeaders)
			throws HttpFailureException {

		URI url = createURI(urlStr, params);
		String result = null;

		HttpGet get = new HttpGet(url);
		if (mustHeaders != null) {
			// Replaces any headers the request already had with the given group.
			get.setHeaders(mustHeaders.getAllHeaders());
		}

		try {
			PNLog.i(LogFilter.HTTP_REQUEST, get.getURI().toString());
			if ( GarbevanController.getInstance() != null ) {
				// The agent is set on the shared client's parameters, so it stays in effect for
				// later requests, including downloadFromUrlToFile.
				httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, this.getUserAgent());
			}
			HttpResponse response = httpClient.execute(get);
			HttpEntity httpEntity = response.getEntity();
			if (httpEntity != null) {
				// A decoding failure leaves result null, but the status check below still runs. A
				// connection lost while reading fails the request.
				try {
					result = this.entityToString(httpEntity);
				} catch (IOException e) {
					throw e;
				} catch (Throwable t) {
					t.printStackTrace();
				}
				PNLog.i(LogFilter.HTTP_RESPONSE, result);
			}
			if (!isResponseOK(response)) {
				// The failure carries the status code and the decoded body, which may be null.
				throw new HttpFailureException(response.getStatusLine()
						.getStatusCode(), result);
			}
		} catch (HttpFailureException e) {
			// Status failures are logged and rethrown unchanged, so they keep their code rather
			// than being wrapped below.
			PNLog.w(urlStr + " is failed.");
			throw e;
		} catch (Exception e) {
			// Any other exception, such as a network error, is wrapped.
			throw new HttpFailureException(e);
		}
		return result;
	}

	/**
	 * Space-separated fields: "garbevan-android", "13", package name, game version, game key and OS
	 * version.
	 */
	private String getUserAgent() {
		ArrayList<String> userAgent = new ArrayList<String>();
		userAgent.add(InternalSettings.PLATFORM_NAME);
		userAgent.add(InternalSettings.RELEASE_NUMBER);

		userAgent.add(InternalSettings.packageName);
		userAgent.add(GarbevanController.getInstance().getConfig().mGameVersion);
		userAgent.add(GarbevanController.getInstance().getConfig().getGameKey());
		userAgent.add(GarbevanController.getInstance().getConfig().getOSVersion());

		// Joins the fields with single spaces.
		return StringUtil.join(userAgent, " ");
	}

	/**
	 * Writes the body to resourcePath, creating parent directories, and returns the response's
	 * Content-Type value, or null without one.
	 */
	public String downloadFromUrlToFile(String urlStr, String resourcePath)
			throws HttpFailureException {

		String type = null;
		HttpGet get = null;
		try {
			// A malformed URL throws URISyntaxException here, which the generic handler wraps.
			URI url = new URI(urlStr);
			get = new HttpGet(url);
			PNLog.i(LogFilter.HTTP_REQUEST, get.getURI().toString());

			HttpResponse response = httpClient.execute(get);
			PNLog.i(LogFilter.HTTP_RESPONSE, response.getStatusLine()
					.getReasonPhrase());
			if (!isResponseOK(response)) {
				HttpEntity httpEntity = response.getEntity();
				String result = null;
				if ( httpEntity != null ) {
					// Reading the error body also consumes it before the failure is thrown.
					result = this.entityToString(httpEntity);
				}
				throw new HttpFailureException(response.getStatusLine()
						.getStatusCode(), result);
			}

			HttpEntity httpEntity = response.getEntity();
			File path = new File(resourcePath);
			path.getParentFile().mkdirs();
			// If the file already exists, the FileOutputStream below truncates it anyway.
			path.createNewFile();
			FileOutputStream outputStream = new FileOutputStream(path);
			try {
				httpEntity.writeTo(outputStream);
			} finally {
				outputStream.close();
			}
			type = httpEntity.getContentType() != null ? httpEntity.getContentType().getValue() : null;
		} catch (HttpFailureException e) {
			e.printStackTrace();
			// Caught before the generic handler, so status failures are neither wrapped nor
			// aborted.
			throw e;
		} catch (Exception e) {
			PNLog.e("exception:" + e.getMessage());
			// Releases the pooled connection of a body left unread.
			if (get != null)
				get.abort();
			throw new HttpFailureException(e);
		}
		return type;
	}

	/**
	 * Decodes the body in chunks using the charset from Content-Type, falling back to ISO-8859-1,
	 * with buffers borrowed from ByteArrayPool. A failed read throws once the buffers are returned.
	 */
	private String entityToString(HttpEntity entity) throws IOException {
		IOException failure = null;
		StringBuilder sb = new StringBuilder();
		// The c array is viewed as a CharBuffer, which holds two bytes per char, so it can take
		// half as many chars as the array has bytes.
		byte[] b = ByteArrayPool.getByteArray();
		byte[] c = ByteArrayPool.getByteArray();
		ByteBuffer bb = ByteArrayPool.getByteBuffer(b);
		CharBuffer cb = ByteArrayPool.getByteBuffer(c).asCharBuffer();
		int pos = 0;
		InputStream in = null;
		try {
			int rem;
			String strCharset = EntityUtils.getContentCharSet(entity);
			if (strCharset == null)
				strCharset = HTTP.ISO_8859_1;
			Charset charset = Charset.forName(strCharset);
			CharsetDecoder dec = charset.newDecoder();
			in = entity.getContent();
			dec.reset();
			// Each read fills b starting after any bytes carried over. Example: with 2 undecoded
			// bytes left from a split multibyte character, pos is 2 and the read fills from index
			// 2 up to the buffer's end.
			while ((rem = in.read(b, pos, bb.remaining())) != -1) {
				bb.position(0).limit(pos + rem);
				cb.clear();
				// Passing false for endOfInput lets an incomplete trailing sequence stay in bb
				// instead of being treated as malformed.
				dec.decode(bb, cb, false);
				cb.flip();
				if (cb.remaining() > 0) {
					sb.append(cb);
					cb.clear();
				}
				// Keep undecoded bytes at the head of the buffer for the next read.
				if (bb.remaining() > 0)
					bb.compact();
				else
					bb.clear();
				pos = bb.position();
			}
			// After the stream ends, the leftover bytes are decoded as final input, and flush then
			// emits any state the decoder still holds.
			bb.flip();
			dec.decode(bb, cb, true);
			cb.flip();
			sb.append(cb);
			cb.clear();
			dec.flush(cb);
			cb.flip();
			sb.append(cb);
		} catch (IOException e) {
			PNLog.e(e);
			e.printStackTrace();
			failure = e;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				PNLog.e(e);
				e.printStackTrace();
			}
		}

		try {
			// Consumed even after a failed read, so the connection can be released.
			entity.consumeContent();
		} catch (IOException e) {
			PNLog.e(e);
			e.printStackTrace();
		}

		ByteArrayPool.putByteArray(c);
		ByteArrayPool.putByteArray(b);
		// The read failure is rethrown only after both buffers have gone back to the pool.
		if (failure != null)
			throw failure;
		return sb.toString();
	}

}
