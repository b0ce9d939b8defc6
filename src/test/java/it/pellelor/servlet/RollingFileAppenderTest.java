package it.pellelor.servlet;

import static org.junit.Assert.assertTrue;

import java.io.File;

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

	@Test
	public void aMegabyteOfLogLinesRollsTheFileOverAtLogMaxSizeOne() throws Exception {
		String fileName = new File(folder.getRoot(), "app.log").getPath();
		RollingFileAppender appender = new RollingFileAppender(new PatternLayout("%m%n"), fileName, "app", "v", "", 0, false, null);
		appender.setMaxFileSize("1" + "MB");
		appender.setMaxBackupIndex(2);
		String line = new String(new char[1023]).replace('\0', 'x');
		for (int i = 0; i < 1100; i++) {
			appender.doAppend(new LoggingEvent(Logger.class.getName(), Logger.getLogger("app"), Level.INFO, line, null));
		}
		appender.close();
		assertTrue(new File(fileName + ".1").length() >= 1024 * 1024);
		assertTrue(new File(fileName).length() < 1024 * 1024);
	}
}
