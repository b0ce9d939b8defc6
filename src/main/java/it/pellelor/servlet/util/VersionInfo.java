/*
 * Reports version details read from manifest-style property files: the web application's own
 * manifest, an optional site file, and the manifest inside each jar visible along the class loader
 * chain. Version text is built from JarVersion, falling back to Implementation-Version, followed
 * by JarVersionDate. Each reader opens its URL, parses it with Properties, and logs and swallows
 * failures, so a failed read yields a default string instead of an exception.
 */
package it.pellelor.servlet.util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/*
  Extract version information from the jar MANIFEST
 */
public class VersionInfo {
	static final Logger logger = Logger.getLogger(VersionInfo.class);
	public static final String CONFIGURED_FOR = "Configured-for";
	public static final String JAR_VERSION = "JarVersion";
	public static final String JAR_VERSION_DATE = "JarVersionDate";
	public static final String IMPLEMENTATION_VERSION = "Implementation-Version";

	/**
	 * A null URL or an unreadable stream is caught and logged, and closing a null stream in
	 * finally is swallowed, which leaves "unversioned". With JarVersion 1.2 and no date, the
	 * result is "version 1.2 " with a trailing space.
	 */
	private static String getVersion(URL resourceUrl) {
		InputStream is = null;
		String jarVersion = "";
		String jarVersionDate = "";
		try {
			is = resourceUrl.openStream();
			Properties properties = new Properties();
			properties.load(is);
			jarVersion = properties.getProperty(JAR_VERSION);
			// Only JarVersion is trimmed. The Implementation-Version fallback is used as read and
			// defaults to empty.
			jarVersion = jarVersion != null ? jarVersion.trim() : properties.getProperty(IMPLEMENTATION_VERSION, "");
			jarVersionDate = properties.getProperty(JAR_VERSION_DATE);
			jarVersionDate = jarVersionDate != null ? jarVersionDate.trim() : "";
		} catch (Exception ex) {
			logger.error("getVersion Failure", ex);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return (jarVersion + jarVersionDate).equals("") ? "unversioned"
				: "version " + jarVersion + " " + jarVersionDate;
	}
	
	private static String getSite(URL resourceUrl) {
		InputStream is = null;
		String configuredFor = "";
		try {
			is = resourceUrl.openStream();
			Properties properties = new Properties();
			properties.load(is);
			configuredFor = properties.getProperty(CONFIGURED_FOR);
			// Failures are logged only at trace level and return an empty string, so a missing
			// site file stays quiet.
			configuredFor = configuredFor != null ? "site "+configuredFor.trim() : "";
		} catch (Exception ex) {
			logger.trace("getSite Failure", ex);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return configuredFor;
	}

	private static String getVersionFromJar(URL resourceUrl) {
		InputStream is = null;
		String jarVersion = "";
		String jarVersionDate = "";
		try {
			is = (new URL("jar:"+resourceUrl+"!/META-INF/MANIFEST.MF")).openStream();
			Properties properties = new Properties();
			properties.load(is);
			jarVersion = properties.getProperty(JAR_VERSION);
			jarVersion = jarVersion != null ? jarVersion.trim() : properties.getProperty(IMPLEMENTATION_VERSION, "");
			jarVersionDate = properties.getProperty(JAR_VERSION_DATE);
			jarVersionDate = jarVersionDate != null ? jarVersionDate.trim() : "";
		} catch (Exception ex) {
			logger.error("getVersion Failure: "+ex.getMessage());
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return (jarVersion + jarVersionDate).equals("") ? "unversioned"
				: "version " + jarVersion + " " + jarVersionDate;
	}

	public static String getServletVersion(javax.servlet.ServletContext context) {
		URL resourceUrl = null;
		String version = "";
		try {
			// getResource returns null for a missing manifest, which getVersion turns into
			// "unversioned". The empty string comes back only if getResource itself throws.
			resourceUrl = context.getResource("/META-INF/MANIFEST.MF");
			version = getVersion(resourceUrl);
		} catch (Exception ex) {
			logger.error("getServletVesrion Failure", ex);
		}
		return version;
	}

	public static String getSiteConfiguration(javax.servlet.ServletContext context) {
		URL resourceUrl = null;
		String version = "";
		try {
			resourceUrl = context.getResource("/SITE-INF/site.txt");
			version = getSite(resourceUrl);
		} catch (Exception ex) {
			logger.error("getServletVesrion Failure", ex);
		}
		return version;
	}

	public static String[] getDependencies(javax.servlet.ServletContext context) {
		List dependencies = new ArrayList();
		ClassLoader cl = VersionInfo.class.getClassLoader();
		// Walks from this class's loader through each parent until getParent returns null. Each
		// loader's section starts with an empty separator line.
		for (; cl!=null; cl=cl.getParent()) {
			URL[] urls = null;
			dependencies.add("");
			if (cl instanceof URLClassLoader) {
				urls = ((URLClassLoader) cl).getURLs();
				// The header shows the hash code of the loader's class, not of the loader
				// instance.
				dependencies.add("ClassLoader:"+cl.getClass().getName()+"["+cl.getClass().hashCode()+"]");
			} else if (cl.getClass().getName().equals("org.jboss.modules.ModuleClassLoader")) {
				try {
					// build the URL list from WEB-INF/classes and the jars in WEB-INF/lib
					File libDir = new File(context.getRealPath("WEB-INF/lib"));
					// If getRealPath or listFiles yields null, the resulting exception is caught,
					// and this loader adds no URLs and no header line.
					File[] listOfFiles = libDir.listFiles();
					// Slot 0 holds the classes directory, so each lib entry shifts up by one.
					urls = new URL[listOfFiles.length +1];
					urls[0] = new File(context.getRealPath("WEB-INF/classes")).toURL();
					for (int i = 0; i < listOfFiles.length; i++) {
						urls[i+1] = listOfFiles[i].toURL(); 
					}
					dependencies.add("ClassLoader:"+cl.getClass().getName()+"["+cl.getClass().hashCode()+"]");		
				} catch (Exception e) {
					urls = new URL[]{};
				}
			} else {
				urls = new URL[]{};
				dependencies.add("Unknown ClassLoader:"+cl.getClass().getName()+"["+cl.getClass().hashCode()+"]");
			}
			String resource;
			for (int i=0; i < urls.length; i++) {
				// Takes the text after the last slash: file:/lib/a.jar gives a.jar, while a
				// directory URL ending in a slash gives an empty name.
				resource = urls[i].toString().substring(urls[i].toString().lastIndexOf("/") + 1);
				boolean isDirectory = false;
				try {
					// Non-file URLs make this throw, which leaves isDirectory false, so such
					// entries are listed only if they end in .jar.
					isDirectory = (new File(urls[i].toURI())).isDirectory();
				} catch (Exception e) {
				}
				if (resource.endsWith(".jar")) {
					try {
						dependencies.add(urls[i].toString() + " " + getVersionFromJar(urls[i]));
					} catch (Exception ex) {
						logger.error("getDependencies Failure", ex);						
					}
				} else if (isDirectory){ //directory: add the directory with classes
					dependencies.add(urls[i].toString());
				}
			}
		}
		return (String[]) dependencies.toArray(new String[dependencies.size()]);
	}
}
