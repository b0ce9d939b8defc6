/*
 * Tests the proxy servlets that forward requests to /api over HTTP. A request retried through
 * /proxy must get the cached first answer and store the note only once, and an HTTP error from the
 * target must reach the caller with its status code.
 */
package it.pellelor.http;

import static it.pellelor.servlet.TestServer.notes;
import static it.pellelor.servlet.TestServer.post;
import static it.pellelor.servlet.TestServer.request;
import static it.pellelor.servlet.TestServer.xml;
import static org.junit.Assert.assertEquals;

import it.pellelor.servlet.TestServer.Answer;

import org.junit.Test;

public class HttpConnectionTest {

	@Test
	public void theProxySendsRequestsOnKeepingOneApiSession() throws Exception {
		String token = "proxy" + System.nanoTime();
		String insert = request("name=\"insert\" echoOn=\"true\"", notes(token));
		Answer first = post("/proxy", insert, "Request-id", token);
		assertEquals("OK", xml(first).getResult().getCode());
		Answer retry = post("/proxy", insert, "Request-id", token, "Retry", "1", "Cookie", first.cookie);
		assertEquals(first.text(), retry.text());
		// Both a direct /api select and a /local-proxy select find exactly one note, so the retry
		// was not executed again.
		assertEquals(1, xml(post("/api", request("name=\"select\"", notes(token)))).getResult().getElements().length);
		assertEquals(1, xml(post("/local-proxy", request("name=\"select\"", notes(token)))).getResult().getElements().length);
	}

	@Test
	public void anHttpErrorOfTheTargetIsPassedOn() throws Exception {
		assertEquals(404, post("/missing-proxy", request("name=\"insert\"", notes("lost"))).code);
	}
}
