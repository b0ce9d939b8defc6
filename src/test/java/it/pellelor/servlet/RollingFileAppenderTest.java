/*
 * Tests RollingFileAppender on a fresh temporary folder per test. The cases are a rollover by
 * size, one midnight rollover after several days without logs, archiving same-minute backups into
 * a dated folder of zips, and the context listener closing the log file. Events are appended
 * directly through doAppend.
 */
package it.pellelor.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RollingFileAppenderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	String fileName() {
		return new File(folder.getRoot(), "app.log").getPath();
	}

	RollingFileAppender appender(int logwhdays) throws Exception {
		// The layout %m%n writes each message plus the line separator, as the archive check below
		// expects. logwhdays is passed through; only the archive test passes 1.
		return new RollingFileAppender(new PatternLayout("%m%n"), fileName(), "app", "v", "", logwhdays, false, null);
	}

	static void append(RollingFileAppender appender, String line) {
		appender.doAppend(new LoggingEvent(Logger.class.getName(), Logger.getLogger("app"), Level.INFO, line, null));
	}

	@Test
	public void aMegabyteOfLogLinesRollsTheFileOverAtLogMaxSizeOne() throws Exception {
		String fileName = fileName();
		RollingFileAppender appender = appender(0);
		// Each line is 1023 x's plus the separator, about 1 KiB, so 1100 lines are about 1.1 MB.
		// That is one rollover at 1 MB, leaving under 1 MB in the current file.
		appender.setMaxFileSize("1" + "MB");
		appender.setMaxBackupIndex(2);
		String line = new String(new char[1023]).replace('\0', 'x');
		for (int i = 0; i < 1100; i++) {
			append(appender, line);
		}
		appender.close();
		assertTrue(new File(fileName + ".1").length() >= 1024 * 1024);
		assertTrue(new File(fileName).length() < 1024 * 1024);
	}

	@Test
	public void afterDaysWithoutLogsTheNextLinesRollOverOnce() throws Exception {
		RollingFileAppender appender = appender(0);
		appender.setMaxBackupIndex(3);
		// Moving the next midnight rollover three days back makes it already due. The two appends
		// must then cause exactly one rollover, so .2 must not exist.
		appender.nextMidnightRollover -= 3 * 24 * 60 * 60 * 1000L;
		append(appender, "a");
		append(appender, "b");
		appender.close();
		assertTrue(new File(fileName() + ".1").exists());
		assertFalse(new File(fileName() + ".2").exists());
	}

	@Test
	public void backupsOfTheSameMinuteAreAllArchived() throws Exception {
		RollingFileAppender appender = appender(1);
		synchronized (appender) {
			// The warehouse threads wait for the appender until the three rollovers are done.
			for (String line : new String[] { "a", "b", "c" }) {
				append(appender, line);
				appender.rollOver();
			}
		}
		// The archive folder is named app.logs. plus today's date as yyMMdd.
		File day = new File(folder.getRoot(), "app.logs." + new SimpleDateFormat("yyMMdd").format(new Date()));
		// The test waits until the folder holds two archives and no app.NNNN….log backup is left
		// in the root folder.
		InfoPageAndLogToolsTest.waitFor("two archives", () -> day.list() != null && day.list().length == 2 && folder.getRoot().list((dir, name) -> name.matches("app\\.\\d{4}.*\\.log")).length == 0);
		appender.close();
		List<String> texts = new ArrayList<String>();
		for (File archive : day.listFiles()) {
			try (ZipFile zip = new ZipFile(archive)) {
				texts.add(new String(TestServer.readAll(zip.getInputStream(zip.entries().nextElement())), StandardCharsets.UTF_8));
			}
		}
		// listFiles has no set order, so the texts are sorted before comparing.
		Collections.sort(texts);
		assertEquals(Arrays.asList("a" + System.lineSeparator(), "b" + System.lineSeparator()), texts);
	}

	@Test
	public void destroyingTheContextClosesItsLogFile() throws Exception {
		ContextListener listener = new ContextListener();
		listener.rollingFileAppender = appender(0);
		// The event is null, so contextDestroyed must work without it.
		listener.contextDestroyed(null);
		assertFalse(listener.rollingFileAppender.fileOutputStream.getChannel().isOpen());
	}
}
