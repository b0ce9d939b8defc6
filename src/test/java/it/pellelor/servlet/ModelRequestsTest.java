/*
 * Tests the api servlet through the shared embedded server from TestServer. They cover JSON and
 * XML answers, deflated bodies, the briefTags and reusedInstances env entries, how the request
 * version changes escaping and time stamps, the wrapped request's reader, and a commit that fails.
 * The server lives for the whole run, so a test that changes env entries or the servlet
 * configuration undoes the change in a finally block. Log checks read only what was appended after
 * an offset taken before the request.
 */
package it.pellelor.servlet;

import static it.pellelor.servlet.TestServer.call;
import static it.pellelor.servlet.TestServer.notes;
import static it.pellelor.servlet.TestServer.post;
import static it.pellelor.servlet.TestServer.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.pellelor.models.AbstractModel;
import it.pellelor.models.AbstractModelResponse;
import it.pellelor.models.AbstractModelResult;
import it.pellelor.servlet.TestServer.Answer;
import it.pellelor.servlet.models.ImplicitClass;
import it.pellelor.servlet.models.Request;
import it.pellelor.servlet.models.ServletConfiguration;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ModelRequestsTest {

	/**
	 * The %s is filled with the note text by String.format; echoOn is true, so the answer also
	 * carries the request under "request".
	 */
	static final String SELECT_JSON = "{\"name\":\"select\",\"version\":\"2.16.0\",\"echoOn\":\"true\",\"elements\":[{\"class\":\"example.Note\",\"text\":\"%s\"}]}";

	static File log() {
		return new File(TestServer.logDir(), "generic-servlet.log");
	}

	/**
	 * Returns the text appended to the log since offset by reading the remaining length minus
	 * offset bytes; the int cast limits this to less than 2 GB.
	 */
	static String logFrom(long offset) throws Exception {
		try (RandomAccessFile file = new RandomAccessFile(log(), "r")) {
			file.seek(offset);
			byte[] bytes = new byte[(int) (file.length() - offset)];
			file.readFully(bytes);
			return new String(bytes, StandardCharsets.UTF_8);
		}
	}

	@Test
	public void aJsonRequestIsAnsweredInJson() throws Exception {
		TestServer.start();
		// The offset is taken before posting, so logFrom sees only what this request logged.
		long offset = log().length();
		Answer answer = post("/api", String.format(SELECT_JSON, "json"));
		assertEquals("application/json", answer.connection.getContentType());
		JsonObject response = JsonParser.parseString(answer.text()).getAsJsonObject();
		assertEquals("OK", response.getAsJsonObject("result").get("code").getAsString());
		assertEquals("example.Note", response.getAsJsonObject("request").getAsJsonArray("elements").get(0).getAsJsonObject().get("class").getAsString());
		assertTrue(logFrom(offset).contains("Request [select/.Note] arrived"));
	}

	@Test
	public void compressedRequestsAreAnsweredCompressed() throws Exception {
		// The same check runs once with an XML body and once with a JSON body.
		for (String body : new String[] { request("name=\"select\" version=\"2.16.0\"", notes("zip")), String.format(SELECT_JSON, "zip") }) {
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			// DeflaterOutputStream writes the zlib format, which InflaterInputStream below reads
			// back.
			try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// The Compressed header marks the body as deflated, and the answer is expected to echo
			// the header and be deflated too.
			Answer answer = call("POST", "/api", deflated.toByteArray(), "Compressed", "true");
			assertEquals("true", answer.connection.getHeaderField("Compressed"));
			String text = new String(TestServer.readAll(new InflaterInputStream(new ByteArrayInputStream(answer.bytes))), StandardCharsets.UTF_8);
			// The answer's format follows the request's: a JSON request starts its answer with
			// {"name":"select", and an XML one with an XML declaration.
			assertTrue(text, text.startsWith(body.startsWith("{") ? "{\"name\":\"select\"" : "<?xml"));
			assertTrue(text, text.contains("\"OK\""));
		}
	}

	@Test
	public void briefTagsAndReusedInstancesChangeTheAnswer() throws Exception {
		// The second Note does not repeat the text; it carries ref="2".
		String select = request("name=\"select\" version=\"2.16.0\" echoOn=\"true\"",
				"<elements><Note class=\"example.Note\" text=\"twice\"/><Note class=\"example.Note\" ref=\"2\"/></elements>");
		// With reusedInstances at its default, the echoed second note comes back as ref="3"
		// instead of a full copy.
		assertTrue(post("/api", select).text().contains("<Note class=\"example.Note\" ref=\"3\"/>"));
		try {
			// env() is the servlet's own table, so these puts take effect at once; the finally
			// block removes them for later tests.
			TestServer.env().put("reusedInstances", Boolean.FALSE);
			String duplicated = post("/api", select).text();
			assertFalse(duplicated.contains("ref="));
			// split yields one more piece than the number of matches here, so length minus one
			// counts two copies of text="twice".
			assertEquals(2, duplicated.split("text=\"twice\"").length - 1);
			TestServer.env().put("briefTags", Boolean.TRUE);
			String brief = post("/api", select).text();
			// With briefTags the answer uses short names, such as the attribute A for name and the
			// element D.
			assertTrue(brief, brief.contains(" A=\"select\"") && brief.contains("<D><AbstractModelResult"));
			// The short form must still parse back into an AbstractModelResponse.
			AbstractModelResponse response = TestServer.xml(post("/api", select));
			assertEquals("OK", response.getResult().getCode());
		} finally {
			TestServer.env().remove("reusedInstances");
			TestServer.env().remove("briefTags");
		}
	}

	@Test
	public void theRequestVersionSetsBackslashesAndTimestamps() throws Exception {
		// The %s is left for the version; "back\\slash" in Java is text holding a single
		// backslash.
		String select = request("name=\"select\" version=\"%s\" echoOn=\"true\"", notes("back\\slash"));
		// At 2.15.22 and at 2.16 the backslash is echoed doubled; at 2.15.21 it is echoed as is.
		assertTrue(post("/api", String.format(select, "2.15.22")).text().contains("text=\"back\\\\slash\""));
		assertTrue(post("/api", String.format(select, "2.16")).text().contains("text=\"back\\\\slash\""));
		String older = post("/api", String.format(select, "2.15.21")).text();
		assertTrue(older.contains("text=\"back\\slash\""));
		// (?s) lets . match line breaks, so the pattern can span the whole answer. The 2.15.21
		// answer is expected to have a date-like time stamp (four-digit year, dashes, T), while
		// 1.0.0 gets only digits.
		assertTrue(older.matches("(?s).* timeStamp=\"\\d{4}-\\d\\d-\\d\\dT.*"));
		assertTrue(post("/api", String.format(select, "1.0.0")).text().matches("(?s).* timeStamp=\"\\d+\".*"));
	}

	/**
	 * A UTF-8 request with the given body, as the servlet container hands it to GenericServlet.
	 */
	static WrappedHttpServletRequest wrapped(String body) {
		// The bytes are encoded once, so getContentLength reports the UTF-8 byte count, which
		// differs from the char count when é is in the body.
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		// A blocking stream over the bytes: isFinished is true once none are left, isReady is
		// always true, and the read listener is ignored.
		ServletInputStream stream = new ServletInputStream() {
			public int read() {
				return in.read();
			}

			public boolean isFinished() {
				return in.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener readListener) {
			}
		};
		// The proxy answers only getInputStream, getContentLength and getCharacterEncoding; every
		// other method returns null.
		return new WrappedHttpServletRequest((HttpServletRequest) Proxy.newProxyInstance(ModelRequestsTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(proxy, method, arguments) -> method.getName().equals("getInputStream") ? stream : method.getName().equals("getContentLength") ? bytes.length
						: method.getName().equals("getCharacterEncoding") ? "UTF-8" : null));
	}

	@Test
	public void theWrappedRequestReadsTheWholeBodyAndWholeAttributeNames() throws Exception {
		// 10239 'a' chars plus é make 10240 chars but 10241 UTF-8 bytes. readLine must return the
		// line whole and correctly decoded.
		String firstLine = new String(new char[10239]).replace('\0', 'a') + "\u00e9";
		BufferedReader reader = wrapped(firstLine + "\nsecond\n").getReader();
		assertEquals(firstLine, reader.readLine());
		// The reader must also support mark and reset.
		reader.mark(100);
		assertEquals("second", reader.readLine());
		reader.reset();
		assertEquals("second", reader.readLine());
		// username comes before name and ends in "name", so only a match on the whole attribute
		// name gives "select".
		assertEquals("select", wrapped("<AbstractModelRequest class=\"a.Request\" username=\"ann\" name=\"select\"/>").getFirstPartAttributeValue("name"));
	}

	/**
	 * An implicit method whose work cannot be committed: it loses its connection.
	 */
	public static AbstractModelResult lostConnection(AbstractModel[] notes, Connection connection) throws SQLException {
		// Closing the connection before returning OK means the servlet's later commit on it fails.
		connection.close();
		AbstractModelResult result = new AbstractModelResult();
		result.setCode("OK");
		return result;
	}

	@Test
	public void aCommitThatFailsIsNotAnsweredOk() throws Exception {
		// The class is registered as an implicit class with order 2, and a request named like the
		// static method lostConnection is declared. The servlet is expected to answer ER, not OK.
		ServletConfiguration configuration = TestServer.api().servletConfiguration;
		ImplicitClass implicitClass = new ImplicitClass();
		implicitClass.setName(ModelRequestsTest.class.getName());
		implicitClass.setOrder(2);
		Request declared = new Request();
		declared.setName("lostConnection");
		configuration.addImplicitClass(implicitClass);
		configuration.addRequest(declared);
		try {
			assertEquals("ER", TestServer.xml(post("/api", request("name=\"lostConnection\"", notes("lost")))).getResult().getCode());
		} finally {
			configuration.removeImplicitClass(implicitClass);
			configuration.removeRequest(declared);
		}
	}
}
