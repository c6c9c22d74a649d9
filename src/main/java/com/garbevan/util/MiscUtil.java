/*
 * Static helpers for the app: file operations (symbolic links through a native call, copying,
 * recursive deletion), time and version parsing, hashing into lowercase hex strings, bitmap
 * loading, and small collection utilities. The hash methods share convertByteArrayToHexString,
 * except getMD5FromString, which builds its own hex. Host lookup and the executor choice go
 * through AsyncTask: fetchInetAddress resolves a name in the background and hands the result to a
 * listener on the main thread.
 */
package com.garbevan.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Time;

import com.garbevan.JSONSerializable;
import com.garbevan.api.jni.Native;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.DigestInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

/**
 * 汎用ユーティリティ。
 */
public class MiscUtil {
	
	/**
	 * シンボリックリンクを作成する。
	 * 
	 * @param srcPath リンク元
	 * @param linkPath リンク先
	 * @return 成否
	 */
	public static boolean createSymbolicLink(String srcPath, String linkPath) {
		//リンクの元となるファイルが存在しているかを確認する
		File srcFile = new File(srcPath);
		// Stays false when the source is missing, so the native call is skipped entirely.
		boolean result = false;
		if(srcFile.exists()){
			//存在していた場合
			File linkFile = new File(linkPath);
			// Anything already at the link path is removed first, so the native call never meets
			// an existing entry.
			if(linkFile.exists()){
				//シンボリックリンクを張るパスに、既に同名ファイルが存在する場合
				linkFile.delete();
			}
			
			//シンボリックリンク生成
			PNLog.i(LogFilter.WEBUI_UPDATER, "Call Native Method. \"ln -s "+srcPath+" "+linkPath+"\"");
			int code = Native.CreateSymLinkJNI(srcPath, linkPath);
			PNLog.i(LogFilter.WEBUI_UPDATER, "Finish Native Method. Result is "+((code == 0)?"success":"failed")+". Code is "+code);
			// Only a native return code of 0 counts as success; any other code is logged and
			// reported as false.
			result  = (code == 0);
		}
		return result;
	}
	
	/**
	 * ファイルをコピーします。
	 * 
	 * @param src コピー元
	 * @param dest コピー先
	 * @return 成否
	 */
	public static boolean copyFile(String src, String dest) {
		FileInputStream inSrc = null;
		FileOutputStream outDest = null;
		try{
			inSrc = new FileInputStream(src);
			outDest = new FileOutputStream(dest);

			// Copies the whole source in one channel transfer, starting at offset 0, for the
			// source's current size.
			outDest.getChannel().transferFrom(inSrc.getChannel(), 0, inSrc.getChannel().size());
			return true;

		} catch(IOException e) {
			PNLog.e(e);
		} finally {
			try{ inSrc.close(); }catch(Exception e){ PNLog.e(e); }
			try{ outDest.close(); }catch(Exception e){ PNLog.e(e); }
		}
		return false;
	}
	
	/**
	 * ファイルを削除します。
	 * flatまたは再帰的にファイルの削除を行います。
	 * 
	 * @param root 削除対象
	 * @return 成否
	 */
	public static boolean removeFiles(File root){
		boolean ret = true;
		// A plain file is deleted directly and its result returned without recursion.
		if( root.isFile() ){
			return root.delete();
			
		} else if( root.isDirectory() && root.delete() == false ) {
			for( File f : root.listFiles() ){
				// Recursion stops at the first child that cannot be removed, and the directory
				// itself is then left in place.
				ret = removeFiles( f );
				if(ret == false )
					break;
			}
			if(ret == true )
				ret = root.delete();
		}
		return ret;
	}
	
	/**
	 * RFC 3339形式の文字列をUTCのTimeに変換する
	 * 
	 * @param timeStr RFC 3339形式の時刻
	 * @return UTC時刻
	 */
	public static Time convertStringToTime(String timeStr) {
		Time time = new Time("UTC");
		// parse3339 throws android.util.TimeFormatException when the text is not RFC 3339.
		time.parse3339(timeStr);
		
		return time;
	}

	/**
	 * 現在時刻を取得
	 */
	public static Time getCurrentTime() {
		Time time = new Time("UTC");
		time.setToNow();
		return time;
	}
	
	public static long getUnixTime() {
		// Seconds since the epoch, truncated toward zero from milliseconds.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * バージョンを数値に変換する。
	 * バージョンは、 メジャーバージョン.マイナーバージョン.修正数 で表す。
	 * ドットを省いた数値になる。
	 * 有効な修正数の範囲は0~99。
	 * ただし、バージョンが2桁表記(マイナーバージョンまで)の場合、修正数は0とする。
	 * 2桁表記の文字列末尾には、ドットを付けてはならない。
	 * (1.0.)は1.0としなければならない。
	 * @param version バージョン表記
	 * @return 書式不正は-1。0以上の数値は修正数補正後の値。
	 */
	public static int convertStringVersionToInteger(String version) {
		int ret = -1;
		String[] tokens = version.split("\\.");
		if (tokens.length == 2 || tokens.length == 3) {
			int major = Integer.parseInt(tokens[0]);
			int minor = Integer.parseInt(tokens[1]);
			int bugFix = (tokens.length == 3) ? Integer.parseInt(tokens[2]) : 0;
			// Each part gets two decimal digits: "1.2.3" gives 10000 + 200 + 3 = 10203, and "1.2"
			// gives 10200.
			ret = major * 10000 + minor * 100 + bugFix;
		}
		return ret;
	}

	/**
	 * OSバージョン取得
	 */
	public static String getOSVersion() {
		// The three-part form is tried first so that a patch number is kept, for example "4.0.3".
		// Otherwise the two-part form is used, then a bare major number, as recent Android gives,
		// as "major.0" ("15" gives "15.0"), and "0.0.0" when none matches.
		Pattern p = Pattern.compile("\\d+\\.\\d+\\.\\d+");
		Matcher m = p.matcher(Build.VERSION.RELEASE);
		if(m.find()) return m.group();
		p = Pattern.compile("\\d+\\.\\d+");
		m = p.matcher(Build.VERSION.RELEASE);
		if(m.find()) return m.group();
		if(Build.VERSION.RELEASE.matches("\\d+")) return Build.VERSION.RELEASE + ".0";
		return "0.0.0";
	}

	
	public static boolean existsInAssetsDirectory(Context ctx, String fileName) {
		boolean ret = false;
		try {
			// Only the top level of the assets folder is listed, so names inside subfolders are
			// never found; an IOException leaves the result false.
			String[] files = ctx.getAssets().list("");
			for( String file : files ){
				if(file.equals(fileName)){
					ret = true;
					break;
				}
			}
		} catch (IOException e) {}
		return ret;
	}
	
	
	/**
	 * SHAをSHA1で取得
	 * @param fromString
	 */
	public static String getSHA(String fromString){
		MessageDigest digest = null;
		String result = null;
		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			return result;
		}
		byte[] hash;

		// The string is encoded with the platform default charset before hashing.
		digest.update(fromString.getBytes());
		hash = digest.digest();

		result = convertByteArrayToHexString(hash);

		return result;
	}

	public static String getSHA1WithSecret(String value, String secretKey ) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
		// HMAC-SHA1 keyed with the secret's default-charset bytes; the 20-byte result becomes 40
		// hex characters.
		SecretKeySpec key = new SecretKeySpec((secretKey).getBytes(), "HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(key);
		byte[] bytes = mac.doFinal(value.getBytes());
		return convertByteArrayToHexString(bytes);
	}

	public static String getVerifier(String namespace, String deduplicationKey, int constant) {
		// The int is appended as decimal text, so "ns", "k" and 7 hash the string "nsk7".
		return MiscUtil.getSHA(namespace + deduplicationKey + constant);
	}

	public static String getMD5FromFile(String fileFullPath) throws FileNotFoundException{
		MessageDigest digest = null;
		String result = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return result;
		}

		InputStream is = new FileInputStream(fileFullPath);
		// The wrapper feeds every byte read into the digest, so draining the stream is all the
		// hashing needed.
		InputStream dis = new DigestInputStream(is, digest);
		while(true) {
			int r = 0;
			try {
				// The stream is read one byte at a time until -1; an IOException closes it and
				// returns null.
				r = dis.read();
			} catch (IOException e) {
				try {
					dis.close();
				} catch (IOException closeError) {
				}
				return result;
			}
			if ( r == -1 ) break;
		}
		try {
			dis.close();
		} catch (IOException e) {
			return result;
		}
		byte[] hash;
		hash = digest.digest();
		result = convertByteArrayToHexString(hash);

		return result;
	}
	
	public static String convertByteArrayToHexString( byte[] bytes) {
		// The width is two hex digits per byte with zero padding, so leading zero bytes survive:
		// {0x00, 0x0A} gives "000a". The signum of 1 keeps the value positive.
		return String.format("%0" + (bytes.length * 2) + "x", new BigInteger(1, bytes));
	}

	public static String getMD5FromString(String from) {
		String result = null;
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			byte[] fromByte = digest.digest(from.getBytes());
			StringBuffer buff = new StringBuffer();
			for (byte b : fromByte) {
				// High nibble, then low nibble; each is masked to 0..15, so every byte gives
				// exactly two lowercase hex characters.
				buff.append(Integer.toHexString((b >> 4) & 0xF));
				buff.append(Integer.toHexString(b & 0xF));
			}
			result = buff.toString();
			return result;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static JSONArray convertToJSONArray(List<? extends JSONSerializable> ses) {
		JSONArray jarr = new JSONArray();
		for (JSONSerializable s : ses) {
			// Each element supplies its own JSON object, and the array keeps the list's order.
			jarr.put(s.toJSONObject());
		}
		return jarr;
	}
	
	public static Bitmap createBitmap(File file) throws FileNotFoundException {
		return BitmapFactory.decodeStream(new FileInputStream(file));
	}

	public static Bitmap createBitmap(Uri uri) throws IOException {
		URL imageUrl = new URL(uri.toString());
		URLConnection con = imageUrl.openConnection();
		// The connection is set up for input, and the response body is decoded directly as the
		// image.
		con.setDoInput(true);
		con.connect();
		return BitmapFactory.decodeStream(con.getInputStream());
	}
	
	public static String getFileNameFromURL(URL url) throws IllegalArgumentException {
		if (url == null)
			throw new IllegalArgumentException();
		String result = null;

		// The last path segment is the name: "/img/a.png" gives "a.png". A path of "/" splits to
		// an empty array, so the result is null.
		String[] pathArray = url.getPath().split("/");
		if(pathArray.length > 0) {
			result = pathArray[pathArray.length - 1];
		}
		return result;
	}

	public static <T> List<T> getDifferenceAsList(Collection<T> bigger, Collection<T> smaller) {
		List<T> difference = new ArrayList<T>();

		// Keeps items of bigger that are not in smaller, in bigger's order, with duplicates
		// preserved.
		for(T item : bigger) {
			if( !smaller.contains(item) )
				difference.add(item);
		}

		return difference;
	}
	
	public static long getAverage(Collection<Long> numbers) {
		long sum = 0;
		for (long n : numbers) {
			sum += n;
		}
		// Integer division truncates the mean; an empty collection makes the divisor 0 and throws
		// ArithmeticException.
		return sum / numbers.size();
	}

	
	public static interface FetchInetAddressListener {
		public void onFinish(InetAddress addr);
	}
	
	public static void fetchInetAddress(String host, FetchInetAddressListener listener) {
		// Both arguments are checked before the task starts, because the callback would otherwise
		// fail later on another thread.
		if(host == null || listener == null)
			throw new IllegalArgumentException();
		
		FetchInetAddressTask task = new FetchInetAddressTask(listener);
		task.execute(host);
	}

	private static class FetchInetAddressTask extends AsyncTask<String, Void, InetAddress> {
		private FetchInetAddressListener listener = null;

		public FetchInetAddressTask(FetchInetAddressListener listener) {
			this.listener = listener;
		}

		@Override
		protected InetAddress doInBackground(String... params) {
			InetAddress addr = null;
			try {
				// Runs off the main thread; an unknown host is logged and yields null.
				addr = InetAddress.getByName(params[0]);
			} catch (UnknownHostException e) {
				PNLog.e(e);
			}
			return addr;
		}

		@Override
		protected void onPostExecute(InetAddress result) {
			// Runs on the main thread, and receives null when resolution failed.
			listener.onFinish(result);
		}

	}
	
	public static <Params, Progress, Result> void executeOnThreadPoolExecutor(AsyncTask<Params, Progress, Result> task, Params params) {
		// From Honeycomb on, execute() runs tasks one after another, so the thread pool is named
		// explicitly to let tasks run in parallel.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			executeOnThreadPoolExecutorForNewAPI(task, params);
		else
			task.execute(params);
	}
	
	/**
	 * Kept in its own method so the API 11 call is only reached behind the version check above.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static <Params, Progress, Result> void executeOnThreadPoolExecutorForNewAPI(AsyncTask<Params, Progress, Result> task, Params params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

}
