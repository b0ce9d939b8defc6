package it.pellelor.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Sends a request body on to another URL and copies the answer back. Unless sessionless, it keeps
 * the session cookie the target sets and sends it on later calls.
 */
public class HttpConnection {

	boolean sessionless = true;
	int timeout;
	String cookie;

	public void setSessionless(boolean sessionless) {
		this.sessionless = sessionless;
	}

	/**
	 * Connect and read timeout in milliseconds; 0 waits for ever.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Copies a 2xx answer's body to out and returns null, else returns { code, message }.
	 */
	public String[] redirect(URL url, String method, String contentType, String acceptLanguage, boolean compressed, String requestId, int retry, int maxRetry, InputStream in, OutputStream out) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestMethod(method);
		if (contentType != null) connection.setRequestProperty("Content-Type", contentType);
		if (acceptLanguage != null) connection.setRequestProperty("Accept-Language", acceptLanguage);
		if (compressed) connection.setRequestProperty("Compressed", "true");
		if (requestId != null) {
			connection.setRequestProperty("Request-id", requestId);
			connection.setRequestProperty("Retry", Integer.toString(retry));
			connection.setRequestProperty("MaxRetry", Integer.toString(maxRetry));
		}
		if (!sessionless && cookie != null) connection.setRequestProperty("Cookie", cookie);
		if ("POST".equals(method) || "PUT".equals(method)) {
			connection.setDoOutput(true);
			copy(in, connection.getOutputStream());
			connection.getOutputStream().close();
		}
		int code = connection.getResponseCode();
		List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
		if (!sessionless && cookies != null) {
			for (String setCookie : cookies) {
				if (setCookie.startsWith("JSESSIONID=")) cookie = setCookie.split(";")[0];
			}
		}
		if (code < 200 || code > 299) {
			String[] error = new String[] { Integer.toString(code), connection.getResponseMessage() };
			connection.disconnect();
			return error;
		}
		InputStream answer = connection.getInputStream();
		copy(answer, out);
		answer.close();
		return null;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
		out.flush();
	}
}
