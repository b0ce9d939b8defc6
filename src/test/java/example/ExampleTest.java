/*
 * Runs end-to-end checks against the example notes servlet at /api through TestServer. Each test
 * posts an XML request built with request and notes, parses the XML answer into an
 * AbstractModelResponse, and checks the result code, the description and the echoed or selected
 * notes. Tests that read data back tag their notes with a token made from System.nanoTime, so rows
 * that other tests leave in the shared database don't match.
 */
package example;

import static it.pellelor.servlet.TestServer.notes;
import static it.pellelor.servlet.TestServer.post;
import static it.pellelor.servlet.TestServer.request;
import static it.pellelor.servlet.TestServer.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import it.pellelor.models.AbstractModel;
import it.pellelor.models.AbstractModelResponse;
import it.pellelor.models.AbstractModelResult;
import it.pellelor.servlet.TestServer.Answer;

import org.junit.Test;

public class ExampleTest {

	/**
	 * Posts a select that carries one note whose text is the search string; the result's elements
	 * are the notes that match.
	 */
	static AbstractModelResult select(String text) throws Exception {
		return xml(post("/api", request("name=\"select\" version=\"2.16.0\"", notes(text)))).getResult();
	}

	/**
	 * Inserts one note with echoOn set, so the answer carries the request back, and returns the
	 * echoed note with the id the insert gave it.
	 */
	static Note inserted(String text) throws Exception {
		return (Note) xml(post("/api", request("name=\"insert\" echoOn=\"true\"", notes(text)))).getRequest().getElementAt(0);
	}

	@Test
	public void insertAnswersOkWithTheNewIdsInTheEcho() throws Exception {
		Answer answer = post("/api", request("name=\"insert\" version=\"2.16.0\" echoOn=\"true\"", notes("insert one", "insert two")));
		assertEquals("text/xml", answer.connection.getContentType());
		AbstractModelResponse response = xml(answer);
		assertEquals("OK", response.getResult().getCode());
		assertEquals("Request completed.", response.getResult().getDescr());
		AbstractModel[] echoed = response.getRequest().getElements();
		assertEquals("insert two", ((Note) echoed[1]).getText());
		// Different ids show that each inserted note got its own id written back into the echo.
		assertNotEquals(((Note) echoed[0]).getId(), ((Note) echoed[1]).getId());
	}

	@Test
	public void selectReturnsTheNotesContainingTheText() throws Exception {
		String token = "select" + System.nanoTime();
		inserted("a " + token + " a");
		inserted(token + " b");
		// "select c" lacks the token, so only two of the three notes match, and the assertion
		// below expects them in insertion order.
		inserted("select c");
		AbstractModelResult result = select(token);
		assertEquals("OK", result.getCode());
		assertEquals(2, result.getElements().length);
		assertEquals(token + " b", ((Note) result.getElements()[1]).getText());
	}

	@Test
	public void updateChangesTheTextWhereIdAndOldTextMatch() throws Exception {
		String token = "update" + System.nanoTime();
		Note note = inserted(token + " old");
		// The old model names the note by its id and old text. The first update gives a wrong old
		// text, so it still answers OK but leaves the text unchanged; only the second, with the
		// matching old text, replaces it.
		String update = request("name=\"update\"", "<oldAbstractModel><Note class=\"example.Note\" id=\"" + note.getId() + "\" text=\"%s\"/></oldAbstractModel>"
				+ "<newAbstractModel><Note class=\"example.Note\" text=\"%s\"/></newAbstractModel>");
		assertEquals("OK", xml(post("/api", String.format(update, token + " other", token + " lost"))).getResult().getCode());
		assertEquals(token + " old", ((Note) select(token).getElements()[0]).getText());
		assertEquals("OK", xml(post("/api", String.format(update, token + " old", token + " new"))).getResult().getCode());
		assertEquals(token + " new", ((Note) select(token).getElements()[0]).getText());
	}

	@Test
	public void undeclaredRequestAnswersUR() throws Exception {
		AbstractModelResult result = xml(post("/api", request("name=\"delete\"", notes("x")))).getResult();
		assertEquals("UR", result.getCode());
		assertEquals("Unknown request.", result.getDescr());
	}

	@Test
	public void requestWithoutElementsAnswersERWithoutEcho() throws Exception {
		AbstractModelResponse response = xml(post("/api", request("name=\"insert\"", "")));
		assertEquals("ER", response.getResult().getCode());
		assertEquals("Request without parameter.", response.getResult().getDescr());
		assertNull(response.getRequest());
	}

	@Test
	public void emptyBodyAnswers204() throws Exception {
		// An empty body gets HTTP 204 instead of an XML answer.
		assertEquals(204, post("/api", "").code);
	}

	@Test
	public void retryWithTheSameRequestIdAnswersFromTheCache() throws Exception {
		String token = "retry" + System.nanoTime();
		String insert = request("name=\"insert\" echoOn=\"true\"", notes(token));
		// The same Request-id, together with the Retry header and the first answer's cookie, makes
		// the servlet replay the cached answer: the bytes are equal and the note is stored once.
		Answer first = post("/api", insert, "Request-id", token);
		Answer retry = post("/api", insert, "Request-id", token, "Retry", "1", "Cookie", first.cookie);
		assertEquals(first.text(), retry.text());
		assertEquals(1, select(token).getElements().length);
	}
}
