/*
 * Drives the servlet's admin pages and log tools over HTTP. It checks the alive answer and the
 * start-up log line, the info page, the log-level links with the timer log, the live log tail,
 * flat logging, rollover and archiving of backups, downloads limited to the log directory, the
 * descriptor and thread pages, and the task that drops old logs. Admin pages use the cookie from
 * TestServer.admin, and waitFor polls for conditions that become true asynchronously.
 */
package it.pellelor.servlet;

import static it.pellelor.servlet.ModelRequestsTest.log;
import static it.pellelor.servlet.ModelRequestsTest.logFrom;
import static it.pellelor.servlet.TestServer.admin;
import static it.pellelor.servlet.TestServer.get;
import static it.pellelor.servlet.TestServer.logDir;
import static it.pellelor.servlet.TestServer.notes;
import static it.pellelor.servlet.TestServer.post;
import static it.pellelor.servlet.TestServer.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.pellelor.servlet.TestServer.Answer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipFile;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class InfoPageAndLogToolsTest {

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;


	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * URL-encodes the file's path into the download parameter, and rethrows the encoder's checked
	 * exception unchecked so the method can be used inside expressions.
	 */
	static String download(File file) {
		try {
			return "/api?download=" + URLEncoder.encode(file.getPath(), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 s, then checks once more so that a timeout fails
	 * with the given message.
	 */
	static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(100);
		assertTrue(what, condition.call());
	}

	@Test
	public void itStartsAnswersAliveAndLogsItsContext() throws Exception {
		assertTrue(get("/api", null).text().trim().matches(".* generic-servlet .* is alive\\."));
		String logs = "";
		// The start-up line may sit in the current log or in a rolled backup, so every file whose
		// name starts with generic-servlet.log is read.
		for (File file : logDir().listFiles()) {
			if (file.isFile() && file.getName().startsWith("generic-servlet.log")) logs += read(file);
		}
		assertTrue(logs.matches("(?s).*CONTEXT generic-servlet \\(.*\\) initialized\\..*"));
	}

	@Test
	public void theInfoPageShowsTheServletState() throws Exception {
		String cookie = admin();
		// A request served beforehand makes the Served counter non-zero, which is checked at the
		// end.
		post("/api", request("name=\"select\"", notes("info")));
		Answer answer = get("/api", cookie);
		assertEquals(200, answer.code);
		String page = answer.text();
		// No ?word? placeholder may be left unfilled in the page.
		assertFalse(page.matches("(?s).*\\?[A-Za-z]+\\?.*"));
		for (String shown : new String[] { "<th>File</th><td>" + log().getPath() + "</td>", "<th>Type</th><td>FLAT ", "<th>Max size</th><td>20 MB",
				"Logger: rootLogger, level: ", "<th>Connection type</th><td>DRIVERMANAGER</td>", "<td>jdbc:h2:mem:notes;",
				"<th>Active connections</th><td>0 ", "<BR>it.pellelor.servlet.models.Request(", "Key: <B>dbDriver</B> value: org.h2.Driver",
				"<i>java.version</i> = ", "<B>Group:</B> ", "<th>Max</th><td>" }) {
			assertTrue(shown, page.contains(shown));
		}
		assertFalse(page.contains("<th>Served</th><td>0</td>"));
	}

	@Test
	public void logLevelLinksSetTheLevelAndDebugStartsTheTimerLog() throws Exception {
		String cookie = admin();
		// The log length before the level change marks where to search for the timer log output
		// that follows it.
		final long offset = log().length();
		try {
			// A 100 ms timer period from the environment makes the timer log appear within
			// waitFor's limit; finally restores the INFO level and removes the period.
			TestServer.env().put("logTimerTaskPeriod", 100);
			assertEquals(302, get("/api?loglevel=DEBUG", cookie).code);
			assertEquals(Level.DEBUG, Logger.getRootLogger().getLevel());
			waitFor("timer log", () -> logFrom(offset).contains("TIMER LOG - CACHED REQUESTS"));
			get("/api?loglevel=ALL", cookie);
			assertEquals(Level.ALL, Logger.getRootLogger().getLevel());
		} finally {
			get("/api?loglevel=INFO", cookie);
			TestServer.env().remove("logTimerTaskPeriod");
		}
		assertEquals(Level.INFO, Logger.getRootLogger().getLevel());
	}

	@Test
	public void theLogTailShowsTheTitleAboveTheStreamingContent() throws Exception {
		String cookie = admin();
		String tail = get("/api?logtail=", cookie).text();
		// The tail page is a pair of frames, with the title frame placed above the content frame.
		assertTrue(tail.indexOf("src=\"?logtailtitle=\"") < tail.indexOf("src=\"?logtailcontent=\""));
		assertTrue(get("/api?logtailtitle=", cookie).text().contains("<b>generic-servlet</b> live log since "));
		HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.base + "/api?logtailcontent=").openConnection();
		connection.setRequestProperty("Cookie", cookie);
		connection.setReadTimeout(10000);
		InputStream in = connection.getInputStream();
		StringBuilder content = new StringBuilder();
		String marker = "tail <marker> " + System.nanoTime();
		byte[] buffer = new byte[8192];
		// Reads the stream until the escaped marker appears or 10 s pass. Once the <!----> line
		// has arrived, each read logs the marker again until it shows up, so it lands in content
		// that is already streaming; the < is expected as &lt;.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && content.indexOf(marker.replace("<", "&lt;")) < 0;) {
			int n = in.read(buffer);
			if (n < 0) break;
			content.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
			if (content.indexOf("<!---->") >= 0 && content.indexOf(" tail &lt;marker&gt;") < 0) TestServer.log(marker);
		}
		connection.disconnect();
		assertTrue(content.toString(), content.toString().startsWith("<!DOCTYPE html>"));
		assertTrue(content.toString(), content.indexOf(marker.replace("<", "&lt;")) > 0);
	}

	@Test
	public void logFlatKeepsThePlainLogOfThisWebappOnly() throws Exception {
		String cookie = admin();
		assertEquals(302, get("/api?logflat=", cookie).code);
		String marker = "flat " + System.nanoTime();
		TestServer.log(marker);
		// A log4j logger named test stands for another webapp; after logflat, its lines must not
		// reach this webapp's log file.
		Logger.getLogger("test").info("other webapp " + marker);
		assertTrue(read(log()).contains(marker));
		assertFalse(read(log()).contains("other webapp " + marker));
		assertTrue(get("/api", cookie).text().contains("<th>Type</th><td>FLAT "));
	}

	@Test
	public void logRolloverStartsANewFileAndListsTheOldOneForDownload() throws Exception {
		String cookie = admin();
		String marker = "rollover " + System.nanoTime();
		TestServer.log(marker);
		assertEquals(302, get("/api?logrollover=", cookie).code);
		// Rollover moves the current log to .1, so the marker is in the backup and not in the
		// fresh file.
		File backup = new File(log().getPath() + ".1");
		assertTrue(read(backup).contains(marker));
		assertFalse(read(log()).contains(marker));
		assertTrue(get("/api", cookie).text().contains("<A href=\"?download=" + backup.getPath() + "\">generic-servlet.log.1</A>"));
	}

	@Test
	public void downloadServesOnlyFilesOfTheLogDirectory() throws Exception {
		String cookie = admin();
		TestServer.log("download");
		Answer answer = get(download(log()), cookie);
		assertEquals(200, answer.code);
		assertEquals("attachment; filename=\"generic-servlet.log\"", answer.connection.getHeaderField("Content-Disposition"));
		assertTrue(answer.text().contains(" download (test)"));
		// A file outside the log directory, here pom.xml, gets 404.
		assertEquals(404, get(download(new File("pom.xml").getAbsoluteFile()), cookie).code);
	}

	@Test
	public void contextXmlWebXmlThreadStackAndGarbageCollection() throws Exception {
		String cookie = admin();
		assertTrue(get("/api?context.xml=", cookie).text().contains("<Environment name=\"logzipcrypt\" value=\"false\""));
		assertTrue(get("/api?web.xml=", cookie).text().contains("<servlet-class>example.ExampleServlet</servlet-class>"));
		assertTrue(get("/api?threadStack=", cookie).text().contains("<br>\n" + Thread.currentThread().getName() + "<br>\n"));
		assertEquals(302, get("/api?garbageCollection=", cookie).code);
	}

	@Test
	public void aRolloverArchivesTheOldestBackupIntoItsDayDirectory() throws Exception {
		String cookie = admin();
		// A .10 backup is made as the oldest backup before the rollover. It must end up zipped in
		// a directory named with today's yyMMdd date, and no temporary generic-servlet.NNNN.log
		// may be left behind.
		Files.write(new File(log().getPath() + ".10").toPath(), "archived".getBytes(StandardCharsets.UTF_8));
		final File day = new File(logDir(), "generic-servlet.logs." + new SimpleDateFormat("yyMMdd").format(new Date()));
		get("/api?logrollover=", cookie);
		waitFor("archive", () -> day.isDirectory() && day.list().length == 1 && logDir().list((dir, name) -> name.matches("generic-servlet\\.\\d{4}\\.log")).length == 0);
		String archive = day.list()[0];
		assertTrue(archive, archive.matches("generic-servlet\\.\\d{4}\\.log\\.1\\.zip"));
		try (ZipFile zip = new ZipFile(day.listFiles()[0])) {
			// Dropping ".1.zip", six characters, from the archive name gives the entry name:
			// generic-servlet.1234.log.1.zip holds generic-servlet.1234.log.
			assertEquals("archived", new String(TestServer.readAll(zip.getInputStream(zip.getEntry(archive.substring(0, archive.length() - 6)))), StandardCharsets.UTF_8));
		}
		assertTrue(get("/api?whfilelist=" + URLEncoder.encode(day.getPath(), "UTF-8"), cookie).text().contains(">" + archive + "</A>"));
		assertTrue(get("/api", cookie).text().contains("<A href=\"?whfilelist=" + day.getPath() + "\" target=\"_blank\">"));
	}

	@Test
	public void dropLogFileTimerTaskDeletesLogsOlderThanLogDaysMantain() throws Exception {
		File old = new File(log().getPath() + ".old"), recent = new File(log().getPath() + ".recent");
		Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		Files.write(recent.toPath(), "recent".getBytes(StandardCharsets.UTF_8));
		// The old file is dated three days back and logDaysMantain is 1, so the task deletes it
		// and keeps the recent one, which the test then deletes itself.
		old.setLastModified(System.currentTimeMillis() - 3 * DAY);
		try {
			TestServer.env().put("logDaysMantain", 1);
			// Runs the task directly on the servlet instance instead of waiting for its timer.
			TestServer.api().new DropLogFileTimerTask().run();
		} finally {
			TestServer.env().remove("logDaysMantain");
		}
		assertFalse(old.exists());
		assertTrue(recent.delete());
	}
}
