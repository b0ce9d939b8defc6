/*
 * Tests the model library without going through the servlet: reading models from XML, and writing
 * them as XML or JSON in each format option and reading them back. It also covers shared instances
 * written as references, errors for unknown classes and attributes, the per-class and global
 * instance limits, live-instance counts, and containers. Requests are built with TestServer's
 * request and notes helpers, and assertSameRequest compares a round-tripped request field by
 * field.
 */
package it.pellelor.models;

import static it.pellelor.servlet.TestServer.notes;
import static it.pellelor.servlet.TestServer.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import example.ExampleServlet;
import example.Note;
import it.pellelor.servlet.TestServer;
import it.pellelor.servlet.models.Request;
import it.pellelor.servlet.models.ServletConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

public class ModelsTest {

	/**
	 * A model with a single attribute, an array of Note of kind 2 like the elements arrays of
	 * requests and results, used by the container test.
	 */
	public static class NoteList extends AbstractModel {
		public static final Attribute[] attributes = AbstractModel.buildAttributes(NoteList.class, new Attribute[] {
				new Attribute("notes", Note[].class, false, 2) });
	}

	static AbstractModel read(String xml) {
		return AbstractModel.instanceFromXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The leading false, false, true arguments stay fixed in every call; the tests vary only
	 * duplicateInstances, briefTags, oldVersion and doublingBackslash.
	 */
	static String xml(AbstractModel model, boolean duplicateInstances, boolean briefTags, boolean oldVersion, boolean doublingBackslash) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.toXml(out, null, false, false, true, duplicateInstances, briefTags, oldVersion, doublingBackslash);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static byte[] json(AbstractModel model, boolean duplicateInstances, boolean briefTags) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.toJson(out, null, false, false, true, duplicateInstances, briefTags);
		return out.toByteArray();
	}

	static AbstractModelRequest fromJson(byte[] json) {
		return AbstractModelRequest.instanceFromJson(new ByteArrayInputStream(json), null, false);
	}

	/**
	 * Holds an ampersand, an angle bracket, quotes, a newline, a tab and a backslash, each of
	 * which needs escaping in XML or JSON; the XML literal in the round-trip test encodes it with
	 * entities.
	 */
	static final String TEXT = "a & <b> \"c\"\n\td\\e";

	static void assertSameRequest(AbstractModelRequest expected, AbstractModelRequest actual) {
		assertEquals(expected.getName(), actual.getName());
		assertEquals(expected.getTimeStamp().getTimeInMillis(), actual.getTimeStamp().getTimeInMillis());
		assertTrue(actual.isEchoOn());
		assertEquals(TEXT, ((Note) actual.getElementAt(0)).getText());
		assertEquals(Integer.valueOf(7), ((Note) actual.getElementAt(0)).getId());
	}

	@Test
	public void servletconfigXmlIsReadIntoAServletConfiguration() {
		ServletConfiguration configuration = (ServletConfiguration) AbstractModel.instanceFromXml(ExampleServlet.class.getResourceAsStream("resources/properties/servletconfig.xml"));
		assertEquals("selectNotes", configuration.getRequestByName("select").getMethod());
		assertNull(configuration.getRequestByName("delete"));
		assertEquals("example.Notes", configuration.getOrderedImplicitClasses()[0].getName());
		// Attribute indexes are positions in the declared array: oldAbstractModel is the tenth
		// attribute of AbstractModelRequest, so its index is 9.
		assertEquals(3, Request.ORACLE_STORED_PROCEDURE);
		assertEquals(9, AbstractModelRequest.OLD_ABSTRACT_MODEL);
	}

	@Test
	public void everyFormatVariantReadsBack() throws Exception {
		AbstractModelRequest request = (AbstractModelRequest) read(request("name=\"select\" timeStamp=\"2026-12-18T10:00:00.123+0100\" echoOn=\"true\"",
				"<elements><Note class=\"example.Note\" id=\"7\" text=\"a &amp; &lt;b> &quot;c&quot;&#10;&#9;d\\e\"/></elements>"));
		assertSameRequest(request, request);
		// Every combination of briefTags and oldVersion is written as XML with duplicate instances
		// and read back, and JSON is checked with and without brief tags.
		for (boolean briefTags : new boolean[] { false, true }) {
			for (boolean oldVersion : new boolean[] { false, true }) {
				assertSameRequest(request, (AbstractModelRequest) read(xml(request, true, briefTags, oldVersion, false)));
			}
			assertSameRequest(request, fromJson(json(request, true, briefTags)));
		}
		// With brief tags an attribute's name becomes 'A' plus its index: name, index 1, is
		// written as B; elements, index 6, as G; and the note's id, index 0, as A.
		assertTrue(xml(request, true, true, false, false).contains(" B=\"select\""));
		assertTrue(xml(request, true, true, false, false).contains("<G><Note class=\"example.Note\" A=\"7\""));
		assertTrue(new String(json(request, true, true), StandardCharsets.UTF_8).startsWith("{\"A\":\"2026-12-18T"));
		// The old version writes the time stamp as epoch milliseconds instead of ISO text, and
		// doublingBackslash turns the single backslash in d\e into two.
		assertTrue(xml(request, true, false, true, false).contains(" timeStamp=\"" + request.getTimeStamp().getTimeInMillis() + "\""));
		assertTrue(xml(request, true, false, false, true).contains("d\\\\e\""));

		ByteArrayOutputStream out = new ByteArrayOutputStream(), log = new ByteArrayOutputStream(), readLog = new ByteArrayOutputStream();
		// Compressed JSON with a log stream: the log receives the uncompressed JSON, byte for byte
		// what json() writes, and reading the compressed bytes with a log reproduces the same log.
		request.toJson(out, log, true, false, true, true, false);
		assertTrue(Arrays.equals(json(request, true, false), log.toByteArray()));
		assertSameRequest(request, AbstractModelRequest.instanceFromJson(new ByteArrayInputStream(out.toByteArray()), readLog, true));
		assertTrue(Arrays.equals(log.toByteArray(), readLog.toByteArray()));
		out.reset();
		request.toXml(out, null, true, false, true, true, false, false);
		// Compressed XML is a zlib stream, so InflaterInputStream recovers the document, which
		// starts with its XML declaration.
		byte[] inflated = TestServer.readAll(new InflaterInputStream(new ByteArrayInputStream(out.toByteArray())));
		assertTrue(new String(inflated, StandardCharsets.UTF_8).startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
		assertSameRequest(request, (AbstractModelRequest) AbstractModel.instanceFromXml(new ByteArrayInputStream(out.toByteArray()), null, true));
	}

	@Test
	public void aModelMetAgainIsWrittenAsAReferenceToItsFirstPlace() {
		// ref="2" points back to the Note met earlier, so reading yields the same object at both
		// places. The writer emits the same ref="2", and both the XML and the JSON round trip keep
		// the sharing.
		AbstractModelRequest request = (AbstractModelRequest) read(request("name=\"select\"",
				"<elements><Note class=\"example.Note\" text=\"x\"/><Note class=\"example.Note\" ref=\"2\"/></elements>"));
		assertSame(request.getElementAt(0), request.getElementAt(1));
		String referenced = xml(request, false, false, false, false);
		assertTrue(referenced.contains("<Note class=\"example.Note\" ref=\"2\"/>"));
		AbstractModelRequest back = (AbstractModelRequest) read(referenced);
		assertSame(back.getElementAt(0), back.getElementAt(1));
		back = fromJson(json(request, false, false));
		assertSame(back.getElementAt(0), back.getElementAt(1));

		// With duplicateInstances the shared note is written in full at both places, so reading it
		// back gives two separate Notes with the same text.
		back = (AbstractModelRequest) read(xml(request, true, false, false, false));
		assertNotSame(back.getElementAt(0), back.getElementAt(1));
		assertEquals("x", ((Note) back.getElementAt(1)).getText());
	}

	@Test
	public void anUnknownClassOrAttributeIsAnErrorNamingIt() {
		// An unknown class fails with an UndeclaredThrowableException whose cause's message is the
		// class name; an undeclared attribute fails with an IllegalArgumentException naming the
		// attribute and the class.
		try {
			read(request("name=\"select\"", "<elements><Note class=\"example.Nope\"/></elements>"));
			fail();
		} catch (UndeclaredThrowableException e) {
			assertEquals("example.Nope", e.getUndeclaredThrowable().getMessage());
		}
		try {
			read(request("name=\"select\" colour=\"red\"", notes("x")));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Attribute colour not declared by it.pellelor.models.AbstractModelRequest", e.getMessage());
		}
	}

	@Test
	public void creatingAModelPastALimitThrows() {
		try {
			// The limits are static and shared, so finally resets both to -1, which turns them
			// off, as the Note created after it shows.
			AbstractModel.setMaxInstancesPerClass(0);
			try {
				new Note();
				fail();
			} catch (RuntimeException e) {
				assertEquals("Max instances per class (0) reached creating example.Note", e.getMessage());
			}
			// Turning the per-class limit off first ensures that the second failure comes from the
			// global limit.
			AbstractModel.setMaxInstancesPerClass(-1);
			AbstractModel.setGlobalMaxInstances(0);
			try {
				new Note();
				fail();
			} catch (RuntimeException e) {
				assertEquals("Global max instances (0) reached creating example.Note", e.getMessage());
			}
		} finally {
			AbstractModel.setMaxInstancesPerClass(-1);
			AbstractModel.setGlobalMaxInstances(-1);
		}
		new Note();
	}

	@Test
	public void liveInstancesAreCountedUntilCollected() throws Exception {
		Note[] notes = new Note[1000];
		for (int i = 0; i < notes.length; i++) notes[i] = new Note();
		int live = AbstractModel.getCurrentInstancesPerClass(Note.class);
		assertTrue(live >= notes.length);
		assertTrue(Arrays.asList(AbstractModel.getCurrentClasses()).contains(Note.class));
		notes = null;
		// Drops the only references, then runs gc up to 50 times, 100 ms apart, until the live
		// count falls by the 1000 released notes; the count follows collection.
		for (int i = 0; i < 50 && AbstractModel.getCurrentInstancesPerClass(Note.class) > live - 1000; i++) {
			System.gc();
			Thread.sleep(100);
		}
		assertTrue(AbstractModel.getCurrentInstancesPerClass(Note.class) <= live - 1000);
	}

	@Test
	public void aContainerHoldsOnlyOneArrayOfModels() {
		NoteList list = (NoteList) read("<NoteList class=\"" + NoteList.class.getName() + "\"><notes>"
				+ "<Note class=\"example.Note\" text=\"first\"/></notes></NoteList>");
		// NoteList, which declares only one array of models, reports itself as a container, and
		// get(0) returns the first element of that array; the Note inside is not a container.
		assertTrue(list.isContainer());
		assertEquals("first", ((Note) list.get(0)).getText());
		assertTrue(list.getArray(0) instanceof Note[]);
		assertFalse(list.get(0).isContainer());
	}
}
