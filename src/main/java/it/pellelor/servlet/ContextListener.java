/*
 * Sets up per-application logging when a servlet context starts and tears it down when it stops.
 * contextInitialized copies the JNDI environment into environmentEntries, which every
 * getEnvironment* lookup reads. It then settles servletName and stops early if the context path
 * does not end with it; otherwise it calls initLogger. initLogger builds a RollingFileAppender and
 * attaches it to the loggers named in logClassPaths, or else to the root logger. destroyLogger,
 * run from contextDestroyed, detaches it from those same loggers and closes it.
 */
package it.pellelor.servlet;

import it.pellelor.servlet.util.VersionInfo;

import java.io.File;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class ContextListener implements ServletContextListener {
	static Logger logger = Logger.getLogger(ContextListener.class);

	/**
	 * Filled once by retrieveContextResources, with keys relative to java:comp/env; entries of a
	 * nested context are stored as "outer/inner".
	 */
	protected Hashtable environmentEntries = new Hashtable();

	/**
	 * Built by initLogger and stays null when initLogger returns before building it.
	 */
	RollingFileAppender rollingFileAppender;
	
	String servletName;
	
	String servletVersion;
	
	String servletSite;
	
	/**
	 * Defaults handed to the appender unless the logwhdays, logzipcrypt or logcryptpassword
	 * entries override them in initLogger.
	 */
	int logwhdays = 7;
	
	boolean logzipcrypt = true;
	
	String logcryptpassword = "oBZ+v57q0K/OhJ9jo9Zw0aeAIWW5iK3EyQxMY07y1iSWCnTOqZ83IJolsMqmHIH9agbyPrw2kzzEtttNTWYPwX==";

	public void contextInitialized(ServletContextEvent servletContextEvent) {
		retrieveContextResources();

		String comment = null;
		servletName = getEnvironmentString("servletname");
		// The comment records where the name came from and is logged at debug level; without a
		// servletname entry, retrieveServletName returns the name and the comment as a two-element
		// array.
		comment = (servletName != null) ? "Servlet name from web.xml (servletname env-entry)" : null;
		if (servletName == null) {
			String[] ss = GenericServlet.retrieveServletName(servletContextEvent.getServletContext());
			servletName = ss[0];
			comment = ss[1];
		}
		// The name must end the context path, e.g. path "/app/shop" with name "shop"; otherwise no
		// logger is built.
		if (!servletContextEvent.getServletContext().getContextPath().endsWith(servletName)) {
			System.err.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			System.err.println("WARNING: GenericServlet ha ignorato contextInitialized in " + servletName + " per path sconosciuto ('" + servletContextEvent.getServletContext().getContextPath() + "')");
			System.err.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			return;
		}
		servletVersion = VersionInfo.getServletVersion(servletContextEvent.getServletContext());
		servletSite = VersionInfo.getSiteConfiguration(servletContextEvent.getServletContext());
		
		initLogger();
		
		logger.info("");
		logger.info("");
		logger.info("");
		logger.info("CONTEXT " + servletName + " (" + servletVersion + ", " + servletSite + ") initialized.");
		logger.info("");
		logger.debug(comment);
	}

	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		logger.info("CONTEXT " + servletName + " destroyed.");
		logger.info("");
		logger.info("");
		destroyLogger();
	}

	private void retrieveContextResources() {
		try {
			Context initContext = new InitialContext();
			Context envContext = (Context) initContext.lookup("java:comp/env");
			NamingEnumeration namingEnumeration = envContext.listBindings("");
			// Walks only one level of nesting: a deeper context is stored as a Context object. A
			// naming failure is printed and keeps the entries read so far.
			while (namingEnumeration.hasMore()) {
				NameClassPair namePair = (NameClassPair) namingEnumeration.next();
				String nameEntry = namePair.getName();
				Object valueEntry = envContext.lookup(namePair.getName());
				if (valueEntry instanceof Context) {
					NamingEnumeration innerEnumeration = ((Context) valueEntry).listBindings("");
					while (innerEnumeration.hasMore()) {
						NameClassPair innerNamePair = (NameClassPair) innerEnumeration.next();
						String nameEntry2 = nameEntry + "/" + innerNamePair.getName();
						Object valueEntry2 = ((Context) valueEntry).lookup(innerNamePair.getName());
						if (valueEntry2 != null) {
							environmentEntries.put(nameEntry2, valueEntry2);
						}
					}
				} else {
					environmentEntries.put(nameEntry, valueEntry);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String getEnvironmentString(String propertyName) {
		return getEnvironmentString(propertyName, null);
	}

	public String getEnvironmentString(String propertyName, String defaultValue) {
		return (String) getEnvironmentObject(propertyName, defaultValue);
	}

	public int getEnvironmentInt(String propertyName) {
		return getEnvironmentInt(propertyName, null);
	}

	public Integer getEnvironmentInt(String propertyName, Integer defaultValue) {
		return (Integer) getEnvironmentObject(propertyName, defaultValue);
	}

	public Object getEnvironmentObject(String propertyName) {
		return getEnvironmentObject(propertyName, null);
	}

	/**
	 * Any lookup failure counts as missing, and a missing entry yields defaultValue, so
	 * getEnvironmentString("logdir", "") returns "" when logdir is unset.
	 */
	public Object getEnvironmentObject(String propertyName, Object defaultValue) {
		Object result = null;
		try {
			result = environmentEntries.get(propertyName);
		} catch (Throwable e) {
		}
		return (result != null) ? result : defaultValue;
	}

	private void initLogger() {
		String logDir = getEnvironmentString("logdir", "");
		String jbossLogDir = System.getProperty("jboss.server.log.dir");
		// A relative logdir resolves against the JBoss log directory if that property exists, else
		// against catalina.base/logs. For example, "shop" under /srv/tomcat becomes
		// /srv/tomcat/logs/shop.
		if ((jbossLogDir != null) && (!(new File(logDir).isAbsolute()))) {
			logDir = new File(jbossLogDir, logDir).getAbsolutePath();
		} else {
			String tomcatBaseDir = System.getProperty("catalina.base");
			if ((tomcatBaseDir != null) && (!(new File(logDir).isAbsolute()))) {
				logDir = new File(tomcatBaseDir+"/logs", logDir).getAbsolutePath();
			}
		}
		String logFileName = getEnvironmentString("logfilename", servletName+".log");
		File logfile = new File(logDir+"/"+logFileName);
		// Renaming the file onto itself is a probe: if the file exists and the rename fails, a
		// warning is printed and no appender is created.
		boolean renamed = logfile.renameTo(logfile);
		if (logfile.exists() && (!renamed)) {
			System.err.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			System.err.println("WARNING: GenericServlet in " + servletName + " non ha potuto inizializzare i log per " + logDir+"/"+logFileName);
			System.err.println("WARNING: Verificare che " + logFileName + " non sia utilizzato anche da altre servlet.");
			System.err.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			return;
		}
		String logLevel = getEnvironmentString("loglevel", "INFO");
		String logClassPaths = getEnvironmentString("logClassPaths");
		String logPattern = getEnvironmentString("logPattern", "%d{dd/MM/yyyy HH:mm:ss.SSS} [%-5p] [%8.8t] %m (%c)%n");
		String logMaxSize = getEnvironmentString("logMaxSize", "20");
		String logMaxBackupIndex = getEnvironmentString("logMaxBackupIndex", "10");
		String additivity = getEnvironmentString("logAdditivity", "false");
		// Matching is exact and case-sensitive, so any other value, such as "info", turns logging
		// off.
		Level level =	logLevel.equals("ALL")	?	Level.ALL	:
							logLevel.equals("DEBUG")	?	Level.DEBUG	:
								logLevel.equals("ERROR")	?	Level.ERROR	:
									logLevel.equals("FATAL")	?	Level.FATAL	:
										logLevel.equals("INFO")		?	Level.INFO	:
											logLevel.equals("WARN")		?	Level.WARN	:
												logLevel.equals("TRACE")		?	Level.TRACE	:
													Level.OFF;
		
		if (environmentEntries.get("logwhdays") != null) {
			logwhdays = ((Integer)environmentEntries.get("logwhdays")).intValue();
		}
		if (environmentEntries.get("logzipcrypt") != null) {
			// Only the String "true" enables it.
			logzipcrypt = environmentEntries.get("logzipcrypt").equals("true");
		}
		if (environmentEntries.get("logcryptpassword") != null) {
			logcryptpassword = (String)environmentEntries.get("logcryptpassword");
		}

		try {
			PatternLayout pl = new PatternLayout(logPattern);
			rollingFileAppender = new RollingFileAppender(pl, logDir+"/"+logFileName, servletName, servletVersion, servletSite, logwhdays, logzipcrypt, logcryptpassword);
			rollingFileAppender.setName(servletName + "FileAppender");
			// Keeps only events from threads whose context class loader matches the one active at
			// initialisation, so events from other loaders reaching the same loggers are dropped.
			rollingFileAppender.addFilter(new GenericServletLog4jFilter(Thread.currentThread().getContextClassLoader()));
			// logMaxSize counts megabytes ("20" becomes "20MB"); a non-integer logMaxBackupIndex
			// makes setup fail with RuntimeException.
			rollingFileAppender.setMaxFileSize(logMaxSize + "MB");
			int logMaxBackupIndexInt = Integer.parseInt(logMaxBackupIndex);
			// Con logDaysMantain < 0 e logMaxBackupIndex >= 0 si usa logMaxBackupIndex, altrimenti 250
			Integer logDaysMantain  = getEnvironmentInt("logDaysMantain", Integer.valueOf(-1));
			// With the defaults (logDaysMantain -1, logMaxBackupIndex "10"), ten backups are kept;
			// logDaysMantain 0 or more gives 250.
			rollingFileAppender.setMaxBackupIndex(((logDaysMantain.intValue() < 0) && (logMaxBackupIndexInt >= 0) ? logMaxBackupIndexInt : 250));		  
			if (new File(logDir+"/"+logFileName).length() > 0) {
				// Il rollover si fa solo quando il file non e' vuoto
				rollingFileAppender.rollOver();
			}
			// Each comma-separated name gets the level, additivity (true only if logAdditivity
			// equals "true" ignoring case) and the appender.
			if (logClassPaths != null) {
				environmentEntries.put("logClassPaths", logClassPaths);
				StringTokenizer stokenizer = new StringTokenizer(logClassPaths, ",");
				while (stokenizer.hasMoreTokens()) {
					String loggerName = stokenizer.nextToken();
					Logger.getLogger(loggerName).setLevel(level);
					Logger.getLogger(loggerName).setAdditivity("true".equalsIgnoreCase(additivity));
					Logger.getLogger(loggerName).addAppender(rollingFileAppender);
				}
			} else {
				Logger.getRootLogger().setLevel(level);
				Logger.getRootLogger().addAppender(rollingFileAppender);
			}
		} catch (Exception ex) {
			throw new RuntimeException("Exception intializing logger", ex);
		}
	}
	
	class GenericServletLog4jFilter extends Filter {
		ClassLoader classloader;

		public GenericServletLog4jFilter(ClassLoader classloader) {
			this.classloader = classloader;
		}

		public int decide(LoggingEvent loggingEvent) {
			return ((Thread.currentThread().getContextClassLoader() == this.classloader) ? ACCEPT : DENY);
		}
	}

	private void destroyLogger() {
		// Reads logClassPaths again so the appender is removed from exactly the loggers initLogger
		// attached it to.
		String logClassPaths = getEnvironmentString("logClassPaths");
		
		if (logClassPaths != null) {
			environmentEntries.put("logClassPaths", logClassPaths);
			StringTokenizer stokenizer = new StringTokenizer(logClassPaths, ",");
			while (stokenizer.hasMoreTokens()) {
				String loggerName = stokenizer.nextToken();
				Logger.getLogger(loggerName).removeAppender(rollingFileAppender);
			}
		} else {
			Logger.getRootLogger().removeAppender(rollingFileAppender);
		}
		// Closing releases the log file; contextInitialized opens a new appender.
		if (rollingFileAppender != null) rollingFileAppender.close();
	}
}
