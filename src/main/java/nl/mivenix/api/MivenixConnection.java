/*
 * Sends HTTPS requests to a JSON API and uploads files or images to signed storage URLs, all
 * through static methods. Each request method builds a configured HttpsURLConnection through a
 * create...Request helper, writes any body, reads the status, and collects the body of a 200
 * answer or of any status from 400 up. The methods that return a value pass that text to
 * parseJSON, which tries a JSON object first and then a JSON array. A status from 400 up becomes
 * RefreshTokenException for its status or MivenixException; an IOException becomes
 * RefreshTokenException, RetryException while the per-thread retry count is below three, or
 * MivenixException. Every connection uses one lazily built TLSv1.2 socket factory, which the
 * OkHttp downloader shares.
 */
package nl.mivenix.api;

import android.graphics.Bitmap;

import com.jakewharton.picasso.OkHttp3Downloader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import nl.mivenix.android.NoSSLv3SocketFactory;
import nl.mivenix.log.Logger;
import nl.mivenix.model.SignedURL;
import nl.mivenix.util.JSONUtil;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MivenixConnection  {
	/**
	 * Used for URL-encoding form values, for JSON body bytes and for decoding every response body.
	 */
	private final static String ENCODING 	 	= "UTF-8";
	private final static String PATCH 	 		= "PATCH";
	private final static String POST 	 		= "POST";
	private final static String PUT 	 		= "PUT";
	private final static String DELETE  		= "DELETE";
	private final static String GET 	 		= "GET";
	/**
	 * readLine strips line endings, so each line read is followed by this separator; bodies keep
	 * their line breaks in the platform's form.
	 */
	private final static String NEWLINE  		= System.getProperty("line.separator");
	/**
	 * retry() answers true while the thread's count is below this. Starting from zero it answers
	 * true three times (0→1, 1→2, 2→3) and false on the fourth call.
	 */
	private final static int RETRIES			= 3;
	private final static int TIMEOUT			= 20 * 1000;
	/**
	 * Retry count is kept per thread, so requests on different threads never share it. Each
	 * retry() that answers true counts one repeat through incRetry().
	 */
	private static ThreadLocal<Integer> threadLocalRetryCount = new ThreadLocal<>();

	/**
	 * A thread with no count yet starts at zero. The count goes back to zero only when this
	 * answers false, so the next failure on that thread starts a new run of three retries.
	 */
	private static boolean retry(){
		if (threadLocalRetryCount.get() == null){
			threadLocalRetryCount.set(0);
		}
		boolean retry = (threadLocalRetryCount.get() < RETRIES);
		if(retry) {
			incRetry();
		} else {
			threadLocalRetryCount.set(0);
		}
		return retry;
	}

	/**
	 * Public, so a caller can count a repeat without going through retry(); it starts from zero
	 * when the thread has no count.
	 */
	public static void incRetry(){
		if (threadLocalRetryCount.get() == null){
			threadLocalRetryCount.set(0);
		}
		Integer rc = threadLocalRetryCount.get();
		threadLocalRetryCount.set(rc+1);
	}

    /**
     * Looks up the API host constant and discards both the result and any UnknownHostException, so
     * a failed lookup never stops the request that follows.
     */
    private static void resolveHostname(){
        try {
            InetAddress.getByName(Mivenix.MIVENIX_HOST);
        } catch (UnknownHostException e) {
        }
    }

    /**
     * Both overloads give the same text, for a collected body or an exception message. Status 404
     * with body "{}" gives "Status: 404, Detail:{}" followed by the separator.
     */
    private static String getErrorString(StringBuilder in, int status){
        return "Status: " + status + ", Detail:" + in;
    }

    private static String getErrorString(String in, int status){
        return "Status: " + status + ", Detail:" + in;
    }

	/**
	 * An error answer without a body has no error stream; it reads as an empty body.
	 */
	private static InputStream getErrorStream(HttpsURLConnection urlConnection) {
		InputStream es = urlConnection.getErrorStream();
		return es == null ? new ByteArrayInputStream(new byte[0]) : es;
	}

	/**
	 * Timeouts are in milliseconds, 20 seconds each. The write timeout is only used by the OkHttp
	 * client in getDownloader.
	 */
	private static final int DEFAULT_READ_TIMEOUT_MILLIS = 20 * 1000;
	private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 20 * 1000;
	private static final int DEFAULT_WRITE_TIMEOUT_MILLIS = 20 * 1000; // 20s
	/**
	 * Built on the first getSSLSocketFactory call and returned unchanged on each later call.
	 */
	private static SSLSocketFactory sslSocketFactory;

	/**
	 * Opening the connection does not contact the server; the request goes out when the caller
	 * asks for the response code, so all headers must be set here first.
	 */
	private static HttpsURLConnection createGETRequest(URL url, String bearer) throws MivenixException {
        resolveHostname();
		HttpsURLConnection urlConnection;
		try {
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setSSLSocketFactory(getSSLSocketFactory());
			urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
			urlConnection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
			urlConnection.setRequestMethod(GET);
			urlConnection.setDoInput(true);
			// A null bearer sends no Authorization header, for calls made without a token.
			if(bearer != null) {
				urlConnection.addRequestProperty("Authorization", "Bearer " + bearer);
			}
			urlConnection.addRequestProperty("X-Request-Mode", "app");
		} catch (ProtocolException e) {
			throw new MivenixException(e);
		} catch (IOException e) {
			throw new MivenixException(e);
		}
		return urlConnection;
	}

	/**
	 * Form-body variant. URLEncoder output is ASCII only, so the character count of the encoded
	 * query equals its byte count and is a correct Content-Length. Null or empty data enables no
	 * output and sends no Content-Length.
	 */
	private static HttpsURLConnection createPOSTRequest(URL url, String data, String bearer, String method) throws MivenixException {
        resolveHostname();
		int len = (data == null) ? 0 : data.length();
		HttpsURLConnection urlConnection;
		try {
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setSSLSocketFactory(getSSLSocketFactory());
			urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
			urlConnection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
			// The callers shown pass POST or PUT here.
			urlConnection.setRequestMethod(method);
			urlConnection.setDoInput(true);
			urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if(len > 0) {
				urlConnection.setDoOutput(true);
				urlConnection.addRequestProperty("Content-Length", Integer.toString(len));
			}
			if(bearer != null) {
				urlConnection.addRequestProperty("Authorization", "Bearer " + bearer);
			}
			urlConnection.addRequestProperty("X-Request-Mode", "app");
		} catch (ProtocolException e) {
			throw new MivenixException(e);
		} catch (IOException e) {
			throw new MivenixException(e);
		}
		return urlConnection;
	}

	/**
	 * JSON-body variant. Output is enabled for every call because each caller writes
	 * data.toString().
	 */
	private static HttpsURLConnection createPOSTRequest(URL url, JSONObject data, String bearer, String method) throws MivenixException {
        resolveHostname();
		HttpsURLConnection urlConnection;
		try {
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setSSLSocketFactory(getSSLSocketFactory());
			urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
			urlConnection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
			// HttpURLConnection's setRequestMethod rejects PATCH with ProtocolException, so PATCH
			// goes out as POST with the X-HTTP-Method-Override header naming the real method.
			if(PATCH.equals(method)) {
				urlConnection.setRequestProperty("X-HTTP-Method-Override", method);
				urlConnection.setRequestMethod(POST);
			} else {
				urlConnection.setRequestMethod(method);
			}
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.addRequestProperty("X-Request-Mode","app");
			urlConnection.addRequestProperty("Content-Type", "application/json; charset=UTF-8");
			if(bearer != null) {
				urlConnection.addRequestProperty("Authorization", "Bearer " + bearer);
			}
		} catch (ProtocolException e) {
			throw new MivenixException(e);
		} catch (IOException e) {
			throw new MivenixException(e);
		}
		return urlConnection;
	}

	/**
	 * Serialises the flag through JSONUtil under the key isMirrored; the resulting text becomes a
	 * metadata header value in createGSPostRequest.
	 */
	public static String getMirrored(Boolean isMirrored) throws MivenixException {
		return JSONUtil.create(isMirrored,"isMirrored").toString();
	}

	/**
	 * Despite the name this sends a PUT to the signed URL. The x-goog-meta- headers become custom
	 * object metadata in Cloud Storage. The mivenix_meta header is only added when isMirrored is
	 * non-null: the Bitmap upload passes null and the file upload passes true.
	 */
	private static HttpsURLConnection createGSPostRequest(SignedURL signedURL, String bearer, Boolean isMirrored) throws MivenixException {
        resolveHostname();
		HttpsURLConnection urlConnection;
		try {
			urlConnection = (HttpsURLConnection) signedURL.getURL().openConnection();
			urlConnection.setSSLSocketFactory(getSSLSocketFactory());
			urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
			urlConnection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
			urlConnection.setDoInput(true);
			// Disables response caching, so each upload reaches the storage server.
			urlConnection.setUseCaches(false);
			urlConnection.setRequestMethod(PUT);
			urlConnection.setRequestProperty("DNT", "1");
			urlConnection.setRequestProperty("Content-Type", signedURL.getContentType());
			urlConnection.setRequestProperty("Referer", "https://staging.example/");
			urlConnection.setRequestProperty("Accept", "*/*");
			// Tags the object as "development" when the host constant equals the STAGING constant,
			// and as "production" for any other host.
			urlConnection.setRequestProperty("x-goog-meta-mivenix_env", Mivenix.MIVENIX_HOST.equals(Mivenix.STAGING) ? "development" : "production");
			urlConnection.setRequestProperty("x-goog-meta-resource_type", "user/me");
			if(isMirrored != null) {
				urlConnection.setRequestProperty("x-goog-meta-mivenix_meta", getMirrored(isMirrored));
			}
			// A chunk length of 0 picks the default size. The body is then streamed in chunks
			// without a Content-Length, so the file size need not be known ahead; this must be set
			// before the output stream is opened.
			urlConnection.setChunkedStreamingMode(0);
			urlConnection.setDoOutput(true);
		} catch (ProtocolException e) {
			throw new MivenixException(e);
		} catch (IOException e) {
			throw new MivenixException(e);
		}
		return urlConnection;
	}

	/**
	 * DELETE sends no body, so output is never enabled.
	 */
	private static HttpsURLConnection createDELRequest(URL url, String bearer) throws MivenixException {
        resolveHostname();
		HttpsURLConnection urlConnection;
		try {
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setSSLSocketFactory(getSSLSocketFactory());
			urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
			urlConnection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
			urlConnection.setRequestMethod(DELETE);
			urlConnection.setDoInput(true);
			urlConnection.addRequestProperty("X-Request-Mode", "app");
			if(bearer != null) urlConnection.addRequestProperty("Authorization", "Bearer " + bearer);
		} catch (ProtocolException e) {
			throw new MivenixException(e);
		} catch (IOException e) {
			throw new MivenixException(e);
		}
		return urlConnection;
	}

	/**
	 * Returns null for a null or empty map, and callers use that null to skip writing a body.
	 * Pairs follow HashMap iteration order, not insertion order. A map {q="a b", n="1&2"} gives
	 * q=a+b and n=1%262 joined by "&". A null value makes URLEncoder throw NullPointerException.
	 */
	public static String getQuery(HashMap<String, String> parameterMap) throws MivenixException {
		String result = null;

		if (parameterMap != null && !parameterMap.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			Set<String> keys = parameterMap.keySet();
			for (String key : keys) {
				if (first) {
					first = false;
				} else {
					sb.append("&");
				}
				try {
					sb.append(URLEncoder.encode(key, ENCODING));
					sb.append("=");
					sb.append(URLEncoder.encode(parameterMap.get(key), ENCODING));
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is always available on Java, so this only satisfies the checked
					// exception.
					throw new MivenixException(e);
				}
			}

			result = sb.toString();
		}

		return result;
	}

	/**
	 * Static synchronized, so it shares the class lock with every other synchronized method here
	 * and such calls run one at a time. Returns a JSONObject or JSONArray.
	 */
	public static synchronized Object post(URL url, HashMap<String, String> parameterMap, String bearer) throws MivenixException, RefreshTokenException, RetryException {
		StringBuilder sb = new StringBuilder();
		InputStream is = null;
		OutputStream os = null;
		int status = 0;

		final String postData = getQuery(parameterMap);
		HttpsURLConnection urlConnection = createPOSTRequest(url,postData,bearer,POST);
		try {
		    // With no data no output stream is opened, because output was never enabled in
		    // createPOSTRequest.
		    if (postData != null) {
					os = urlConnection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, ENCODING));
					writer.write(postData);
					writer.flush();
					writer.close();
					os.close();
			}
			// This call sends the request and reads the status. An IOException thrown before this
			// point leaves status at 0.
			status = urlConnection.getResponseCode();
			// Only 200 reads a body. A status from 201 to 399 leaves sb empty, and parseJSON then
			// rejects it with MivenixException.
			if (status == 200) {
				is = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, ENCODING));
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append(NEWLINE);
				}
				reader.close();
				is.close();
			} else if (status >= 400) {
			    is = getErrorStream(urlConnection);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, ENCODING));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append(NEWLINE);
				}
				reader.close();
				is.close();

				// The error body is fully read before this check, so the stream is drained either
				// way.
				if(status == RefreshTokenException.STATUS) throw new RefreshTokenException();

				throw new MivenixException(getErrorString(sb, status), status);
			}
		} catch (IOException e) {
			// Status is still 0 unless the IOException came after the status was read, so this
			// check only matches failures while reading the body.
			if(status == RefreshTokenException.STATUS) throw new RefreshTokenException();
			// RetryException asks the caller to send the request again; once the thread has
			// retried three times in a row the failure falls through to MivenixException.
			if(retry()) {
				throw new RetryException();
			}
			// This MivenixException carries the status only in its message, not as a separate
			// argument.
			throw new MivenixException(getErrorString(e.getMessage(), status));
		} finally {
			// Runs on success and on every thrown path. Streams already closed in the try are
			// closed again, and failures here are ignored so they cannot hide the original
			// exception.
			urlConnection.disconnect();
			if(os != null) {
				try {
				    os.close();
				} catch (IOException e){

				}
			}
			if(is != null){
				try {
						is.close();
				} catch (IOException e) {

				}
			}
		}
		// Parsing sits outside the try, so a malformed body raises MivenixException from parseJSON
		// and never counts as a retry.
		return parseJSON(sb.toString());
	}

	/**
	 * Same flow as the form post, but the body is the JSON text encoded as UTF-8 and sent with
	 * method PUT.
	 */
	public static synchronized Object put(URL url, JSONObject data, String bearer) throws MivenixException, RefreshTokenException, RetryException {
		StringBuilder sb = new StringBuilder();
		InputStream is = null;
		OutputStream os = null;
		int status = 0;

		HttpsURLConnection urlConnection = createPOSTRequest(url, data, bearer, PUT);
		try {
			os = urlConnection.getOutputStream();
			os.write(data.toString().getBytes(ENCODING));
			os.flush();
			os.close();
			status = urlConnection.getResponseCode();
			if (status == 200) {
				is = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, ENCODING));
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append(NEWLINE);
				}
				reader.close();
				is.close();
			} else if (status >= 400) {
			    is = getErrorStream(urlConnection);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, ENCODING));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append(NEWLINE);
				}
				reader.close();
				is.close();

				if(status == RefreshTokenException.STATUS) throw new RefreshTokenException();

				throw new MivenixException(getErrorString(sb, status), status);
			}
		} catch (IOException e) {
			if(status == RefreshTokenException.STATUS) throw new RefreshTokenException();
			if(retry()) {
				throw new RetryException();
			}
			throw new MivenixException(getErrorString(e.getMessage(), status));
		} finally {
			urlConnection.disconnect();
			if(os != null) {
				try {
				    os.close();
				} catch (IOException e){

				}
			}
			if(is != null){
				try {
						is.close();
				} catch (IOException e) {

				}
			}
		}
		return parseJSON(sb.toString());
	}

	/**
	 * Not synchronized, unlike the form post, so it does not wait for the class lock.
	 */
	public static Object post(URL url, JSONObject data, String bearer) throws MivenixException, RefreshTokenException, RetryException {
		StringBuilder sb = new StringBuilder();
		InputStream is = null;
		OutputStream os = null;
		int status = 0;

		HttpsURLConnection urlConnection = createPOSTRequest(url, data, bearer, POST);
		try {
			os = urlConnection.getOutputStream();
			os.write(data.toString().getBytes(ENCODING));
			os.flush();
			os.close();
			status = urlConnection.getResponseCode();
			if (status == 200) {
				is = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, ENCODING));
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append(NEWLINE);
				}
				reader.close();
				is.close();
			} else if (status >= 400) {
                is = getErrorStream(urlConnection);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, ENCODING));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append(NEWLINE);
				}
				reader.close();
				is.close();

				if(status == RefreshTokenException.STATUS) throw new RefreshTokenException();

				throw new MivenixException(getErrorString(sb, status), status);
			}
		} catch (IOException e) {
			if(status == RefreshTokenException.STATUS) throw new RefreshTokenException();
			if(retry()) {
				throw new RetryException();
			}
			throw new MivenixException(getErrorString(e.getMessage(), status));
		} finally {
			urlConnection.disconnect();
			if(os != null) {
				try {
				    os.close();
				} catch (IOException e){

				}
			}
			if(is != null){
				try {
						is.close();
				} catch (IOException e) {

				}
			}
		}
		return parseJSON(sb.toString());
	}

	/**
	 * Goes out as a POST carrying the override header set in createPOSTRequest. Not synchronized.
	 */
	public static Object patch(URL url, JSONObject data, String bearer) throws MivenixException, RefreshTokenException, RetryException {
		StringBuilder sb = new StringBuilder();
		InputStream is = null;
		OutputStream os = null;
		int status = 0;

		HttpsURLConnection urlConnection = createPOSTRequest(url, data, bearer, PATCH);
		try {
			os = urlConnection.getOutputStream();
			os.write(data.toString().getBytes(ENCODING));
			os.flush();
			os.close();
			status = urlConnection.getResponseCode();
			if (status == 200) {
				is = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, ENCODING));
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append(NEWLINE);
				}
				reader.close();
				is.close();
			} else if (status >= 400) {
				is = getErrorStream(urlConnection);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, ENCODING));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append(NEWLINE);
				}
				reader.close();
				is.close();

				if(status == RefreshTokenException.STATUS) throw new RefreshTokenException();

				throw new MivenixException(getErrorString(sb, status), status);
			}
		} catch (IOException e) {
			if(status == RefreshTokenException.STATUS) throw new RefreshTokenException();
			if(retry()) {
				throw new RetryException();
			}
			throw new MivenixException(getErrorString(e.getMessage(), status));
		} finally {
			urlConnection.disconnect();
			if(os != null) {
				try {
				    os.close();
				} catch (IOException e){

				}
			}
			if(is != null){
				try {
						is.close();
				} catch (IOException e) {

				}
			}
		}
		return parseJSON(sb.toString());
	}

	/**
	 * Sends the image as PNG to the signed URL with no mirroring metadata. Nothing is parsed or
	 * returned; any status below 400 counts as success and a 200 body is read and dropped.
	 */
	public static synchronized void upload(SignedURL signedURL, Bitmap picture, String bearer) throws MivenixException, RefreshTokenException, RetryException {
		StringBuilder sb = new StringBuilder();
		InputStream is = null;
		OutputStream os = null;
		int status = 0;

        HttpsURLConnection urlConnection = createGSPostRequest(signedURL, bearer,null);
		try {
		    os = urlConnection.getOutputStream();
			DataOutputStream output = new DataOutputStream(os);
			// PNG is lossless, so Android ignores the quality argument of 0.
			picture.compress(Bitmap.CompressFormat.PNG,0, output);
			output.flush();
			output.close();
			status = urlConnection.getResponseCode();
			if (status == 200) {
				is = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, ENCODING));
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append(NEWLINE);
				}
				reader.close();
				is.close();
			} else if (status >= 400) {
			    is = getErrorStream(urlConnection);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, ENCODING));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append(NEWLINE);
				}
				reader.close();
				is.close();

				if(status == RefreshTokenException.STATUS) throw new RefreshTokenException();

				throw new MivenixException(getErrorString(sb, status), status);
			}
		} catch (IOException e) {
			if(status == RefreshTokenException.STATUS) throw new RefreshTokenException();
			if(retry()) {
				throw new RetryException();
			}
			throw new MivenixException(getErrorString(e.getMessage(), status));
		} finally {
			urlConnection.disconnect();
			if(os != null) {
				try {
				    os.close();
				} catch (IOException e){

				}
			}
			if(is != null){
				try {
						is.close();
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Returns the text after the last slash: "a/b/c.mp4" gives "c.mp4". Input without a slash
	 * comes back unchanged, and "a/b/" gives "b" because split drops trailing empty strings.
	 */
	private static String getFilename(String file){
		String ext = file;
        String tokens[] = ext.split("/");
        if(tokens.length > 1) {
            ext = tokens[tokens.length-1];
        }
        return ext;
	}

	/**
	 * Returns the text after the last dot: "clip.mov" gives "mov", "a.tar.gz" gives "gz", and a
	 * name without a dot gives "mp4". Dots anywhere in the string count, so "dir.v2/file" gives
	 * "v2/file".
	 */
	static public String getFileExtension(String file){
		String ext = "mp4";
        String tokens[] = file.split("\\.");
        if(tokens.length > 1) {
            ext = tokens[tokens.length-1];
        }
        return ext;
    }

	/**
	 * Streams the file at fileSource to the signed URL with the mirroring header set to true. A
	 * missing file raises FileNotFoundException, which is an IOException and so goes through the
	 * retry path.
	 */
	public static synchronized void upload(SignedURL signedURL, String fileSource, String bearer) throws MivenixException, RefreshTokenException, RetryException {
		StringBuilder sb = new StringBuilder();
		InputStream is = null;
		OutputStream os = null;
		FileInputStream fs = null;
        int status = 0;

        HttpsURLConnection urlConnection = createGSPostRequest(signedURL, bearer,true);
        try {
			DataOutputStream dos;
            os = urlConnection.getOutputStream();
            dos = new DataOutputStream(os);

            //Create a file object using file path
            File file = new File(fileSource);

            // Create a new FileInputStream that reads
            // from the selected File
            fs = new FileInputStream(file);

            // Read file
			IOUtils.copyLarge(fs, dos);
			// Flushing and closing the request stream ends the chunked body before the status is
			// read.
			dos.flush();
			dos.close();
			fs.close();

			status = urlConnection.getResponseCode();
			if (status == 200) {
				is = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, ENCODING));
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append(NEWLINE);
				}
				reader.close();
				is.close();
			} else if (status >= 400) {
            	is = getErrorStream(urlConnection);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, ENCODING));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append(NEWLINE);
				}
				reader.close();
				is.close();

				if(status == RefreshTokenException.STATUS) throw new RefreshTokenException();

				throw new MivenixException(getErrorString(sb, status), status);
			}
		} catch (IOException e) {
			if(status == RefreshTokenException.STATUS) throw new RefreshTokenException();
			if(retry()) {
				throw new RetryException();
			}
			throw new MivenixException(getErrorString(e.getMessage(), status));
		} finally {
			urlConnection.disconnect();
			if(os != null) {
				try {
				    os.close();
				} catch (IOException e){

				}
			}
			if(is != null){
				try {
						is.close();
				} catch (IOException e) {

				}
			}
			if(fs != null){
				try {
						fs.close();
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Unlike the other methods, this reads the body for every status: input stream below 400,
	 * error stream from 400 up. A 201 body therefore reaches parseJSON as well.
	 */
	public static synchronized Object put(URL url, HashMap<String, String> parameterMap, String bearer) throws MivenixException, RefreshTokenException, RetryException {
		StringBuilder sb = new StringBuilder();
		InputStream is = null;
		OutputStream os = null;
		int status = 0;

		final String postData = getQuery(parameterMap);
		HttpsURLConnection urlConnection = createPOSTRequest(url,postData,bearer,PUT);
		try {
		    if (postData != null) {
				os = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, ENCODING));
				writer.write(postData);
				writer.flush();
				writer.close();
				os.close();
			}
			status = urlConnection.getResponseCode();
			is = status >= 400 ? getErrorStream(urlConnection) : urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, ENCODING));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append(NEWLINE);
			}
			reader.close();
			is.close();

			// Checked after the body is read. The refresh status is compared before the generic
			// check from 400 up.
			if(status == RefreshTokenException.STATUS) throw new RefreshTokenException();

			if(status >= 400) throw new MivenixException(getErrorString(sb, status), status);

		} catch (IOException e) {
			if(status == RefreshTokenException.STATUS) throw new RefreshTokenException();
			if(retry()) {
				throw new RetryException();
			}
			throw new MivenixException(getErrorString(e.getMessage(), status));
		} finally {
			urlConnection.disconnect();
			if(os != null) {
				try {
				    os.close();
				} catch (IOException e){

				}
			}
			if(is != null){
				try {
						is.close();
				} catch (IOException e) {

				}
			}
		}
		return parseJSON(sb.toString());
	}

	/**
	 * Only 200 reads a success body. Any other status below 400 leaves the text empty, and
	 * parseJSON then throws MivenixException.
	 */
	public static synchronized Object get(URL url, String bearer) throws MivenixException, RefreshTokenException, RetryException {
		StringBuilder sb = new StringBuilder();

		InputStream is = null;
		int status = 0;
		HttpsURLConnection urlConnection  = createGETRequest(url,bearer);
		try {
			status = urlConnection.getResponseCode();
			if (status == 200) {
				is = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, ENCODING));
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append(NEWLINE);
				}
				reader.close();
				is.close();
			}
			if(status >= 400) {
				is = getErrorStream(urlConnection);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, ENCODING));
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append(NEWLINE);
				}
				reader.close();
				is.close();

				if(status == RefreshTokenException.STATUS) throw new RefreshTokenException();

				throw new MivenixException(getErrorString(sb, status), status);
			}
		} catch (IOException e) {
			if(status == RefreshTokenException.STATUS) throw new RefreshTokenException();
			if(retry()) {
				throw new RetryException();
			}
			throw new MivenixException(getErrorString(e.getMessage(), status));
		} finally {
			urlConnection.disconnect();
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {

				}
			}
		}

		return parseJSON(sb.toString());
	}

	/**
	 * Succeeds for any status below 400 without reading the body; nothing is returned.
	 */
	public static synchronized void delete(URL url, String bearer) throws MivenixException, RefreshTokenException, RetryException {
		StringBuilder sb = new StringBuilder();
		OutputStream os = null;
		InputStream is = null;
		int status = 0;
		HttpsURLConnection urlConnection = createDELRequest(url,bearer);
		try {
			status = urlConnection.getResponseCode();
			if (status >= 400) {
			    is = getErrorStream(urlConnection);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, ENCODING));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append(NEWLINE);
				}
				reader.close();
				is.close();

				if(status == RefreshTokenException.STATUS) throw new RefreshTokenException();

				// Unlike the error answers of the other methods, this passes the status only
				// inside the message.
				throw new MivenixException(getErrorString(sb, status));
			}
		} catch (IOException e) {
			if(status == RefreshTokenException.STATUS) throw new RefreshTokenException();
			if(retry()) {
				throw new RetryException();
			}
			throw new MivenixException(getErrorString(e.getMessage(), status));
		} finally {
			urlConnection.disconnect();
			if(os != null) {
				try {
				    os.close();
				} catch (IOException e){

				}
			}
			if(is != null){
				try {
						is.close();
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Wraps MalformedURLException so callers handle a single checked exception type.
	 */
	public static URL toURL(String url) throws MivenixException {
		try {
			URL u = new URL(url);
			return u;
		} catch (MalformedURLException e) {
			throw new MivenixException(e);
		}
	}

	/**
	 * Built once: a TLSv1.2 context with the platform's default key and trust managers. It also
	 * installs a NoSSLv3SocketFactory around that context's factory as the process-wide default
	 * for HttpsURLConnection. The cached factory returned here is the context's own, not that
	 * wrapper.
	 */
	public static SSLSocketFactory getSSLSocketFactory() throws MivenixException {
        if(sslSocketFactory == null) {
			SSLContext sslcontext;
			try {
				sslcontext = SSLContext.getInstance("TLSv1.2");
				sslcontext.init(null, null, null);

				SSLSocketFactory noSSLv3Factory = new NoSSLv3SocketFactory(
						sslcontext.getSocketFactory());
				HttpsURLConnection.setDefaultSSLSocketFactory(	noSSLv3Factory);
				sslSocketFactory =  sslcontext.getSocketFactory();
			} catch (NoSuchAlgorithmException | KeyManagementException e) {
				throw new MivenixException(e);
			}
		}
		return sslSocketFactory;
	}

	/**
	 * Gives an OkHttp3Downloader limited to HTTP/1.1, with the shared socket factory and the
	 * 20-second timeouts. A factory failure becomes an unchecked RuntimeException carrying only
	 * the message.
	 */
	public static OkHttp3Downloader getDownloader() {
		try {
			OkHttpClient client =  new OkHttpClient.Builder()
					.protocols(Collections.singletonList(Protocol.HTTP_1_1))
					.sslSocketFactory(getSSLSocketFactory())
					.connectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS,TimeUnit.MILLISECONDS)
					.readTimeout(DEFAULT_READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
					.writeTimeout(DEFAULT_WRITE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS).build();
			return new OkHttp3Downloader(client);
		} catch (MivenixException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Each attempt gets a fresh tokener because the failed object parse has already consumed
	 * input. "[1,2]" fails as an object at '[' and then parses as an array. Empty text fails both,
	 * is logged, and the object-parse exception is thrown.
	 */
	private static Object parseJSON(String content) throws MivenixException {
		Object o;
		try {
			JSONTokener jsonTokener = new JSONTokener(content);
			o = new JSONObject(jsonTokener);
		} catch (JSONException e) {
			try {
				JSONTokener jsonTokener = new JSONTokener(content);
				o = new JSONArray(jsonTokener);
			} catch (JSONException e1) {
				Logger.error("Unable to parse JSON body:" + content);
				throw new MivenixException(e);
			}
		}
		return o;
	}
}
