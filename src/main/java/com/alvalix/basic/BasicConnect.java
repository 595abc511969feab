/*
 * Blocking HTTP helpers: get fetches a URL's body as bytes, post sends a UTF-8 string body and
 * returns the reply as text, and showHexString prints bytes to standard error. Both requests use
 * 5-second connect and read timeouts, and each turns failures or non-200 replies into an
 * empty-style result instead of throwing.
 */
package com.alvalix.basic;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BasicConnect {
	
	/**
	 * Returns the body only for a 200 response. A malformed URL, a setup failure, a non-200 code
	 * or a read error all yield an empty array, so callers cannot tell these cases from an empty
	 * body.
	 */
	public static byte[] get(String urls) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		URL url = null;
		HttpURLConnection http = null;
		try {
			url = new URL(urls);
		} catch (MalformedURLException e) {
			return out.toByteArray();
		}
		// connection setup failures return an empty result silently
		try {
			http = (HttpURLConnection) url.openConnection();
			http.setConnectTimeout(5000);
			http.setReadTimeout(5000);
			http.setRequestMethod("GET");
		} catch (IOException e) {
			if (http != null) {
				http.disconnect();
			}
			return out.toByteArray();
		}
		try {
			if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = http.getInputStream();
				byte[] buf = new byte[256];
				int t = 0;
				// Copies in 256-byte chunks until read returns -1; for example, a 600-byte body
				// arrives as 256, 256 and 88.
				while ((t = is.read(buf)) != -1) {
					out.write(buf, 0, t);
				}
			}
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
			e.printStackTrace();
			// Drops bytes already read, so a failed read returns an empty array rather than a
			// truncated body.
			out.reset();
		} finally {
			http.disconnect();
		}
		return out.toByteArray();
	}

	public static void showHexString(byte[] bs) {
		StringBuffer buf = new StringBuffer();
		for (byte b : bs) {
			// Masking with 0xff turns a negative byte such as -1 into 255, so it prints as 0xFF.
			buf.append(String.format("0x%02X", b & 0xff)).append(", ");
		}
		System.err.println("showHexString="+buf.toString());
	}

	/**
	 * setDoOutput(true) makes HttpURLConnection send the UTF-8 body as a POST. Any exception or
	 * non-200 reply leaves the result empty, and an empty result is returned as the literal text
	 * "null", so callers test for that string.
	 */
	public static String post(String urls, String data) {
		URL url = null;
		HttpURLConnection http = null;
		String result = "";
		try {
			url = new URL(urls);
			http = (HttpURLConnection) url.openConnection();
			http.setDoInput(true);
			http.setDoOutput(true);
			http.setUseCaches(false);
			http.setConnectTimeout(5000);
			http.setReadTimeout(5000);

			http.connect();
			OutputStreamWriter osw = new OutputStreamWriter(http.getOutputStream(), "utf-8");
			osw.write(data);
			osw.flush();
			osw.close();
			// get result
			if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream(), "utf-8"));
				char[] buf = new char[256];
				int t = 0;
				while ((t = in.read(buf)) != -1) {
					// Only the t chars read in this pass are appended, because the buffer tail may
					// still hold chars from an earlier pass.
					result += new String(buf, 0, t);
				}
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		} finally {
			if (http != null) {
				http.disconnect();
			}
		}
		if (result == null) {
			result = "null";
		}
        if (result.length() == 0) {
            result = "null";
        }
		return result;
	}

}
