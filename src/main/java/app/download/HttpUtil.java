/*
 * Static helpers for HTTP GET requests through the Apache DefaultHttpClient, where every call
 * builds a fresh client with its own connect and read timeouts and no state is shared between
 * calls. downloadFile streams a response into a temp file while hashing it, turns the digest into
 * text with toHex, and then replaces a folder's content using clearDirectory and deleteFile, which
 * call each other to empty nested folders. fetchText feeds fetchTextWithHeaders, which fetchJson
 * builds on. ifModifiedSinceHeader produces a conditional header for the methods that accept a
 * header array.
 */
package app.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
	
	/**
	 * Downloads to a temp file, checks its SHA-256 against checkSum, and only then empties
	 * destFolder and passes the file to FileUtil.unzip, so a failed download or mismatch leaves the old
	 * folder content in place. Every failure, including a non-200 status, reaches the caller as
	 * ChecksumException.
	 */
	public static void downloadFile(String url, String checkSum, String destFolder) throws ChecksumException {
		// Timeouts are in milliseconds: 15 s to connect, and the socket timeout limits the wait
		// between reads (120 s), not the total transfer time.
		int timeoutConnection = 15000;
		int timeoutSocket = 120000;
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParameters = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpGet httpGet = new HttpGet(url);

		try {
			HttpResponse response = httpClient.execute(httpGet);

			if (response.getStatusLine().getStatusCode() == 200) {
				// The digest is fed chunk by chunk in the same loop that writes the file, so the
				// body is read from the network only once.
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				File tmpFile = File.createTempFile("gtk", null);
				try {
				HttpEntity entity = response.getEntity();
				BufferedInputStream in = new BufferedInputStream(entity.getContent());
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
				byte[] datas = new byte[8192];
				int count;
				while ((count = in.read(datas)) != -1) {
					out.write(datas, 0, count);
					md.update(datas, 0, count);
				}
				out.close();
				in.close();

				// toHex yields lowercase hex and the comparison is an exact equals, so checkSum
				// must be the 64-character lowercase SHA-256 hex text to match.
				String actualChecksum = toHex(md.digest());
				if (!actualChecksum.equals(checkSum)) {
					throw new ChecksumException(checkSum, actualChecksum);
				}

				File dest = new File(destFolder);
				clearDirectory(dest);
				FileUtil.unzip(tmpFile, dest, false, false);
				} finally {
					tmpFile.delete();
				}
			}
			else {
				Log.e(HttpUtil.class.toString(), "Error fetching data from url: " + url);
				throw new ChecksumException("Error fetching data from url: " + url);
			}
		}
		catch (ClientProtocolException e) {
			Log.e(HttpUtil.class.toString(), "Error fetching data from url: " + url, e);
			throw new ChecksumException(e);
		}
		catch (IOException e) {
			Log.e(HttpUtil.class.toString(), "Error fetching data from url: " + url, e);
			throw new ChecksumException(e);
		}
		catch (NoSuchAlgorithmException e) {
			Log.e(HttpUtil.class.toString(), "Error loading cryptography classes", e);
			throw new ChecksumException(e);
		}
		catch (Throwable e) {
			Log.e(HttpUtil.class.toString(), "Unexpected error", e);
			throw new ChecksumException(e);
		}
	}
	
	public static Bitmap downloadPng(String url, File dest, BasicHeader[] headers) throws IOException {
		return downloadBitmap(url, dest, Bitmap.CompressFormat.PNG, headers);
	}
	
	/**
	 * Decodes the response body into a Bitmap, writes a compressed copy to dest and returns the
	 * decoded bitmap; the status code is not checked before decoding.
	 */
	public static Bitmap downloadBitmap(String url, File dest, Bitmap.CompressFormat format, BasicHeader[] headers) throws IOException {
		int timeoutConnection = 15000;
		int timeoutSocket = 60000;
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParameters = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpGet httpGet = new HttpGet(url);
		// setHeaders replaces any headers already on the request with the given array.
		httpGet.setHeaders(headers);
		
		HttpResponse response = httpClient.execute(httpGet);
		
		HttpEntity resEntity = response.getEntity();
		InputStream is = resEntity.getContent();
		
		Bitmap bm = BitmapFactory.decodeStream(is);
		OutputStream os = new FileOutputStream(dest);
		try {
			// Quality 0 is ignored by lossless PNG but means smallest size for lossy formats; the
			// stream is closed in finally even if compress throws.
			bm.compress(format, 0, os);
		} finally {
			os.close();
		}
		
		return bm;
	}

	public static String fetchText(String url) {
		return fetchTextWithHeaders(url, new BasicHeader[0]);
	}
	
	/**
	 * Returns the body only on status 200; any other status is logged with its reason phrase, and
	 * any throwable is logged, both giving null.
	 */
	public static String fetchTextWithHeaders(String url, BasicHeader[] headers) {
		int timeoutConnection = 15000;
		int timeoutSocket = 15000;
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParameters = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpGet httpGet = new HttpGet(url);
		httpGet.setHeaders(headers);
		try {
			HttpResponse response = httpClient.execute(httpGet);

			if (response.getStatusLine().getStatusCode() == 200) {
				// UTF-8 is the fallback charset, used only when the response's content type names
				// none.
				return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8.name());
			}
			else {
				Log.e(HttpUtil.class.toString(), "Error fetching data from url: " + url + " ### StatusCode: " + response.getStatusLine().getStatusCode() + " - Reason: " + response.getStatusLine().getReasonPhrase());
			}
		}
		catch (Throwable e) {
			Log.e(HttpUtil.class.toString(), "Error fetching data from url: " + url, e);
		}

		return null;
	}

	/**
	 * Each byte is masked to 0..255, 0x100 is added to force three hex digits, and substring(1)
	 * drops the leading 1, keeping a leading zero: byte -1 gives 0x1ff, "1ff", "ff"; byte 10 gives
	 * 0x10a, "10a", "0a".
	 */
	public static String toHex(byte[] buf) {
		StringBuffer strbuf = new StringBuffer();
		for (int i = 0; i < buf.length; i++)
			strbuf.append(Integer.toString((buf[i] & 0xff) + 0x100, 16).substring(1));
		return strbuf.toString();
	}

	/**
	 * Formats the time in GMT with Locale.ROOT, so day and month names are English abbreviations
	 * and the zone prints as GMT, which is the HTTP date shape.
	 */
	public static BasicHeader ifModifiedSinceHeader(long lastModified) {
		TimeZone tz = TimeZone.getTimeZone("GMT");
		Calendar c = Calendar.getInstance(tz, Locale.ROOT);
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ROOT);
		sdf.setTimeZone(tz);
		c.setTimeInMillis(lastModified);
		return new BasicHeader("If-Modified-Since", sdf.format(c.getTime()));
	}
	
	/**
	 * Deletes the directory's contents but keeps the directory itself; for a plain file or a
	 * missing path it does nothing.
	 */
	public static void clearDirectory(File file) {
		if(file.isDirectory()){
	        File[] fileArr = file.listFiles();
	        for(File f : fileArr){
	        	deleteFile(f);
	        }
	    }
	}
	
	/**
	 * A body whose first character is "[" is wrapped under the key "array", so callers always
	 * receive a JSONObject; a failed fetch or a parse error gives null.
	 */
	public static JSONObject fetchJson(String url) {
		try {
			final String json = HttpUtil.fetchText(url);
			final JSONObject jsonObj;
			if (json != null) {
				if (json.startsWith("[")) {
					jsonObj = new JSONObject();
					jsonObj.put("array", new JSONArray(json));
				}
				else {
					jsonObj = new JSONObject(json);
				}
				return jsonObj;
			}
		} catch (JSONException e) {
			Log.e(HttpUtil.class.toString(),
					"Error fetching data from url: " + url, e);
		}
		return null;
	}
	
	/**
	 * Entries named .nomedia are kept at every depth, so a directory holding one stays non-empty
	 * and its own delete fails, leaving it in place.
	 */
	public static void deleteFile(File f) {
		if (f.getName().equals(".nomedia")) {
			return;
		}
		if (f.isDirectory()) {
			clearDirectory(f);
		}
		f.delete();
	}	

}
