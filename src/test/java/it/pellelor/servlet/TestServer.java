/*
 * Gives all tests one shared server and the helpers to talk to it. start is synchronized and
 * returns at once after the first call, and each helper goes through it, so tests can run in any
 * order. The static base and context stay set for the rest of the JVM. Other helpers build XML
 * requests, send them over HttpURLConnection into an Answer, and parse XML answers back into
 * models.
 */
package it.pellelor.servlet;

import it.pellelor.models.AbstractModel;
import it.pellelor.models.AbstractModelResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Logger;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Starts, once per test run, embedded Tomcat on a free port of this machine with the webapp of
 * src/main/webapp, its web.xml and context.xml. The proxy's redirectUrl points at this server's
 * /api; /missing-proxy/* is one more proxy whose target does not exist, and /local-proxy/* forwards
 * to /api inside the webapp.
 */
public class TestServer {

	/**
	 * Null until start has run; start tests it to run only once.
	 */
	public static String base;
	static Context context;

	public static class Answer {
		public int code;
		public byte[] bytes;
		/**
		 * Only the name=value part of Set-Cookie, or null if the answer set none.
		 */
		public String cookie;
		public HttpURLConnection connection;

		public String text() {
			return new String(bytes, StandardCharsets.UTF_8);
		}
	}

	public static synchronized String start() throws Exception {
		if (base != null) return base;
		int port;
		// Port 0 makes the OS pick a free port; the socket is closed so Tomcat can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		base = "http://localhost:" + port + "/generic-servlet";
		// Old logs are cleared; files inside subfolders are deleted first because File.delete does
		// not remove a non-empty folder. listFiles is null when the folder does not exist yet.
		for (File file : logDir().listFiles() != null ? logDir().listFiles() : new File[0]) {
			if (file.isDirectory()) for (File archive : file.listFiles()) archive.delete();
			file.delete();
		}
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		tomcat.setPort(port);
		// getConnector creates the HTTP connector on the chosen port.
		tomcat.getConnector();
		// Naming is enabled so the webapp's env-entries can be looked up.
		tomcat.enableNaming();
		tomcat.setAddDefaultWebXmlToWebapp(false);
		context = tomcat.addWebapp("/generic-servlet", new File("src/main/webapp").getAbsolutePath());
		((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
		// At CONFIGURE_START the web.xml servlets exist but have not started yet, so the proxy's
		// redirectUrl and the two added proxies take effect when they start.
		context.addLifecycleListener(event -> {
			if (!Lifecycle.CONFIGURE_START_EVENT.equals(event.getType())) return;
			((Wrapper) context.findChild("proxy")).addInitParameter("redirectUrl", base + "/api");
			// The missing proxy targets a path that does not exist on this server; the local one
			// is given a path with no host.
			for (String[] proxy : new String[][] { { "missing", base + "/missing" }, { "local", "/generic-servlet/api" } }) {
				Wrapper wrapper = context.createWrapper();
				wrapper.setName(proxy[0] + "Proxy");
				wrapper.setServletClass("example.ExampleServlet");
				wrapper.addInitParameter("redirectUrl", proxy[1]);
				context.addChild(wrapper);
				context.addServletMappingDecoded("/" + proxy[0] + "-proxy/*", proxy[0] + "Proxy");
			}
		});
		tomcat.start();
		return base;
	}

	public static GenericServlet api() throws Exception {
		start();
		// Returns the live servlet instance, so tests can change its configuration and resources
		// directly.
		return (GenericServlet) ((Wrapper) context.findChild("api")).getServlet();
	}

	/**
	 * The api servlet's env-entries, for a test that sets one for a while.
	 */
	public static Hashtable env() throws Exception {
		// Returns the servlet's table itself, not a copy, so a put changes what the servlet sees
		// until it is removed.
		return api().getContextResources();
	}

	/**
	 * Logs as the webapp does: the log's filter takes only events of threads whose context class
	 * loader is the webapp's.
	 */
	public static void log(String message) {
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// The webapp's loader is set only for the logging call and is restored in finally, even if
		// logging throws.
		thread.setContextClassLoader(context.getLoader().getClassLoader());
		try {
			Logger.getLogger("test").info(message);
		} finally {
			thread.setContextClassLoader(loader);
		}
	}

	public static File logDir() {
		return new File("target/tomcat/logs").getAbsoluteFile();
	}

	/**
	 * headers are name, value pairs.
	 */
	public static Answer call(String method, String path, byte[] body, String... headers) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(start() + path).openConnection();
		// Redirects are not followed, so a test sees the 3xx code and its headers itself.
		connection.setInstanceFollowRedirects(false);
		connection.setReadTimeout(60000);
		connection.setRequestMethod(method);
		// headers are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) connection.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		Answer answer = new Answer();
		answer.connection = connection;
		// getResponseCode sends the request and waits for the status.
		answer.code = connection.getResponseCode();
		String setCookie = connection.getHeaderField("Set-Cookie");
		if (setCookie != null) answer.cookie = setCookie.split(";")[0];
		// Codes from 400 up come from the error stream, which may be null; then bytes is empty.
		InputStream in = answer.code < 400 ? connection.getInputStream() : connection.getErrorStream();
		answer.bytes = in != null ? readAll(in) : new byte[0];
		return answer;
	}

	public static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) bytes.write(buffer, 0, n);
		// The stream is closed after it is read to the end.
		in.close();
		return bytes.toByteArray();
	}

	public static Answer post(String path, String body, String... headers) throws Exception {
		return call("POST", path, body.getBytes(StandardCharsets.UTF_8), headers);
	}

	public static Answer get(String path, String cookie) throws Exception {
		return cookie == null ? call("GET", path, null) : call("GET", path, null, "Cookie", cookie);
	}

	/**
	 * An XML request with the given XML attributes (name="select" echoOn="true"...) and children.
	 */
	public static String request(String attributes, String children) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<AbstractModelRequest class=\"it.pellelor.models.AbstractModelRequest\" " + attributes + ">" + children + "</AbstractModelRequest>";
	}

	public static String notes(String... texts) {
		StringBuilder elements = new StringBuilder("<elements>");
		// The text is inserted without XML escaping, so callers pass only text that is valid
		// inside an attribute.
		for (String text : texts) elements.append("<Note class=\"example.Note\" text=\"").append(text).append("\"/>");
		return elements.append("</elements>").toString();
	}

	public static AbstractModelResponse xml(Answer answer) {
		return (AbstractModelResponse) AbstractModel.instanceFromXml(new ByteArrayInputStream(answer.bytes));
	}

	/**
	 * The session cookie of GET /api/admin, which opens the info page and its tools.
	 */
	public static String admin() throws Exception {
		// Only the session cookie is returned; the answer's body is dropped.
		return get("/api/admin", null).cookie;
	}
}
