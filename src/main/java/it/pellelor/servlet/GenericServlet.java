/*
 * Serves model requests over HTTP POST and an administration page with diagnostic actions over
 * GET. init copies the java:comp/env entries into environmentEntries, which every getEnvironment*
 * accessor reads, then applies instance limits, loads servletconfig.xml and schedules log timers.
 * doPost takes a prebuilt AbstractModelRequest or rebuilds one from the XML or JSON body, gets a
 * handler from handlerFactory, runs or redirects it and serializes the response; a Request-id
 * header keeps the exchange in requestResponseCache so retries can wait for or reuse it. doGet
 * dispatches on query parameters, else renders a template through getAndSubstitute. destroy
 * cancels timers and closes all log4j appenders.
 */
package it.pellelor.servlet;

import it.pellelor.database.AbstractConnection;
import it.pellelor.database.DBMS;
import it.pellelor.models.AbstractModel;
import it.pellelor.models.AbstractModelRequest;
import it.pellelor.models.AbstractModelResponse;
import it.pellelor.models.AbstractModelResult;
import it.pellelor.models.UndeclaredThrowableException;
import it.pellelor.servlet.handler.AbstractRedirectionHandler;
import it.pellelor.servlet.handler.AbstractRequestHandler;
import it.pellelor.servlet.handler.DefaultHandlerFactory;
import it.pellelor.servlet.handler.ErrorHandler;
import it.pellelor.servlet.handler.HandlerFactoryInterface;
import it.pellelor.servlet.models.ServletConfiguration;
import it.pellelor.servlet.util.MemoryInfo;
import it.pellelor.servlet.util.ResourceBundleManager;
import it.pellelor.servlet.util.VersionInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;

/**
 Base servlet class serving AbstractModelRequest messages through request handlers.
 The servlet itself exposes also an info page.
 <p>
 * The AbstractModelRequest is taken from the request attribute "AbstractModelRequest"
 * or rebuilt from the XML or JSON body of the request.<br>
 * The handler factory provides the RequestHandler for the request; the handler returns an
 * AbstractModelResult that is bound, together with the AbstractModelRequest,
 * into the AbstractModelResponse sent back.
 */

public class GenericServlet extends HttpServlet
{
  private static final long serialVersionUID=4L;

  /**
   * Named after the runtime class in the constructor, so a subclass logs under its own category.
   * The info page, live tailing and the log-directory checks all start from this logger and walk
   * up its parents to find the rolling file appender.
   */
  protected Logger logger;
  /**
   * doPost answers with the XML or JSON type chosen from the request; doGet uses HTML for the info
   * page and plain text for the dumps.
   */
  private static final String CONTENT_TYPE_XML="text/xml";
  private static final String CONTENT_TYPE_JSON="application/json";
  private static final String CONTENT_TYPE_HTML="text/html";
  private static final String CONTENT_TYPE_PLAIN="text/plain";

  /**
   * Static, so one table is shared by every instance of this class and its subclasses in the class
   * loader. It holds error-message bundles keyed by language code, is filled lazily by doPost and
   * is left untouched by destroy.
   */
  protected static Hashtable hashResourceBundle=new Hashtable();

  /**
   * Consulted once per doPost to map the session and request name to a handler. init installs a
   * DefaultHandlerFactory, which replaces any factory set before init ran.
   */
  protected HandlerFactoryInterface handlerFactory;
  /**
   * Parsed from resources/properties/servletconfig.xml next to the runtime class. It stays null
   * when that resource is absent and is handed to every handler as is.
   */
  protected ServletConfiguration servletConfiguration;

  /**
   * Set when the second phase of init starts and shown as startDate on the info page.
   */
  protected Calendar startDate;
  /**
   * Free text set through setComment and shown on the info page, where null becomes an empty
   * string.
   */
  protected String comment;

  // Servlet statistics.
  protected long numberRequestServed;
  /**
   * Request count, total milliseconds and integer average are changed together under
   * statisticsSemaphore at the end of each doPost that reaches serialization. The info page reads
   * them under the same lock, so the three values always match.
   */
  protected long totalElapsedTime;
  protected long averageSingleServiceElapsed;
  protected Object statisticsSemaphore=new Object();

  // Parameter retrieved from META-INF/context.xml
  protected Hashtable environmentEntries=new Hashtable();
  /**
   * Model instance limits read from the environment, -1 when unset. AbstractModel holds them
   * statically, so doGet and doPost reapply them whenever AbstractModel's current values differ.
   */
  protected int globalMaxInstances=-1;
  protected int maxInstancesPerClass=-1;

  // Servlet requests.
  protected Vector requests=new Vector();

  // Timer configured for logtimertask (set on debug level)
  protected Timer timer;

  // Timer configured for droplogfile
  protected Timer dropLogTimer;

  // Servlet properties
  protected String servletName;
  /**
   * Both are read from VersionInfo at init for the startup log line; the info page asks
   * VersionInfo again on each render.
   */
  protected String servletVersion;
  protected String servletSite;

  // Database connection parameters.
  protected DataSource dataSource;
  /**
   * Used only when no data source is found. getDatabaseConnectionProvider builds a provider from
   * these four only if all of them are non-null.
   */
  protected String dbDriver;
  protected String dbUrl;
  protected String dbUser;
  protected String dbPassword;

  /**
   * Debug report run by the daemon timer every logTimerTaskPeriod ms. It purges expired cache
   * entries, then logs the oldest in-flight request, the cache size, the model instance count and
   * memory use. Every Throwable is caught because an exception escaping a TimerTask would stop the
   * Timer thread and all later runs.
   */
  protected class LogTimerTask extends TimerTask
  {
    @Override
    public void run()
    {
      try
      {
        // Clean request-response cache.
        cleanRequestResponseCache();
        // Vector methods lock on the vector itself, so holding that lock keeps size() and get(0)
        // consistent while doPost adds and removes requests. Index 0 is the oldest entry because
        // requests are appended on arrival.
        synchronized (requests) {
          if (requests.size()>0)
          {
            logger.debug("TIMER LOG - There are "+requests.size()+
                    " running requests. The oldest is " +
                    ((AbstractModelRequest)requests.get(0)).getName()+
                    " running since "+((AbstractModelRequest)requests.get(0)).getTimeStamp().getTime());

          }
          else logger.debug("TIMER LOG - No running requests.");
        }
        logger.debug("TIMER LOG - CACHED REQUESTS = "+requestResponseCache.size());
        logger.debug("TIMER LOG - ABSTRACT MODEL ACTIVE INSTANCES = " + AbstractModel.getCurrentGlobalInstances());
        logger.debug("TIMER LOG - MEMORY USAGE - JAVA: " + MemoryInfo.getReadableUsedMemory() + " - OS GOT: " + MemoryInfo.getReadableTotalMemory() +
                " - MAX: " + MemoryInfo.getReadableMaxMemory());
      }
      catch(Throwable t)
      {
        logger.error("Exception in LogTimerTask",t);
      }
    }
  }

  /**
   * Daily cleanup of rotated log files. The task sorts newest first the entries of the log
   * directory whose names start with the log file name. The newest is always kept. Each older one
   * is deleted if it is older than logDaysMantain days, or if the files kept so far already reach
   * logSizeMantain; otherwise it is kept and added to the running size.
   */
  protected class DropLogFileTimerTask extends TimerTask
  {
    @Override
    public void run()
    {
      try
      {
        logger.info("start DropLogFileTimerTask");
        // A relative logdir is resolved against the JBoss log directory when that system property
        // exists, otherwise against catalina.base/logs. With neither property it stays relative to
        // the process working directory; absolute values are used unchanged.
        String logDir=getEnvironmentString("logdir","");
        String jbossLogDir=System.getProperty("jboss.server.log.dir");
        if (jbossLogDir!=null)
        {
          if (!new File(logDir).isAbsolute()) logDir=new File(jbossLogDir,logDir).getAbsolutePath();
        }
        else
        {
          String tomcatBaseDir=System.getProperty("catalina.base");
          if (tomcatBaseDir!=null)
          {
            if (!new File(logDir).isAbsolute()) logDir=new File(tomcatBaseDir+"/logs",logDir).getAbsolutePath();
          }
        }
        // Matching below uses startsWith, so with the default name servletName.log, rolled
        // siblings such as servletName.log.1 are candidates too.
        final String logFileName=getEnvironmentString("logfilename",servletName+".log");
        final Integer logDaysMantain=getEnvironmentInt("logDaysMantain",7);
        // Configured in units of 1024000 bytes, so 10 means 10240000 bytes; the default 0 switches
        // the size rule off.
        final Integer logSizeMantain=getEnvironmentInt("logSizeMantain",0)*1024000;
        // If logDir is not a readable directory, listFiles returns null, the sort throws and the
        // catch below logs it, so no file is touched.
        File[] files=new File(logDir).listFiles();
        // Newest files first.
        Arrays.sort(files,new Comparator()
        {
          @Override
          public int compare(Object o1,Object o2)
          {
            return Long.compare(((File)o2).lastModified(),((File)o1).lastModified());
          }
        });
        long now=System.currentTimeMillis();
        // The 24L literal forces long arithmetic before an int product could overflow; 7 days
        // gives 604800000 ms.
        long logDaysMantainMillis=logDaysMantain*24L*60*60*1000;
        long totalSize=0L;
        // myLogFileCount counts only matching names, so count 1 is the newest log file and is
        // never deleted by either rule.
        for (int i=0,myLogFileCount=0;i<files.length;i++)
        {
          if (files[i].getName().startsWith(logFileName))
          {
            // Age rule: with logDaysMantain 7, a non-newest file last modified eight days ago is
            // deleted. A negative value disables the rule.
            if (++myLogFileCount>1&&logDaysMantain>=0&&(now-files[i].lastModified())>logDaysMantainMillis)
            {
              String lastModified=new Date(files[i].lastModified()).toString();
              files[i].delete();
              logger.info("Deleted "+files[i].getAbsolutePath()+"(logDaysMantain="+logDaysMantain+", lastModified="+lastModified+")");
            }
            else if (myLogFileCount>1&&logSizeMantain>0&&totalSize>=logSizeMantain)
            {
              files[i].delete();
              logger.info("Deleted "+files[i].getAbsolutePath()+"(logSizeMantain="+logSizeMantain+")");
            }
            else totalSize+=files[i].length();
          }
        }
      }
      catch(Exception ex)
      {
        logger.error("Exception in DropLogFileTimerTask",ex);
      }
      // Sits outside the try, so the end line is logged even when the run failed.
      logger.info("end DropLogFileTimerTask");
    }
  }

  /**
   * Key of requestResponseCache. Two keys are equal only when both session id and Request-id
   * match. hashCode uses requestId alone, which still agrees with equals because equal keys share
   * it. Both fields must be non-null; doPost builds a key only when the Request-id header is
   * present.
   */
  protected class RequestKey
  {
    String sessionId;
    String requestId;

    public RequestKey(String sessionId,String requestId)
    {
      this.sessionId=sessionId;
      this.requestId=requestId;
    }

    @Override
    public int hashCode()
    {
      return requestId.hashCode();
    }

    @Override
    public boolean equals(Object other)
    {
      if (other==null||!(other instanceof RequestKey)) return(false);
      return(this==other||(((RequestKey)other).sessionId.equals(sessionId)&&((RequestKey)other).requestId.equals(requestId)));
    }
  }

  /**
   * Cache entry for one Request-id, created on arrival with the arrival time. doPost then stores
   * the rebuilt request and, once the response has been written, the response and departure time.
   * A null abstractModelResponse means the first call is still running. retry holds the latest
   * Retry header number, so an older waiting retry can give up.
   */
  protected class RequestResponseInfo
  {
    long requestArrivalTime;
    long responseDepartureTime;
    AbstractModelRequest abstractModelRequest;
    HttpServletRequest httpServletRequest;
    AbstractModelResponse abstractModelResponse;
    HttpServletResponse httpServletResponse;
    int retry=0;

    public RequestResponseInfo(HttpServletRequest httpServletRequest,long requestArrivalTime)
    {
      this.httpServletRequest=httpServletRequest;
      this.requestArrivalTime=requestArrivalTime;
    }
  }

  /**
   * Finds the web application name by trying four sources in turn, each only if the previous one
   * left it null: private context fields reached by reflection, the parent of the real path of
   * '.', getServletContextName, and finally the literal unknown. Returns the name together with a
   * text saying which source won; init uses only the name.
   */
  static String[] retrieveServletName(ServletContext servletContext)
  {
    String servletName=null;
    String comment=null;
    if (servletName==null) try
    {
      // reflections on catalina classes in order to read the context name
      Field applicationContextField=servletContext.getClass().getDeclaredField("context");
      applicationContextField.setAccessible(true);
      ServletContext applicationContext=(ServletContext)applicationContextField.get(servletContext);
      Field standardContextField=applicationContext.getClass().getDeclaredField("context");
      standardContextField.setAccessible(true);
      Object standardContext=standardContextField.get(applicationContext);
      // The name field is declared on the superclass of the inner context object. Its value starts
      // with the context path slash, which substring(1) drops, so /shop yields shop.
      Field nameField=standardContext.getClass().getSuperclass().getDeclaredField("name");
      nameField.setAccessible(true);
      servletName=((String)nameField.get(standardContext)).substring(1);
      comment="Servlet name from Catalina context reflection";
    }
    catch(Throwable t) {}
    // Tried only if reflection failed, for example when those fields do not exist in this
    // container's classes. A null real path makes new File throw inside the try, so the next
    // source is tried.
    if (servletName==null) try
    {
      servletName=new File(servletContext.getRealPath(".")).getParentFile().getName();
      comment="servlet name from getRealPath of servletContext";
    }
    catch(Throwable t) {}
    if (servletName==null)
    {
      servletName=servletContext.getServletContextName();
      comment="Servlet name from getServletContextName of servletContext";
    }
    if (servletName==null)
    {
      servletName="unknown";
      comment="Cannot retrieve Servlet name.";
    }
    return(new String[] { servletName,comment });
  }

  public GenericServlet()
  {
    logger=Logger.getLogger(getClass());
  }

  /**
   * Runs in two phases. The first loads environment entries before anything else, since every
   * getEnvironment* call reads them, then picks servletName and the instance limits; any Throwable
   * there is swallowed, so startup continues with defaults. After super.init, the second phase
   * configures the handler factory, servletconfig.xml, DBMS settings, timers and database
   * parameters. Any exception there is logged as fatal and rethrown as ServletException, so the
   * container fails this servlet.
   */
  @Override
  public void init(ServletConfig config) throws ServletException
  {
    try
    {
      retrieveContextResources();
      servletName=getEnvironmentString("servletname");
      // An explicit servletname entry wins; otherwise the name is derived from the container.
      if (servletName==null) servletName=retrieveServletName(config.getServletContext())[0];
      globalMaxInstances=getEnvironmentInt("globalMaxInstances",-1);
      // Set only on change, mirroring the per-request reapply in doGet and doPost.
      if (AbstractModel.getGlobalMaxInstances()!=globalMaxInstances) AbstractModel.setGlobalMaxInstances(globalMaxInstances);
      maxInstancesPerClass=getEnvironmentInt("maxInstancesPerClass",-1);
      if (AbstractModel.getMaxInstancesPerClass()!=maxInstancesPerClass) AbstractModel.setMaxInstancesPerClass(maxInstancesPerClass);
    }
    catch(Throwable e) {}
    // HttpServlet keeps the config here; getServletContext and getServletConfig, used by later
    // requests and by doDownload, depend on it.
    super.init(config);
    servletVersion=VersionInfo.getServletVersion(config.getServletContext());
    servletSite=VersionInfo.getSiteConfiguration(config.getServletContext());
    try
    {
      startDate=Calendar.getInstance();

      // Handler factory.
      setHandlerFactory(new DefaultHandlerFactory());

      // Read all parameters from servletconfig.xml.
      initServletConfiguration();

      // Set database type.
      String databaseType=getEnvironmentString("databaseType");
      // DBMS is configured through static calls, so the type and the warning check apply to all
      // its users in this class loader. Unset entries leave its defaults in place.
      if (databaseType!=null) DBMS.setDatabaseType(databaseType);

      // Check db sql warnings produced by jdbc.
      Boolean checkWarnings=getEnvironmentBoolean("checkWarnings");
      if (checkWarnings!=null) DBMS.setCheckWarnings(checkWarnings);

      // The level is lifted to INFO only for the startup line, so that line is logged even when
      // this logger is set to WARN or higher. The old level is then restored, including a null
      // level that means inherit.
      Level level=logger.getLevel();
      logger.setLevel(Level.INFO);
      logger.info(servletName+" ("+servletVersion+", "+servletSite+") initialized.");
      logger.setLevel(level);

      // The debug timer starts only if the effective level is DEBUG or ALL at init; the loglevel
      // action of doGet can later start or stop it.
      if (Level.DEBUG.equals(logger.getEffectiveLevel())||(Level.ALL.equals(logger.getEffectiveLevel())))
      {
        // Debugging timer schedule.
        timer=new Timer(true);
        // A daemon timer, so it never keeps the JVM alive. The first run comes after
        // logTimerTaskDelay, then one every logTimerTaskPeriod ms; both default to 30000.
        timer.schedule(new LogTimerTask(),getEnvironmentInt("logTimerTaskDelay",30000),getEnvironmentInt("logTimerTaskPeriod",30000));
      }
      // The cleanup task is scheduled only when logDaysMantain is set to zero or more; without
      // that entry no file is ever deleted.
      if (getEnvironmentInt("logDaysMantain",-1)>=0)
      {
        // Drop old log files every day starting from next midnight.
        long now=System.currentTimeMillis();
        // firstTime is the gap from now to the next local midnight. At 22:30 it is 5400000 ms,
        // after which the task repeats every 86400000 ms at a fixed rate.
        Calendar c=Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH,1);
        c.set(Calendar.HOUR_OF_DAY,0);
        c.set(Calendar.MINUTE,0);
        c.set(Calendar.SECOND,0);
        c.set(Calendar.MILLISECOND,0);
        long firstTime=c.getTimeInMillis()-now;
        // Not a daemon timer; destroy cancels it.
        dropLogTimer=new Timer();
        dropLogTimer.scheduleAtFixedRate(new DropLogFileTimerTask(),firstTime,1000*60*60*24);
      }
      // If dataSourceName is unset, the lookup key is null. Hashtable rejects a null key with an
      // exception that getEnvironmentObject swallows, so dataSource stays null. On JBoss,
      // retrieveContextResources has stored the data source under its own name for this lookup.
      dataSource=(DataSource)getEnvironmentObject(getEnvironmentString("dataSourceName"));
      dbDriver=getEnvironmentString("dbDriver");
      dbUrl=getEnvironmentString("dbUrl");
      dbUser=getEnvironmentString("dbUser");
      dbPassword=getEnvironmentString("dbPassword");
    }
    catch(Exception ex)
    {
      if (logger!=null) logger.fatal("Exception initializing "+servletName+".",ex);
      throw(new ServletException("Exception initializing GenericServlet",ex));
    }
  }

  /**
   * Admin page and diagnostic actions. A request gets past the first check only if its URI ends
   * with /admin, which marks its session authenticated, or if its session already carries that
   * mark; any other request gets a one-line alive message. After the check, the first query
   * parameter present, in a fixed order, picks one action that returns. Only presence matters, so
   * ?logtail= suffices. With none present, the full HTML page is rendered.
   */
  public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
  {
    response.setHeader("Expires","Sat, 6 May 1995 12:00:00 GMT");
    response.setHeader("Cache-Control","no-store, no-cache, must-revalidate");
    response.addHeader("Cache-Control","post-check=0, pre-check=0");
    response.setHeader("Pragma","no-cache");
    try
    {
      // Apply Memory config from META-INF/context.xml.
      if (AbstractModel.getGlobalMaxInstances()!=globalMaxInstances) AbstractModel.setGlobalMaxInstances(globalMaxInstances);
      if (AbstractModel.getMaxInstancesPerClass()!=maxInstancesPerClass) AbstractModel.setMaxInstancesPerClass(maxInstancesPerClass);
    }
    catch(Throwable e) {}
    // getSession(false) is used so that checking the mark never creates a session.
    HttpSession session=request.getSession(false);
    String user=(request.getUserPrincipal()!=null ? request.getUserPrincipal().getName() : "null");
    logger.debug("USER: "+(user));
    // A session counts as new when it is absent, was just created, or is not marked authenticated.
    boolean newSession=session==null||session.isNew()||session.getAttribute("authenticated")==null;
    String path=(request.getRequestURI()!=null ? request.getRequestURI() : "");
    logger.debug("PATH: "+path);
    // getRequestURI excludes the query string, so /app/servlet/admin?logtail= still matches.
    // getSession(true) creates the session that holds the mark.
    if (path.endsWith("/admin"))
    {
      HttpSession sess=request.getSession(true);
      sess.setAttribute("authenticated",Boolean.TRUE);
    }
    else
    {
      // When not authenticated, any existing session is discarded and only the alive line is
      // written, before any query parameter is read.
      if (newSession)
      {
        if (request.getSession(false)!=null)
        {
          request.getSession(false).invalidate();
        }
        PrintWriter out=response.getWriter();
        out.println(Calendar.getInstance().getTime().toString()+" "+servletName+" "+servletVersion+" is alive.");
        out.flush();
        return;
      }
    }
    String dumpactiveconnections=request.getParameter("dumpactiveconnections");
    if (dumpactiveconnections!=null)
    {
      response.setContentType(CONTENT_TYPE_PLAIN);
      PrintWriter out=response.getWriter();
      out.println(AbstractConnection.getActiveConnectionStatus());
      out.flush();
      return;
    }
    String dumpdbtop10=request.getParameter("dumpdbtop10");
    if (dumpdbtop10!=null)
    {
      response.setContentType(CONTENT_TYPE_PLAIN);
      PrintWriter out=response.getWriter();
      out.println(AbstractConnection.getHitParade());
      out.flush();
      return;
    }
    String contextXml=request.getParameter("context.xml");
    if (contextXml!=null)
    {
      // Read from the web application root; when the resource is absent a notice is printed
      // instead.
      InputStream is=this.getServletContext().getResourceAsStream("/META-INF/context.xml");
      response.setContentType(CONTENT_TYPE_PLAIN);
      PrintWriter out=response.getWriter();
      if (is!=null)
      {
        // 50 KB is only the chunk size: the loop repeats until read returns -1, so larger files
        // are read whole. ByteArrayOutputStream.toString decodes with the platform charset.
        byte[] bytes=new byte[50*1024];
        ByteArrayOutputStream content=new ByteArrayOutputStream();
        for (int nc;(nc=is.read(bytes))>=0;) content.write(bytes,0,nc);
        out.println(content.toString());
        is.close();
      }
      else
        out.println("context.xml doesn't exist");
      out.flush();
      return;
    }
    String webXml=request.getParameter("web.xml");
    if (webXml!=null)
    {
      InputStream is=this.getServletContext().getResourceAsStream("/WEB-INF/web.xml");
      response.setContentType(CONTENT_TYPE_PLAIN);
      PrintWriter out=response.getWriter();
      if (is!=null)
      {
        byte[] bytes=new byte[50*1024];
        ByteArrayOutputStream content=new ByteArrayOutputStream();
        for (int nc;(nc=is.read(bytes))>=0;) content.write(bytes,0,nc);
        out.println(content.toString());
        is.close();
      }
      else
        out.println("web.xml doesn't exist");
      out.flush();
      return;
    }
    String threadStack=request.getParameter("threadStack");
    if (threadStack!=null)
    {
      // Takes one snapshot of all live threads; names and frames are printed as HTML lines without
      // escaping.
      Map mapStacks=Thread.getAllStackTraces();
      Thread[] threads=(Thread[])mapStacks.keySet().toArray(new Thread[0]);
      PrintWriter out=response.getWriter();
      out.println("<html>");
      for (int i=0;i<threads.length;i++)
      {
        Thread thread=threads[i];
        StackTraceElement[] ste=(StackTraceElement[])mapStacks.get(thread);
        out.println("<br>");
        out.println(thread.getName()+"<br>");
        for (int j=0;j<ste.length;j++)
        {
          out.println(ste[j]+"<br>");
        }
      }
      out.println("</html>");
      out.flush();
      return;
    }
    // logtail, logtailtitle and logtailcontent each serve one resource page. logtailcontent keeps
    // the response open and streams log lines until the client goes away.
    String logTailing=request.getParameter("logtail");
    if (logTailing!=null)
    {
      PrintWriter out=response.getWriter();
      logTailing(out);
      return;
    }
    String logTailingTitle=request.getParameter("logtailtitle");
    if (logTailingTitle!=null)
    {
      PrintWriter out=response.getWriter();
      logTailingTitle(out);
      return;
    }
    String logTailingContent=request.getParameter("logtailcontent");
    if (logTailingContent!=null)
    {
      logTailingContent(response);
      return;
    }
    // The value is a file path; doDownload serves it only if it lies inside the log directory.
    String downloadFileName=request.getParameter("download");
    if (downloadFileName!=null)
    {
      doDownload(response,downloadFileName);
      return;
    }
    String garbageCollection=request.getParameter("garbageCollection");
    if (garbageCollection!=null)
    {
      // After collection the browser is redirected to the request URL, which getRequestURL returns
      // without the query string, so reloading the page does not repeat the action.
      System.gc();
      System.runFinalization();
      response.sendRedirect(request.getRequestURL().toString());
      return;
    }
    String newLoglevel=request.getParameter("loglevel");
    if (newLoglevel!=null)
    {
      // Any loglevel request first stops the debug timer. It is restarted with no delay only for
      // debug or all, so every other level leaves it off.
      if (timer!=null)
      {
        timer.cancel();
        timer.purge();
        timer=null;
      }

      if ("debug".equalsIgnoreCase(newLoglevel)||"all".equalsIgnoreCase(newLoglevel))
      {
        timer=new Timer(true);
        timer.schedule(new LogTimerTask(),0,getEnvironmentInt("logTimerTaskPeriod",30000));
      }

      // With logClassPaths set, only the listed loggers are changed; otherwise the root logger is.
      // Unknown level names change nothing but still log the change line and redirect.
      String logClassPaths=getEnvironmentString("logClassPaths");
      if (logClassPaths!=null)
      {
        /*
                * logClassPaths contains a comma separated list of classpath to be evaluated for the log.
                *
                * es. logClassPaths="com.ui,com.db,org.acme"
                *
                */
        StringTokenizer stokenizer=new StringTokenizer(logClassPaths,",");
        while (newLoglevel!=null&&stokenizer.hasMoreTokens())
        {
          // Walks up to the nearest ancestor with an explicit level, ending at the root, which
          // always has one, and changes that logger. For com.ui without its own level, the change
          // lands on com or on root and affects all of that logger's descendants.
          Logger logger=Logger.getLogger(stokenizer.nextToken());
          while (logger.getLevel()==null) logger=(Logger)logger.getParent();
          if (newLoglevel.equalsIgnoreCase("info"))
          {
            logger.setLevel(Level.INFO);
          }
          else if (newLoglevel.equalsIgnoreCase("warn"))
          {
            logger.setLevel(Level.WARN);
          }
          else if (newLoglevel.equalsIgnoreCase("debug"))
          {
            logger.setLevel(Level.DEBUG);
          }
          else if (newLoglevel.equalsIgnoreCase("all"))
          {
            logger.setLevel(Level.ALL);
          }
          else if (newLoglevel.equalsIgnoreCase("off"))
          {
            logger.setLevel(Level.OFF);
          }
          else if (newLoglevel.equalsIgnoreCase("error"))
          {
            logger.setLevel(Level.ERROR);
          }
          else if (newLoglevel.equalsIgnoreCase("fatal"))
          {
            logger.setLevel(Level.FATAL);
          }
        }
      }
      else
      {
        if (newLoglevel.equalsIgnoreCase("info"))
        {
          Logger.getRootLogger().setLevel(Level.INFO);
        }
        else if (newLoglevel.equalsIgnoreCase("warn"))
        {
          Logger.getRootLogger().setLevel(Level.WARN);
        }
        else if (newLoglevel.equalsIgnoreCase("debug"))
        {
          Logger.getRootLogger().setLevel(Level.DEBUG);
        }
        else if (newLoglevel.equalsIgnoreCase("all"))
        {
          Logger.getRootLogger().setLevel(Level.ALL);
        }
        else if (newLoglevel.equalsIgnoreCase("off"))
        {
          Logger.getRootLogger().setLevel(Level.OFF);
        }
        else if (newLoglevel.equalsIgnoreCase("error"))
        {
          Logger.getRootLogger().setLevel(Level.ERROR);
        }
        else if (newLoglevel.equalsIgnoreCase("fatal"))
        {
          Logger.getRootLogger().setLevel(Level.FATAL);
        }
      }
      // Uses the field logger; the loop's local logger is out of scope here.
      if (newLoglevel!=null) logger.info("Change Log Level to "+newLoglevel.toUpperCase()+" done");
      response.sendRedirect(request.getRequestURL().toString());
      return;
    }
    // logzipped, logflat and logrollover act on the appender named servletName+FileAppender. It is
    // taken from the root logger or, with logClassPaths, from the first listed logger only, and it
    // must be a RollingFileAppender for the cast to succeed.
    String logZipped=request.getParameter("logzipped");
    if (logZipped!=null)
    {
      String logClassPaths=getEnvironmentString("logClassPaths");
      RollingFileAppender appender=null;
      if (logClassPaths==null)
      {
        appender=(RollingFileAppender)Logger.getRootLogger().getAppender(servletName+"FileAppender");
      }
      else
      {
        StringTokenizer stokenizer=new StringTokenizer(logClassPaths,",");
        if (stokenizer.hasMoreTokens())
        {
          /*
                    * Important note:
                    * This method (by setting the zip property to true) assumes the very first class listed in the
                    * classpath property as the class from which the underlying RollingFileAppender will be aquired.
                    */
          String loggerName=stokenizer.nextToken(); // very first
          appender=(RollingFileAppender)Logger.getLogger(loggerName).getAppender(servletName+"FileAppender");
        }
      }
      // Sets the zipped flag on the appender; the info page shows it as ZIPPED or FLAT.
      appender.setZipped(true);
      response.sendRedirect(request.getRequestURL().toString());
      return;
    }
    String logFlat=request.getParameter("logflat");
    if (logFlat!=null)
    {
      String logClassPaths=getEnvironmentString("logClassPaths");
      RollingFileAppender appender=null;
      if (logClassPaths==null)
      {
        appender=(RollingFileAppender)Logger.getRootLogger().getAppender(servletName+"FileAppender");
      }
      else
      {
        StringTokenizer stokenizer=new StringTokenizer(logClassPaths,",");
        if (stokenizer.hasMoreTokens())
        {
          /*
                    * Important note:
                    * This method (by setting the zip property to false) assumes the very first class listed in the
                    * classpath property as the class from which the underlying RollingFileAppender will be aquired.
                    */
          String loggerName=stokenizer.nextToken(); // very first
          appender=(RollingFileAppender)Logger.getLogger(loggerName).getAppender(servletName+"FileAppender");
        }
      }
      // Clears the flag that logzipped sets.
      appender.setZipped(false);
      response.sendRedirect(request.getRequestURL().toString());
      return;
    }
    String logRollover=request.getParameter("logrollover");
    if (logRollover!=null)
    {
      String logClassPaths=getEnvironmentString("logClassPaths");
      RollingFileAppender appender=null;
      if (logClassPaths==null)
      {
        appender=(RollingFileAppender)Logger.getRootLogger().getAppender(servletName+"FileAppender");
      }
      else
      {
        StringTokenizer stokenizer=new StringTokenizer(logClassPaths,",");
        if (stokenizer.hasMoreTokens())
        {
          /*
                    * Important note:
                    * This method assumes the very first class listed in the
                    * classpath property as the class from which the underlying RollingFileAppender will be aquired.
                    */
          String loggerName=stokenizer.nextToken(); // very first
          appender=(RollingFileAppender)Logger.getLogger(loggerName).getAppender(servletName+"FileAppender");
        }
      }
      // Forces an immediate rotation of the current log file.
      appender.rollOver();
      response.sendRedirect(request.getRequestURL().toString());
      return;
    }
    // The value is a directory path; doWhFileList serves it only if it lies inside the log
    // directory.
    String whFileList=request.getParameter("whfilelist");
    if (whFileList!=null)
    {
      doWhFileList(response,whFileList);
      return;
    }
    // Every ?tag? in infoview.htm is replaced from these properties, and getAndSubstitute throws
    // for any tag without a value. Each tag the template uses must therefore be set here, even to
    // an empty string.
    response.setContentType(CONTENT_TYPE_HTML);
    Properties parameter=new Properties();
    // ${currentDate}
    SimpleDateFormat dateFormat=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    parameter.setProperty("currentDate",dateFormat.format(Calendar.getInstance().getTime()));
    // ${startDate}
    parameter.setProperty("startDate",dateFormat.format(startDate.getTime()));

    // ${docBase}
    parameter.setProperty("docBase",getServletContext().getRealPath(request.getContextPath())!=null ? getServletContext().getRealPath(request.getContextPath()) : "");

    // ${comment}
    parameter.setProperty("comment",comment!=null ? comment : "");

    // ${context}
    parameter.setProperty("context",servletName.toUpperCase());

    // ${logfile} - ${loglevel} - ${logmaxsize} - ${logtype} - ${logfiles} - ${logwhfiles}
    Logger currentLogger=this.logger;
    // Walks up from this.logger until some logger holds a rolling file appender; if one logger
    // holds several, the last one enumerated wins. levelLogger ends as the logger where the search
    // stopped, and its effective level is the one shown.
    RollingFileAppender appender=null;
    Logger levelLogger=null;
    do
    {
      for (Enumeration enumeration=currentLogger.getAllAppenders();enumeration.hasMoreElements();)
      {
        Object app=enumeration.nextElement();
        if (app instanceof RollingFileAppender) appender=(RollingFileAppender)app;
      }
      levelLogger=currentLogger;
      currentLogger=(Logger)currentLogger.getParent();

    } while (currentLogger!=null&&appender==null);
    if (appender!=null)
    {
      parameter.setProperty("logfile",new File(appender.getFile()).getAbsolutePath());
      parameter.setProperty("loglevel",levelLogger.getEffectiveLevel().toString());
      // Integer division by 1048576, so a 10485760-byte limit shows 10 and anything under 1 MB
      // shows 0.
      parameter.setProperty("logmaxsize",""+appender.getMaximumFileSize()/(1024*1024));
      parameter.setProperty("logtype",appender.isZipped() ? "ZIPPED" : "FLAT");
      parameter.setProperty("logfiles",""+getLogFileHyperlinks(appender.getFile()));
      parameter.setProperty("logwhfiles",""+getLogWarehouseHyperlinks(appender.getFile()));
    }
    else
      System.err.println("ATTENZIONE: appender NON individuato");

    // ${loggersandappenders}
    parameter.setProperty("loggersandappenders",""+loggersAndAppenders());

    // Memory usage.
    parameter.setProperty("maxmemory",MemoryInfo.getReadableMaxMemory());
    parameter.setProperty("totalmemory",MemoryInfo.getReadableTotalMemory());
    parameter.setProperty("freememory",MemoryInfo.getReadableFreeMemory());
    // The used percentage is 100 minus the free percentage reported by MemoryInfo.
    parameter.setProperty("maxmemoryused",""+(100-MemoryInfo.getFreePercentageByMax()));
    parameter.setProperty("totalmemoryused",""+(100-MemoryInfo.getFreePercentageByTotal()));

    // The type is DATASOURCE when the named data source exists, else DRIVERMANAGER when a
    // non-blank dbUrl entry exists, else NONE. NONE hides the database block through dbshowhidden
    // and blanks activeConnections. These locals shadow the fields and are read fresh from the
    // environment.
    DataSource dataSource=(DataSource)getEnvironmentObject(getEnvironmentString("dataSourceName"));
    String dbUrl=(dataSource!=null)?"":getEnvironmentString("dbUrl","");
    String connectionType=(dataSource!=null)?"DATASOURCE":((dbUrl!=null&&dbUrl.trim().length()>0)?"DRIVERMANAGER":"NONE");
    parameter.setProperty("connectionType",connectionType);
    if (dataSource!=null)
    {
      try
      {
        // JBoss.
        Field f=dataSource.getClass().getDeclaredField("url");
        f.setAccessible(true);
        dbUrl=(String)f.get(dataSource);
      }
      catch(Exception e) {}
      if ("".equals(dbUrl))
      {
        try
        {
          // Oracle.
          Field f=dataSource.getClass().getDeclaredField("mcf");
          f.setAccessible(true);
          Object mcf=f.get(dataSource);
          f=mcf.getClass().getDeclaredField("connectionURL");
          f.setAccessible(true);
          dbUrl=(String)f.get(mcf);
        }
        catch(Exception e) {}
      }
    }
    parameter.setProperty("databaseUrl",dbUrl!=null?dbUrl:"");

    // ${activeConnections}
    parameter.setProperty("activeConnections",(!"NONE".equals(connectionType) ? Integer.toString(AbstractConnection.getActiveConnectionCount()) : ""));
    parameter.setProperty("dumpactiveconnectionsurl",request.getRequestURL().toString()+"?dumpactiveconnections=");
    parameter.setProperty("dumpdbtop10",request.getRequestURL().toString()+"?dumpdbtop10=");
    parameter.setProperty("dbshowhidden",(!"NONE".equals(connectionType) ? "show" : "hidden"));

    parameter.setProperty("servletversion",VersionInfo.getServletVersion(getServletContext()));
    parameter.setProperty("site",VersionInfo.getSiteConfiguration(getServletContext()));

    // Url for log level management.
    String infoUrl=request.getRequestURL().toString()+"?loglevel=INFO";
    String debugUrl=request.getRequestURL().toString()+"?loglevel=DEBUG";
    String allUrl=request.getRequestURL().toString()+"?loglevel=ALL";
    String logtailingUrl=request.getRequestURL().toString()+"?logtail=";
    String logzippedUrl=request.getRequestURL().toString()+"?logzipped=";
    String logflatUrl=request.getRequestURL().toString()+"?logflat=";
    String logrolloverUrl=request.getRequestURL().toString()+"?logrollover=";
    parameter.setProperty("infourl",infoUrl);
    parameter.setProperty("debugurl",debugUrl);
    parameter.setProperty("allurl",allUrl);
    parameter.setProperty("logtailingurl",logtailingUrl);
    parameter.setProperty("logzippedurl",logzippedUrl);
    parameter.setProperty("logflaturl",logflatUrl);
    parameter.setProperty("logrolloverurl",logrolloverUrl);
    String contextXmlUrl=request.getRequestURL().toString()+"?context.xml=";
    String webXmlUrl=request.getRequestURL().toString()+"?web.xml=";
    parameter.setProperty("contextxmlurl",contextXmlUrl);
    parameter.setProperty("webxmlurl",webXmlUrl);

    // ${entries}
    String[] enumKeyEntries=(String[])environmentEntries.keySet().toArray(new String[environmentEntries.size()]);
    // Keys are sorted ignoring case; each value is shown through toString, one entry per line.
    Arrays.sort(enumKeyEntries,new Comparator()
    {
      @Override
      public int compare(Object o1,Object o2)
      {
        return (((String)o1).toUpperCase().compareTo(((String)o2).toUpperCase()));
      }
    });

    String entries="";
    for (int i=0;i<enumKeyEntries.length;i++)
    {
      String key=enumKeyEntries[i];
      Object value=environmentEntries.get(key);
      entries+=(entries.length()>0 ? "<BR>" : "")+"Key: <B>"+key+"</B> value: "+value.toString();
    }
    parameter.setProperty("entries",entries);

    // ${dependencies}
    String dependenciesTag="";
    String[] dependencies=VersionInfo.getDependencies(getServletContext());
    for (int i=0;i<dependencies.length;i++)
    {
      // Entries starting with ClassLoader are shown in bold.
      dependenciesTag+=(i>1?"<BR>":"")+(dependencies[i].startsWith("ClassLoader") ? "<B>"+dependencies[i]+"</B>" : dependencies[i]);
    }
    parameter.setProperty("dependencies",dependenciesTag);

    //  ${numberRequestServed}, ${totalTimeRequests}, ${mediumTimeRequest}
    synchronized (statisticsSemaphore) {
      // All three values are read under one lock, so they come from the same update.
      parameter.setProperty("numberRequestServed",""+numberRequestServed);
      parameter.setProperty("totalTimeRequests",""+totalElapsedTime);
      parameter.setProperty("mediumTimeRequest",""+averageSingleServiceElapsed);
    }

    String threadStackUrl=request.getRequestURL().toString()+"?threadStack=?";
    parameter.setProperty("threadstackurl",threadStackUrl);
    // Climbs to the top thread group so that enumerate below covers every thread in the JVM.
    // bootstrapClassLoader is the top of this class's loader chain and is shown for threads whose
    // class has a null loader.
    ThreadGroup topGroup=Thread.currentThread().getThreadGroup();
    ThreadGroup group=null;
    do
    {
      group=topGroup.getParent();
      if (group!=null) topGroup=group;
    } while (group!=null);
    ClassLoader bootstrapClassLoader=this.getClass().getClassLoader();
    while (bootstrapClassLoader.getParent()!=null) bootstrapClassLoader=bootstrapClassLoader.getParent();

    // ${requestcount}
    parameter.setProperty("requestcount",Integer.toString(requests.size()));

    // ${requests}
    StringBuffer requestList=new StringBuffer();
    // toArray copies the vector under its own lock, so concurrent doPost calls cannot disturb the
    // loop; entries come oldest first.
    AbstractModelRequest[] reqs=(AbstractModelRequest[])requests.toArray(new AbstractModelRequest[0]);
    for (int i=0;i<reqs.length;i++)
    {
      AbstractModelRequest amreq=reqs[i];
      requestList.append(amreq.getTimeStamp().getTime().toString()+
              " - "+amreq.getName());
      // Shows what the request works on: its first element, else its old model and, if present,
      // its new one.
      if (amreq.getElementCount()>0)
      {
        requestList.append(" on "+amreq.getElementAt(0).getClass().getName());
      }
      else if (amreq.getOldAbstractModel()!=null)
      {
        requestList.append(" on old = "+amreq.getOldAbstractModel().getClass().getName());
        if (amreq.getNewAbstractModel()!=null)
        {
          requestList.append(" and on new = "+amreq.getNewAbstractModel().getClass().getName());
        }
      }
      requestList.append("<BR>");
    }
    parameter.setProperty("requests",requestList.toString());

    // ${threads}
    Thread[] threads=new Thread[topGroup.activeCount()+100];
    // activeCount is an estimate and threads may start meanwhile. The 100 spare slots give room,
    // since enumerate silently drops threads that do not fit, and count is how many it actually
    // stored.
    int count=topGroup.enumerate(threads);
    String sThreads="";
    for (int i=0;i<count;i++)
    {
      ClassLoader classLoader=(threads[i].getClass().getClassLoader()!=null ? threads[i].getClass().getClassLoader() : bootstrapClassLoader);
      sThreads+=(i>0?"<BR>":"")+
              "<B>Group:</B> "+getThreadGroupPath(threads[i].getThreadGroup())+", " +
              threads[i]+", " +
              threads[i].getClass().getName()+",&nbsp;" +
              "<B>ClassLoader:</B> "+classLoader.getClass().getName()+"@"+classLoader.hashCode();

    }
    parameter.setProperty("threads",sThreads);
    parameter.setProperty("threadcount",Integer.toString(count));

    // Garbage collection.
    String garbageCollectionUrl=request.getRequestURL().toString()+"?garbageCollection=?";
    parameter.setProperty("garbagecollectionurl",garbageCollectionUrl);

    // ${maxGlobalInstances} ${currentGlobalInstances} ${maxInstancesPerClass} ${instancesPerClass}
    String maxGlobalInstances="";
    String maxInstancesPerClass="";
    String currentGlobalInstances="";
    String instancesPerClass="";
    // Any failure leaves these four values empty instead of breaking the page.
    try
    {
      maxGlobalInstances=Integer.toString(AbstractModel.getGlobalMaxInstances());
      maxInstancesPerClass=Integer.toString(AbstractModel.getMaxInstancesPerClass());
      currentGlobalInstances=Integer.toString(AbstractModel.getCurrentGlobalInstances());
      Class[] classes=AbstractModel.getCurrentClasses();
      for (int i=0;i<classes.length;i++)
      {
        instancesPerClass+="<BR>"+classes[i].getName()+"("+AbstractModel.getCurrentInstancesPerClass(classes[i])+")";
      }
    }
    catch(Throwable e) {}
    parameter.setProperty("maxGlobalInstances",maxGlobalInstances);
    parameter.setProperty("currentGlobalInstances",currentGlobalInstances);
    parameter.setProperty("maxInstancesPerClass",maxInstancesPerClass);
    parameter.setProperty("instancesPerClass",instancesPerClass);

    // JVM system properties, sorted by key and shown one per line.
    Properties jvmProps=System.getProperties();
    String[] jvmPropKeys = jvmProps.keySet().toArray(new String[jvmProps.size()]);
    Arrays.sort(jvmPropKeys);
    String sJvmProps = "";
    for (int i=0;i<jvmPropKeys.length;i++)
    {
      sJvmProps+=(i>0 ? "<BR>" : "")+"<i>"+jvmPropKeys[i]+"</i> = <b>"+jvmProps.getProperty(jvmPropKeys[i])+"</b>";
    }
    parameter.setProperty("properties",sJvmProps);

    String infoView=getAndSubstitute("/it/pellelor/servlet/resources/infoview.htm",parameter);

    PrintWriter out=response.getWriter();
    out.println(infoView);
  }

  /**
   * Builds a two-column HTML table of the live log file and its numbered backups .1 to .50,
   * stopping at the first absent number. Row i shows file i on the left and file
   * i+hightestIndex/2+1 on the right, so backups up to .5 give rows 0 to 2, pairing 0/3, 1/4 and
   * 2/5. With no file at all, hightestIndex is -1 and -1/2 is 0 in Java, so one row is tried and
   * skipped when reading its attributes fails.
   */
  String getLogFileHyperlinks(String logfilepathname)
  {
    int hightestIndex=-1;
    if (new File(logfilepathname).exists()) hightestIndex=0;
    for (int i=1;i<=50&&((new File(logfilepathname+"."+i)).exists());i++) hightestIndex=i;
    StringBuffer sb=new StringBuffer();
    sb.append("<table>");
    // Existence was checked with the original path; from here on, forward slashes are used for the
    // links and names.
    logfilepathname=logfilepathname.replace('\\','/');
    File logFile=new File(logfilepathname);
    String logfilename=logFile.getName();
    SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    // Two columns: the first half of the files on the left, the rest on the right.
    for (int i=0;i<=hightestIndex/2;i++)
    {
      String suffix=(i==0 ? "" : "."+i);
      try
      {
        BasicFileAttributes attr=Files.readAttributes(Paths.get(logfilepathname+suffix),BasicFileAttributes.class);
        String creationDateTime=sdf.format(new Date(attr.creationTime().toMillis()));
        // The live file shows no last-modified time; backups show both times.
        String lastModifiedDateTime=(i>0 ? sdf.format(new Date(attr.lastModifiedTime().toMillis())) : "");
        sb.append("<tr><td><A href=\"?download="+logfilepathname+suffix+"\">"+logfilename+suffix+"</A></td><td>&emsp;"+creationDateTime+"</td><td>&emsp;"+lastModifiedDateTime+"</td>");
        // A right cell is added only when its index exists. With hightestIndex 4, rows 0 and 1 get
        // files 3 and 4 on the right and row 2 stays single.
        if (i+(hightestIndex/2+1)<=hightestIndex)
        {
          suffix="."+(i+(hightestIndex/2+1));
          attr=Files.readAttributes(Paths.get(logfilepathname+suffix),BasicFileAttributes.class);
          creationDateTime=sdf.format(new Date(attr.creationTime().toMillis()));
          lastModifiedDateTime=sdf.format(new Date(attr.lastModifiedTime().toMillis()));
          sb.append("<td>&emsp;&emsp;&emsp;&emsp;<A href=\"?download="+logfilepathname+suffix+"\">"+logfilename+suffix+"</A></td><td>&emsp;"+creationDateTime+"</td><td>&emsp;"+lastModifiedDateTime+"</td>");
        }
        sb.append("</tr>");
      }
      catch(Throwable e)
      {
        continue;
      }
    }
    sb.append("</table>");
    return(sb.toString());
  }

  /**
   * Lists the warehouse entries next to the log file whose names start with the base name plus
   * .logs., where the base drops a trailing .log; server.log looks for server.logs.*. Sorting by
   * name puts the yyMMdd suffixes in date order within one century.
   */
  String getLogWarehouseHyperlinks(String logfilepathname)
  {
    File logFile=new File(logfilepathname);
    File logDir=logFile.getParentFile();
    String logFileName=logFile.getName();
    final String logfilebase=logFileName.endsWith(".log") ? logFileName.substring(0,logFileName.length()-4 /*".log".length()*/) : logFileName;
    String[] files=logDir.list(new FilenameFilter()
    {
      @Override
      public boolean accept(File dir,String name)
      {
        return(name.startsWith(logfilebase+".logs."));
      }
    });
    Arrays.sort(files);
    StringBuffer sb=new StringBuffer();
    String dirPath=logDir.getAbsolutePath().replace('\\','/');
    for (int i=0;i<files.length;i++)
    {
      // Directory names end with the date as yyMMdd.
      String invertedDate=files[i].substring(files[i].length()-6);
      // yyMMdd is reordered into dd/MM/20yy for the link text, and the link passes the entry's
      // full path to the whfilelist action.
      String date=invertedDate.substring(4,6)+"/"+invertedDate.substring(2,4)+"/20"+invertedDate.substring(0,2);
      sb.append("<A href=\"?whfilelist="+dirPath+"/"+files[i]+"\" target=\"_blank\">"+date+"</A>");
      if (i<files.length-1) sb.append(",&nbsp;&nbsp;");
    }
    return(sb.toString());
  }

  /**
   * Produces an HTML list of the root logger and every current logger that has appenders. A bold
   * header with the level, plus additivity for non-root loggers, is printed once before the first
   * appender, so loggers without appenders do not appear. File appenders add their file; rolling
   * ones add max size in whole MB and backup count. getLevel shows only explicit levels and prints
   * null when the level is inherited.
   */
  static String loggersAndAppenders()
  {
    StringBuffer sb=new StringBuffer();

    // Log level root.
    Logger rootLogger=Logger.getRootLogger();
    Enumeration rootAppenders=Logger.getRootLogger().getAllAppenders();
    boolean rootLoggerPrinted=false;
    while (rootAppenders.hasMoreElements())
    {
      if (!rootLoggerPrinted)
      {
        sb.append("<br><b>Logger: rootLogger, level: "+rootLogger.getLevel()+"</b><br>");
      }
      Appender appender=(Appender)rootAppenders.nextElement();
      sb.append("&nbsp; &nbsp; &nbsp; &nbsp; Appender: "+appender.getName()+", type: "+appender.getClass().getName());
      if (appender instanceof FileAppender)
      {
        FileAppender fa=(FileAppender)appender;
        sb.append(", File: "+fa.getFile());
      }
      if (appender instanceof RollingFileAppender)
      {
        RollingFileAppender rfa=(RollingFileAppender)appender;
        sb.append(", MaxSize: "+(rfa.getMaximumFileSize()/1024/1024)+"MB, MaxBackupIndex: "+rfa.getMaxBackupIndex());
      }
      sb.append("<br>");
      rootLoggerPrinted=true;
    }

    // Log levels others.
    Enumeration loggers=Logger.getRootLogger().getLoggerRepository().getCurrentLoggers();
    while (loggers.hasMoreElements())
    {
      Logger logger=(Logger)loggers.nextElement();
      Enumeration appenders=logger.getAllAppenders();
      boolean loggerPrinted=false;
      while (appenders.hasMoreElements())
      {
        if (!loggerPrinted)
        {
          sb.append("<br><b>Logger: "+logger.getName()+", level: "+logger.getLevel()+", additivity: "+logger.getAdditivity()+"</b><br>");
        }
        Appender appender=(Appender)appenders.nextElement();
        sb.append("&nbsp; &nbsp; &nbsp; &nbsp; Appender: "+appender.getName()+", type: "+appender.getClass().getName());
        if (appender instanceof FileAppender)
        {
          FileAppender fa=(FileAppender)appender;
          sb.append(", File: "+fa.getFile());
        }
        if (appender instanceof RollingFileAppender)
        {
          RollingFileAppender rfa=(RollingFileAppender)appender;
          sb.append(", MaxSize: "+(rfa.getMaximumFileSize()/1024/1024)+"MB, MaxBackupIndex: "+rfa.getMaxBackupIndex());
        }
        sb.append("<br>");
        loggerPrinted=true;
      }
    }

    return(sb.toString());
  }

  /**
   * Writes logtail.htm, resolved relative to GenericServlet's package rather than the subclass's;
   * failures go to stderr and to the log.
   */
  void logTailing(PrintWriter out)
  {
    try
    {
      InputStream is=GenericServlet.class.getResourceAsStream("resources/logtail.htm");
      byte[] buffer=new byte[10240];
      int nc=is.read(buffer);
      is.close();
      out.write(new String(buffer,0,nc));
    }
    catch(Throwable t)
    {
      t.printStackTrace();
      logger.error("Exception tailing log",t);
    }
  }

  /**
   * Header page showing the servlet name and the moment tailing started, to the millisecond.
   */
  void logTailingTitle(PrintWriter out)
  {
    Properties parameters=new Properties();
    parameters.setProperty("servletname",servletName);
    parameters.setProperty("since",new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(Calendar.getInstance().getTime()));
    out.println(getAndSubstitute("/it/pellelor/servlet/resources/logtailtitle.htm",parameters));
  }

  // Buffers log output escaping '<' as "&lt;".
  class HtmlTextOutputStream extends OutputStream
  {
    /**
     * Fixed capacity of 2000000 bytes, with current as the write index. When a write would not
     * fit, everything buffered is dropped and replaced by an overrun banner, so a slow reader
     * loses lines instead of blocking the logging thread.
     */
    byte[] buffer=new byte[2000000];
    int current=0;

    @Override
    public synchronized void write(int b) throws java.io.IOException
    {
      // Only '<' is escaped, to the four bytes &lt;; every other byte is copied raw.
      int need=(b=='<' ? 4 : 1);
      if (current+need>buffer.length)
      {
        // The lost count is current+1: the buffered bytes plus the rejected one.
        byte[] overrunMsg=("<br><br><hr>***** LIVE LOGGING OVERRUN. "+(current+1)+" CHARACTER LOST. *****<hr><br><br>").getBytes();
        System.arraycopy(overrunMsg,0,buffer,0,overrunMsg.length);
        current=overrunMsg.length;
        return;
      }
      if (b=='<')
      {
        buffer[current++]=(byte)'&';
        buffer[current++]=(byte)'l';
        buffer[current++]=(byte)'t';
        buffer[current++]=(byte)';';
      }
      else
      {
        buffer[current++]=(byte)b;
      }
    }

    @Override
    public synchronized void write(byte[] buf,int off,int len) throws java.io.IOException
    {
      // Each '<' needs three extra bytes, so len 10 with two of them needs 16.
      int lesses=0;
      for (int i=off;i<off+len;i++)
        if (buf[i]=='<') lesses++;
      int need=len+lesses*3;
      if (current+need>buffer.length)
      {
        byte[] overrunMsg=("<br><br><hr>***** LIVE LOGGING OVERRUN. "+(current+len)+" CHARACTER LOST. *****<hr><br><br>").getBytes();
        System.arraycopy(overrunMsg,0,buffer,0,overrunMsg.length);
        current=overrunMsg.length;
        return;
      }
      // With no '<' present, a single block copy does the job.
      if (lesses==0)
      {
        System.arraycopy(buf,off,buffer,current,len);
        current+=len;
        return;
      }
      for (int i=off;i<off+len;i++)
      {
        if (buf[i]=='<')
        {
          buffer[current++]=(byte)'&';
          buffer[current++]=(byte)'l';
          buffer[current++]=(byte)'t';
          buffer[current++]=(byte)';';
        }
        else
        {
          buffer[current++]=buf[i];
        }
      }
    }

    /**
     * Drains the buffer: returns a copy of the first current bytes and rewinds to 0. It holds the
     * same lock as write, so no byte is lost between copy and reset.
     */
    public synchronized byte[] getByteArrayAndReset()
    {
      byte[] byteArray=new byte[current];
      System.arraycopy(buffer,0,byteArray,0,current);
      current=0;
      return(byteArray);
    }

    public synchronized int size()
    {
      return(current);
    }
  }


  /**
   * Streams live log lines into the open response. It writes the page start, then finds the
   * nearest logger up the chain holding the appender servletName+FileAppender. To that logger it
   * attaches a WriterAppender with the same layout and filter, writing into an
   * HtmlTextOutputStream. The loop below has no exit, so it ends only through an exception, such
   * as a write to a closed client connection; finally then closes and detaches the temporary
   * appender.
   */
  void logTailingContent(HttpServletResponse response)
  {
    logger.info("Live logging Started");
    Logger currentLogger=null;
    OutputStream os=null;
    WriterAppender writerAppender=null;
    try
    {
      os=response.getOutputStream();
      InputStream is=GenericServlet.class.getResourceAsStream("resources/logtailcontent.htm");
      byte[] buffer=new byte[10240];
      int nc=is.read(buffer);
      is.close();
      os.write(new String(buffer,0,nc).getBytes());

      currentLogger=logger;
      RollingFileAppender appender=null;
      do
      {
        appender=(RollingFileAppender)currentLogger.getAppender(servletName+"FileAppender");
        // The parent chain ends at the root logger, whose parent is null; appender stays null when
        // no logger has it.
        if (appender==null) currentLogger=(Logger)currentLogger.getParent();

      } while (currentLogger!=null&&appender==null);
      if (appender==null)
      {
        os.write(("<br><br>LIVE LOGGING NOT STARTED DUE TO APPENDER "+servletName+"FileAppender NOT FOUND.").getBytes());
        os.flush();
        return;
      }

      // Live logging initalized.
      HtmlTextOutputStream htmlTextOutputStream=new HtmlTextOutputStream();
      // The same layout makes live lines look like file lines. addFilter attaches the file
      // appender's first filter, which in log4j heads its whole chain.
      writerAppender=new WriterAppender(appender.getLayout(),htmlTextOutputStream);
      writerAppender.setName("LiveLoggingAppender");
      writerAppender.addFilter(appender.getFilter());
      // Attached to the logger that owns the file appender, so it sees the same events, including
      // those arriving from child loggers through additivity.
      currentLogger.addAppender(writerAppender);
      // Buffered output is written as soon as it appears. When idle, an empty HTML comment is
      // written and flushed every 500 ms; this pushes pending bytes out and makes a closed
      // connection fail the write.
      for (;;)
      {
        byte[] shuttle;
        if (htmlTextOutputStream.size()>0)
        {
          shuttle=htmlTextOutputStream.getByteArrayAndReset();
          os.write(shuttle);
        }
        else
        {
          os.write("<!---->".getBytes());
          os.flush();
          Thread.sleep(500);
        }
      }
    }
    catch(Throwable t)
    {
      // The stack trace is appended to the page; if the client is gone this write fails too and is
      // ignored.
      try
      {
        StringWriter writer=new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        String stackTrace=writer.toString();
        os.write("<br>".getBytes());
        os.write(stackTrace.getBytes());
        os.flush();
      }
      catch(Throwable e) {}
    }
    finally
    {
      // Separate try blocks let the appender be removed even if closing it fails. Either call may
      // hit a null when setup failed early, and the resulting exception is ignored.
      try
      {
        writerAppender.close();
      }
      catch(Throwable e) {}
      try
      {
        currentLogger.removeAppender(writerAppender);
      }
      catch(Throwable e) {}
      logger.info("Live logging Terminated");
    }
  }

  // Directory of the rolling log file shown in the info page.
  private File getLogDirectory()
  {
    // Same upward walk as the info page, but it moves on past loggers whose rolling appender has
    // no file; returns null when none is found.
    for (Logger currentLogger=this.logger;currentLogger!=null;currentLogger=(Logger)currentLogger.getParent())
    {
      RollingFileAppender appender=null;
      for (Enumeration enumeration=currentLogger.getAllAppenders();enumeration.hasMoreElements();)
      {
        Object app=enumeration.nextElement();
        if (app instanceof RollingFileAppender) appender=(RollingFileAppender)app;
      }
      if (appender!=null&&appender.getFile()!=null) return(new File(appender.getFile()).getAbsoluteFile().getParentFile());
    }
    return(null);
  }

  /**
   * Canonical paths resolve .. and symbolic links before comparing. Path.startsWith compares whole
   * name elements, so /var/logs2/x is not inside /var/logs. With no log directory, every path is
   * refused.
   */
  private boolean isInLogDirectory(File f) throws IOException
  {
    File logDir=getLogDirectory();
    if (logDir==null) return(false);
    return(f.getCanonicalFile().toPath().startsWith(logDir.getCanonicalFile().toPath()));
  }

  /**
   * Sends a file inside the log directory as an attachment, with the container's MIME type or
   * application/octet-stream, and the file length as Content-Length. Other paths get 404. Errors
   * after streaming has begun are only logged.
   */
  private void doDownload(HttpServletResponse resp,String filename)
  {
    OutputStream os=null;
    DataInputStream in=null;
    try
    {
      File f=new File(filename);
      if (!isInLogDirectory(f))
      {
        logger.error("File "+filename+" not in log directory");
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      os=resp.getOutputStream();
      ServletContext context=getServletConfig().getServletContext();
      String mimetype=context.getMimeType(filename);
      resp.setContentType(mimetype!=null ? mimetype : "application/octet-stream");
      resp.setContentLength((int)f.length());
      resp.setHeader("Content-Disposition","attachment; filename=\""+f.getName()+"\"");
      byte[] buffer=new byte[10240];
      in=new DataInputStream(new FileInputStream(f));
      int nb=0;
      while (in!=null&&(nb=in.read(buffer))!=-1) os.write(buffer,0,nb);
      os.flush();
    }
    catch(Throwable t)
    {
      logger.error("Exception downoladin file "+filename);
    }
    finally
    {
      try
      {
        in.close();
      }
      catch(Exception e) {}
    }
  }

  // Orders the warehouse files by the counter before the ".zip" extension.
  static class WhLogFileComparator implements Comparator
  {
    @Override
    public int compare(Object o1,Object o2)
    {
      File f1=(File)o1;
      File f2=(File)o2;
      // Example: server.log.10.zip sorts after server.log.9.zip, the reverse of name order. A name
      // without .zip, or with a non-numeric counter, throws, and doWhFileList catches it.
      String base1=f1.getName().substring(0,f1.getName().lastIndexOf(".zip"));
      String base2=f2.getName().substring(0,f2.getName().lastIndexOf(".zip"));
      int count1=Integer.parseInt(base1.substring(base1.lastIndexOf('.')+1));
      int count2=Integer.parseInt(base2.substring(base2.lastIndexOf('.')+1));
      return(count1-count2);
    }
  }

  /**
   * The comparator is stateless, so one shared instance serves every call.
   */
  static WhLogFileComparator whLogFileComparator=new WhLogFileComparator();

  /**
   * Renders whfilelist.htm for one warehouse directory inside the log directory; other paths get
   * 404. The date shown is the directory's last six characters, yyMMdd, reordered as dd/MM/yy
   * without the century the info page adds. Each file becomes a row with a download link, creation
   * and modification times, and size in KB.
   */
  private void doWhFileList(HttpServletResponse resp,String dirname)
  {

    try
    {
      if (!isInLogDirectory(new File(dirname)))
      {
        logger.error("Directory "+dirname+" not in log directory");
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      Properties parameters=new Properties();
      parameters.setProperty("servletname",servletName);
      String date=dirname.substring(dirname.length()-2)+"/"+dirname.substring(dirname.length()-4,dirname.length()-2)+"/"+dirname.substring(dirname.length()-6,dirname.length()-4);
      parameters.setProperty("date",date);
      StringBuffer fl=new StringBuffer();
      File[] files=new File(dirname).listFiles();
      Arrays.sort(files,whLogFileComparator);
      SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm.ss");
      for (int i=0;i<files.length;i++)
      {
        File file=files[i];
        fl.append("<tr><td style='padding-right:15px'><A href=\"?download=");
        fl.append(file.getAbsolutePath().replace('\\','/'));
        fl.append("\">");
        fl.append(file.getName());
        fl.append("</A></td><td style='padding-right:15px'>");
        FileTime creationTime=Files.readAttributes(Paths.get(file.getAbsolutePath()),BasicFileAttributes.class).creationTime();
        String creation=sdf.format(new Date(creationTime.toMillis()));
        creation=creation.replace(" ","&nbsp;");
        fl.append(creation);
        fl.append("</td><td style='padding-right:15px'>");
        String lastModified=sdf.format(new Date(file.lastModified()));
        lastModified=lastModified.replace(" ","&nbsp;");
        fl.append(lastModified);
        // Size in KB uses '.' as the thousands separator. 1234567 bytes are 1205 KB, so migl 1 and
        // cent 205 give 1.205. 1030000 bytes are 1005 KB, and cent 5 is padded to give 1.005.
        // Under 1000 KB only cent is printed.
        int kb=(int)(file.length()/1024);
        fl.append("</td><td align=\"right\">");
        int migl=kb/1000;
        if (migl>0)
        {
          fl.append(migl);
          fl.append('.');
        }
        int cent=kb%1000;
        if (migl>0&&cent<10)
          fl.append("00");
        else if (migl>0&&cent<100) fl.append("0");
        fl.append(cent);
        fl.append("&nbsp;KB</td><td>&nbsp;</td></tr>\r\n");
      }
      parameters.setProperty("filelist",fl.toString());
      resp.getOutputStream().println(getAndSubstitute("/it/pellelor/servlet/resources/whfilelist.htm",parameters));
    }
    catch(Throwable t)
    {
      logger.error("Exception doWhFileList",t);
    }
  }

  /**
   * Collects names from the given group up to the root, pops them root first and joins them with
   * '/'. A group main under system gives system/main; null gives an empty string.
   */
  public String getThreadGroupPath(ThreadGroup tg)
  {
    Stack stack=new Stack();
    for (;tg!=null;tg=tg.getParent()) stack.push(tg.getName());
    String result="";
    while (!stack.empty())
    {
      result+=stack.pop();
      if (!stack.empty()) result+="/";
    }
    return(result);
  }

  /**
   * Runs at the start of every doPost and in LogTimerTask. Answered entries expire
   * cacheResponseMsec (10000 by default) after the response left; unanswered ones expire
   * cacheRequestNoResponseMsec (300000) after arrival. A retry already waiting keeps its own
   * reference to the entry, so removal does not hide a later answer from it.
   */
  void cleanRequestResponseCache()
  {
    // Iterates over a snapshot, so entries can be removed while walking.
    Map.Entry[] cachedEntries=(Map.Entry[])requestResponseCache.entrySet().toArray(new Map.Entry[0]);
    for (int i=0;i<cachedEntries.length;i++)
    {
      RequestResponseInfo rri=(RequestResponseInfo)cachedEntries[i].getValue();
      if (rri==null) continue;
      if (rri.abstractModelResponse!=null)
      {
        long elapsed=System.currentTimeMillis()-rri.responseDepartureTime;
        if (elapsed>getEnvironmentInt("cacheResponseMsec",10000)) requestResponseCache.remove(cachedEntries[i].getKey());
        continue;
      }
      long elapsed=System.currentTimeMillis()-rri.requestArrivalTime;
      if (elapsed>getEnvironmentInt("cacheRequestNoResponseMsec",300000)) requestResponseCache.remove(cachedEntries[i].getKey());
    }
  }

  /**
   * Keyed by RequestKey, with RequestResponseInfo values, and shared by all request threads.
   */
  protected Hashtable requestResponseCache=new Hashtable();

  /**
   * Handles one model request. It reapplies the instance limits, purges the cache and picks the
   * error bundle. Unless a deserialized request came as an attribute, it wraps the raw request. It
   * then reads name, system, application, version and nested class without full parsing, gets the
   * handler and consults the retry cache. Finally it redirects, runs an ErrorHandler, or rebuilds
   * and executes the request. The finally block serializes the response unless the call was
   * redirected or has no response object, then closes the database provider and updates
   * statistics.
   */
  public void doPost(HttpServletRequest req,HttpServletResponse res)
          throws ServletException,
          java.io.IOException
  {
    // Request.
    AbstractModelRequest request=(AbstractModelRequest)req.getAttribute("AbstractModelRequest");

    try
    {
      // Apply Memory config from META-INF/context.xml.
      if (AbstractModel.getGlobalMaxInstances()!=globalMaxInstances) AbstractModel.setGlobalMaxInstances(globalMaxInstances);
      if (AbstractModel.getMaxInstancesPerClass()!=maxInstancesPerClass) AbstractModel.setMaxInstancesPerClass(maxInstancesPerClass);
    }
    catch(Throwable e) {}
    cleanRequestResponseCache();
    Calendar tsRequestReceived=Calendar.getInstance();
    DatabaseConnectionProvider databaseConnectionProvider=null;
    AbstractModelResult result=new AbstractModelResult();
    AbstractRequestHandler handler=null;
    boolean redirected=false;
    String requestName=null;
    HttpSession session=req.getSession();
    boolean json=false;
    // Retrieve locale from Request or English by default.
    Locale locale=(req.getLocale()!=null ? req.getLocale() : Locale.UK);
    logger.debug("Locale requested is "+(req.getLocale()!=null ? req.getLocale().getLanguage() : "null"));

    // Lazy creation of a ResourceBundle for each locale.
    ResourceBundleManager resBundle=(ResourceBundleManager)hashResourceBundle.get(locale.getLanguage());
    // Bundles are cached per language only, so en-US and en-GB share one. On a miss the bundle is
    // built from the runtime class's package. If that fails, the UK bundle is stored under the
    // requested language for reuse; if even that fails, an empty bundle is stored under en, while
    // resBundle stays null for this request, which the localization step checks.
    if (resBundle==null) try
    {
      resBundle=new ResourceBundleManager(getClass().getPackage().getName()+".resources.properties.error",locale);
      hashResourceBundle.put(req.getLocale().getLanguage(),resBundle);
      logger.info("Locale used is "+req.getLocale().getLanguage());
    }
    catch(Exception ex)
    {
      // Case locale file missing, initialize using the default Locale.
      if (!Locale.UK.equals(locale))
      {
        logger.debug("Cannot use locale "+locale.getLanguage()+" ("+ex.getMessage()+")");

        // Tries to proceed with english.
        try
        {

          resBundle=new ResourceBundleManager(getClass().getPackage().getName()+".resources.properties.error",Locale.UK);
          hashResourceBundle.put(locale.getLanguage(),resBundle);
        }
        catch(Exception e) {}
      }
      // Tries to avoid to deal with a null bundle.
      if (resBundle==null)
      {
        logger.info("Cannot use any locale. Also lack the resources in English.");
        hashResourceBundle.put(Locale.UK.getLanguage(),new ResourceBundleManager());
      }
    }

    // Create a wrapped request from the servlet request.
    if (request==null) try
    {
      // Wrapping reads the body. A failure with the message Request No Data answers 204 and any
      // other failure answers 500, both before any cache entry or statistics exist.
      req=new WrappedHttpServletRequest(req);
    }
    catch(Exception e)
    {
      if ("Request No Data".equals(e.getMessage()))
      {
        logger.error("Request without data. HTTP 204 (NO_CONTENT) to the sender.");
        res.setStatus(HttpServletResponse.SC_NO_CONTENT);
      }
      else
      {
        logger.error("Exception building WrappedHttpServletRequest. HTTP 500 (INTERNAL_SERVER_ERROR) to the sender.",e);
        res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
      return;
    }

    // Recovery from request-response cache.
    RequestKey requestKey=null;
    RequestResponseInfo requestResponseInfo=null;
    AbstractModelResponse response=null;
    String requestVersion=null;
    boolean doublingBackslash=false;
    try
    {
      // Retrieve response format from the request attribute (overrides the Content-Type header)
      String responseModel=(String)req.getAttribute("responseModel");
      // The responseModel attribute overrides detection. Otherwise the wrapper decides on JSON,
      // and a prebuilt request from the attribute defaults to XML.
      if (responseModel!=null)
      {
        json=responseModel.trim().equalsIgnoreCase("JSON");
      }
      else
      {
        // if already deserialized request model there is no values for request.getContentType
        // and in this case the default XML is accepted
        json=(request==null?((WrappedHttpServletRequest)req).isJson():false);
      }

      // Handle json or xml request.
      res.setContentType(json ? CONTENT_TYPE_JSON : CONTENT_TYPE_XML);

      // Raw request name: always tracked.
      requestName=(request!=null ? request.getName() : null);
      // Read straight from the raw body, first under the long key, then under the short key; a
      // prebuilt request supplies these values instead.
      if (requestName==null) requestName=(json ? ((WrappedHttpServletRequest)req).getFirstPartAttributeValueJson("name") : ((WrappedHttpServletRequest)req).getFirstPartAttributeValue("name"));
      if (requestName==null) requestName=(json ? ((WrappedHttpServletRequest)req).getFirstPartAttributeValueJson("B") : ((WrappedHttpServletRequest)req).getFirstPartAttributeValue("B"));

      // Raw request temporary.
      String system=(request!=null ? request.getSystem() : null);
      if (system==null) system=(json ? ((WrappedHttpServletRequest)req).getFirstPartAttributeValueJson("system") : ((WrappedHttpServletRequest)req).getFirstPartAttributeValue("system"));
      if (system==null) system=(json ? ((WrappedHttpServletRequest)req).getFirstPartAttributeValueJson("H") : ((WrappedHttpServletRequest)req).getFirstPartAttributeValue("H"));

      String application=(request!=null ? request.getApplication() : null);
      if (application==null) application=(json ? ((WrappedHttpServletRequest)req).getFirstPartAttributeValueJson("application") : ((WrappedHttpServletRequest)req).getFirstPartAttributeValue("application"));
      if (application==null) application=(json ? ((WrappedHttpServletRequest)req).getFirstPartAttributeValueJson("I") : ((WrappedHttpServletRequest)req).getFirstPartAttributeValue("I"));

      // Taken from the request, else from the raw body; the version decides backslash doubling
      // when the response is written.
      requestVersion=(request!=null ? request.getVersion() : (json ? ((WrappedHttpServletRequest)req).getFirstPartAttributeValueJson("version") : ((WrappedHttpServletRequest)req).getFirstPartAttributeValue("version")));

      String classNameNested=null;
      if (request!=null)
      {
        if (request.getElementCount()>0)
        {
          classNameNested=request.getElementAt(0).getClass().getName();
        }
        else if (request.getOldAbstractModel()!=null)
        {
          classNameNested=request.getOldAbstractModel().getClass().getName();
        }
        else if (request.getNewAbstractModel()!=null)
        {
          classNameNested=request.getNewAbstractModel().getClass().getName();
        }
      }
      else if (!json)
      {
        // For raw bodies the nested class is read with a second argument of 3 for update requests
        // and 2 otherwise in XML, and 2 and 1 in JSON. A null requestName here throws and ends in
        // the catch below.
        classNameNested=(requestName.equalsIgnoreCase("update") ? ((WrappedHttpServletRequest)req).getFirstPartAttributeValue("class",3) :
                ((WrappedHttpServletRequest)req).getFirstPartAttributeValue("class",2));
      }
      else
      {
        classNameNested=(requestName.equalsIgnoreCase("update") ? ((WrappedHttpServletRequest)req).getFirstPartAttributeValueJson("class",2) :
                ((WrappedHttpServletRequest)req).getFirstPartAttributeValueJson("class",1));
      }
      // Empty rather than null, so the later substring and handler calls always receive a string.
      classNameNested=(classNameNested!=null ? classNameNested : "");

      // Handler.
      handler=handlerFactory.getRequestHandler(req.getSession(),requestName);
      // The handler is chosen before the cache is consulted, because caching applies only with a
      // Request-id header and a handler that is not a redirection handler. Every handler gets the
      // same servletConfiguration.
      handler.setServletConfiguration(servletConfiguration);

      // Introduce the request cache in case of a request-id header attribute is found AND the handler is NOT a RedirectionHandler.
      if (req.getHeader("Request-id")!=null&&(!(handler instanceof AbstractRedirectionHandler)))
      {
        logger.debug("Session:"+session.getId()+", Request-id:"+req.getHeader("Request-id")+", Retry:"+req.getHeader("Retry"));
        requestKey=new RequestKey(req.getSession().getId(),req.getHeader("Request-id"));
        doCache:
        {
          // Without a Retry header, a fresh entry is always created below. With one, there are
          // three cases. If no entry is cached, the call runs as new. If the entry has a response,
          // that response is reused. If the entry is still running, it is polled until it answers,
          // a newer retry arrives, or the wait times out.
          if (req.getHeader("Retry")!=null)
          {
            // A non-numeric Retry header throws here. The catch records an error result, but with
            // no response object the finally block answers 409.
            int retry=Integer.parseInt(req.getHeader("Retry"));

            // Retrive the request Info object from the cache using the requestKey from the request.
            requestResponseInfo=(RequestResponseInfo)requestResponseCache.get(requestKey);

            // If existing, update the retry count.
            if (requestResponseInfo!=null) requestResponseInfo.retry=retry;

            // Check if a previous request was got by the same requestKey in order to reuse its response (even if in process)
            if (requestResponseInfo==null)
            {
              // non esiste in cache: esegui richiesta

              // Non esiste una request, quindi piu' avanti verra' fatto il put nella cache
              logger.warn("Request retry: cache not found. Session:"+session.getId()+", Request-id:"+requestKey.requestId+", Retry:"+retry);
              break doCache;
            }
            if (requestResponseInfo.abstractModelResponse==null)
            {
              // esiste, ma la risposta non c'e' ancora: controlla periodicamente la cache fino al timeout

              logger.warn("Request retry: waiting previous request completition. Session:"+session.getId()+", Request-id:"+requestKey.requestId+", Retry:"+retry);
              // Waits up to cacheWaitCompletitionMsec (30000 by default), checking every
              // cacheCheckCompletitionPollMsec (1000 by default), which is about 30 checks.
              long timeout=System.currentTimeMillis()+getEnvironmentInt("cacheWaitCompletitionMsec",30000);
              for (;;)
              {
                // check again in cache in order to verify an eventual new retry for the same request.
                try
                {
                  Thread.sleep(getEnvironmentInt("cacheCheckCompletitionPollMsec",1000));
                }
                catch(InterruptedException e) {}
                // retry is shared through the entry, so a later retry that stored a higher number
                // makes this thread give up.
                if (requestResponseInfo.retry>retry)
                {
                  // A newer retry of the same request has arrived.
                  logger.debug("Request retry: abort previous retry due to new retry. Session:"+session.getId()+", Request-id:"+requestKey.requestId+", Current retry:"+requestResponseInfo.retry+", Previous retry:"+retry);
                  // The return still runs the finally block, which finds response null and answers
                  // 409; the newer retry carries the answer.
                  return;
                }
                logger.debug("Request retry: check previous request completition. Session:"+session.getId()+", Request-id:"+requestKey.requestId+", Retry:"+retry);
                // While the first call is still running and time is left, poll again.
                if (requestResponseInfo.abstractModelResponse==null&&System.currentTimeMillis()<timeout) continue;
                if (requestResponseInfo.abstractModelResponse!=null)
                {
                  // la risposta e' pronta: la invia
                  request=requestResponseInfo.abstractModelRequest;
                  response=requestResponseInfo.abstractModelResponse;
                  logger.warn("Request retry: previous request completed and response retrieved by cache");
                  break doCache;
                }
                // MaxRetry only chooses the log message; both branches return and the finally
                // block answers 409.
                int maxRetry=(req.getHeader("MaxRetry")!=null ? Integer.parseInt(req.getHeader("MaxRetry")) : retry);
                if (retry<maxRetry) logger.warn("Request retry: timeout expired waiting previous request completition. Session:"+session.getId()+", Request-id:"+requestKey.requestId+", Retry:"+retry+", MaxRetry:"+maxRetry);
                else logger.warn("All retries exceed waiting previous request completition. Session:"+session.getId()+", Request-id:"+requestKey.requestId+", Retry:"+retry,new Exception("Max Retries reached"));
                return;
              }
            }
            // Response is present, proceed to send back response.
            request=requestResponseInfo.abstractModelRequest;
            response=requestResponseInfo.abstractModelResponse;
            logger.warn("Request retry: response retrieved by cache");
          }
        }
        // On first arrival, or for a retry that found no entry, the call registers itself so later
        // retries can find it.
        if (requestResponseInfo==null)
        {
          // non esiste: crea la richiesta in cache
          requestResponseInfo=new RequestResponseInfo(req,System.currentTimeMillis());
          requestResponseCache.put(requestKey,requestResponseInfo);
        }
      }
      // A null response means there is no cached answer, so this call does the work.
      if (response==null)
      {
        // Session Info.
        session.setAttribute("remoteAddress",(req.getRemoteAddr()));
        session.setAttribute("locale",req.getLocale());
        session.setAttribute("logClass",getClass());

        // Redirection: the handler's pre and post hooks wrap sendRedirection, which writes the
        // reply itself. A null URL throws and ends as 409. The redirected flag makes the finally
        // block return at once, so no serialization or statistics happen.
        if (handler instanceof AbstractRedirectionHandler)
        {
          // Prepare to redirect the wrapper request to the corresponding url.
          ((AbstractRedirectionHandler)handler).preRedirection(requestName,system,application,classNameNested);
          String endPointUrl=((AbstractRedirectionHandler)handler).getRedirectionUrl(requestName,system,application,classNameNested);

          if (endPointUrl==null)
            throw new Exception("URL to dispatch the request is not valid");
          logger.info("Redirecting "+requestName+" to "+endPointUrl+".Request from "+(req.getRemoteAddr())+"["+session.getId()+"]");

          // Send the redirected request.
          ((AbstractRedirectionHandler)handler).sendRedirection(req,res,endPointUrl);
          ((AbstractRedirectionHandler)handler).postRedirection(requestName,system,application,classNameNested);
          logger.info(requestName+" redirected to "+endPointUrl+".");
          redirected=true;

          // Release the request info from the cache.
          if (requestKey!=null) requestResponseCache.remove(requestKey);
        }
        else
        {
          // Response.
          response=new AbstractModelResponse();
          // An ErrorHandler receives only name, system and class and gets no database provider;
          // its result is sent back as is.
          if (handler instanceof ErrorHandler)
          {
            // In case of an erro handler, the request related method is not executed.
            result=((ErrorHandler)handler).execute(requestName,system,classNameNested);
          }
          else
          {
            // Verbose.
            databaseConnectionProvider=getDatabaseConnectionProvider();
            // The provider may be null when no database is configured; the finally block closes
            // it.
            handler.setDatabaseConnectionProvider(databaseConnectionProvider);
            ByteArrayOutputStream bos=null;
            // Raw messages are captured at DEBUG only for request names not in logMsgListDisabled,
            // and always at any level below DEBUG, such as ALL.
            if ((Level.DEBUG.equals(logger.getEffectiveLevel())&&isLogMsgEnabled(requestName))||logger.getEffectiveLevel().toInt()<Level.DEBUG.toInt())
            {
              bos=new ByteArrayOutputStream();
            }

            // From XML or JSON text to AbstractModelRequest.
            // Class name.
            String clName=(classNameNested.lastIndexOf('.')>=0 ? "/"+classNameNested.substring(classNameNested.lastIndexOf('.')) : "");
            // clName keeps the last dot: a.b.Order gives /.Order, and an unqualified class gives
            // an empty string.
            logger.info("Request ["+requestName+clName+"] arrived from "+(req.getRemoteAddr())+"["+session.getId()+"]");
            logger.debug("Request Model rebuilding [ "+requestName+"]");
            // Parsed only when no prebuilt request came as an attribute; a Compressed header equal
            // to true selects the compressed format.
            if (request==null) if (json) request=AbstractModelRequest.instanceFromJson(req.getInputStream(),bos,"true".equals(req.getHeader("Compressed")));
            else request=(AbstractModelRequest)AbstractModelRequest.instanceFromXml(req.getInputStream(),bos,"true".equals(req.getHeader("Compressed")));
            // Stored in the cache entry, so a retry that reuses the answer can also echo the
            // request.
            if (requestResponseInfo!=null) requestResponseInfo.abstractModelRequest=request;
            logger.debug("Request Model [ "+requestName+"] rebuilt");
            request.setTimeStamp(tsRequestReceived);
            // Listed as in flight until the finally block removes it; the info page and
            // LogTimerTask read this list.
            requests.add(request);
            if (bos!=null) logger.debug("Request XML = "+new String(bos.toByteArray()));

            // Handling.
            logger.debug("Request handling [ "+requestName+"] ....");
            // Any exception from the handler ends in the catch. When the result has a code but a
            // blank description, the bundle fills the description from the code.
            result=handler.execute(session,request);
            logger.debug("Request handled [ "+requestName+"]");
          }

          // Localization model
          if (resBundle!=null&&result.getCode().trim().length()>0&&result.getDescr().trim().length()==0) result.setDescr(resBundle.getString(result.getCode()));
        }
      }
    }
    catch(Throwable t)
    {
      // Errors become an ER result. If a response object was already created, that result is still
      // sent; otherwise the finally block answers 409 with no body.
      logger.error("Exception managing request ["+requestName+" from "+(req.getRemoteAddr())+"["+session.getId()+"]",t);

      // Something wrong like for instance a nullpointer will be notified.
      completeExceptionResult(result,resBundle,t);
    }
    finally
    {
      // Redirected calls were answered by their handler. Calls without a response object, from
      // early errors, abandoned retries or timeouts, get 409 and skip statistics.
      if (redirected) return;
      if (response==null)
      {
        res.setStatus(HttpServletResponse.SC_CONFLICT);
        return;
      }
      try
      {
        // Set AbstractModelResponse from AbstractModelResult & AbstractModelRequest.
        if (response.getResult()==null)
        {
          // Skipped for a cached response, whose result is already set. The request is echoed only
          // if it asks for echo and the echo entry is not false.
          response.setName(requestName);
          response.setTimeStamp(Calendar.getInstance());
          if (request!=null&&request.isEchoOn()&&getEnvironmentBoolean("echo",true)) response.setRequest(request);
          response.setResult(result);
        }

        // from abstractModelResponse to xml Text.
        try
        {
          // The provider is closed before the response is written, so the connection is not held
          // during output; nulling it prevents the second close below.
          if (databaseConnectionProvider!=null)
          {
            databaseConnectionProvider.close();
            databaseConnectionProvider=null;
          }
        }
        catch(Throwable ex)
        {
          logger.error("Unable to close db connection (1).",ex);
        }
        logger.debug("Response serializing [ "+requestName+"] ....");
        ByteArrayOutputStream bos=null;
        if ((Level.DEBUG.equals(logger.getEffectiveLevel())&&isLogMsgEnabled(requestName))||logger.getEffectiveLevel().toInt()<Level.DEBUG.toInt())
        {
          bos=new ByteArrayOutputStream();
        }
        // Defaults to the old format. A blank version, or one starting with 1., keeps it. Any
        // failure, including a null request or a NoSuchMethodError at run time, also leaves it
        // true.
        boolean oldVersion=true;
        try
        {
          oldVersion=(request.getVersion().trim().length()==0||request.getVersion().trim().startsWith("1."));
        }
        catch(NoSuchMethodError nsm)
        {
          oldVersion=true;
        }
        catch(Exception e) {}
        // Defaults: instances reused and full tags.
        boolean reusedInstances=getEnvironmentBoolean("reusedInstances",true);
        boolean briefTags=getEnvironmentBoolean("briefTags",false);
        // The response is compressed exactly when the request header Compressed is true, and it
        // says so in its own header.
        boolean compressed="true".equals(req.getHeader("Compressed"));
        if (compressed) res.addHeader("Compressed","true");
        // Backslashes are doubled only for request versions 2.15.22 and later; missing parts count
        // as 0, so "2.16" is 2.16.0.
        doublingBackslash=true;
        // Padding works because no dot and one dot both make the two indexes equal. 3 becomes 3.0,
        // then 3.0.0, giving release 3 and doubling on. 2.15.9 gives minor 9, which is below 22,
        // so doubling is off. A null or empty version also turns it off.
        if (requestVersion!=null&&requestVersion.length()>0)
        {
          while (requestVersion.indexOf('.')==requestVersion.lastIndexOf('.')) requestVersion+=".0";
          int firstDotIndex=requestVersion.indexOf('.');
          int lastDotIndex=requestVersion.lastIndexOf('.');
          int release=Integer.parseInt(requestVersion.substring(0,firstDotIndex));
          int major=Integer.parseInt(requestVersion.substring(firstDotIndex+1,lastDotIndex));
          int minor=Integer.parseInt(requestVersion.substring(lastDotIndex+1));
          if (release<2||(release==2&&major<15)||(release==2&&major==15&&minor<22)) doublingBackslash=false;
        }
        else doublingBackslash=false;

        // With reuse off and full tags, the longer toXml with the version flag is tried first; if
        // it throws, the shorter overload without that flag is used, while a JSON failure is
        // rethrown instead. Every other combination passes !reusedInstances and briefTags
        // directly.
        if (!reusedInstances&&!briefTags)
        {
          try
          {
            if (json) response.toJson(res.getOutputStream(),bos,compressed,false,true,true,false);
            // Use the toXml API that manages the old or new version format.
            else response.toXml(res.getOutputStream(),bos,compressed,false,true,true,false,oldVersion,doublingBackslash);
          }
          catch(Throwable ex)
          {
            if (json) throw new RuntimeException(ex);
            // Fall back to the toXml API without the version format flag.
            response.toXml(res.getOutputStream(),bos,compressed,false,true,true,false,doublingBackslash);
          }
        }
        else if (json) response.toJson(res.getOutputStream(),bos,compressed,false,true,!reusedInstances,briefTags);
        else response.toXml(res.getOutputStream(),bos,compressed,false,true,!reusedInstances,briefTags,oldVersion,doublingBackslash);

        // After the response XML writing set the completition and put the response in the requestKey cache.
        if (requestResponseInfo!=null)
        {
          // Recorded only after the response is written, so a waiting retry never takes a
          // half-built answer; the cacheResponseMsec clock starts now.
          requestResponseInfo.responseDepartureTime=System.currentTimeMillis();
          requestResponseInfo.abstractModelResponse=response;
          requestResponseInfo.httpServletResponse=res;
        }

        // Response final logging.
        if (bos!=null)
        {
          logger.debug("Response sent = "+new String(bos.toByteArray()));
        }
        else
        {
          logger.info("Response sent  [ "+requestName+"] to "+(req.getRemoteAddr())+"["+session.getId()+"]");
        }
      }
      catch(Throwable iex)
      {
        logger.error("Exception responding.",iex);
      }
      finally
      {
        // Close grabbed connection if any.
        try
        {
          // Covers paths where the close above was skipped; when that close succeeded, the
          // provider is already null.
          if (databaseConnectionProvider!=null) databaseConnectionProvider.close();
        }
        catch(Throwable ex)
        {
          logger.error("Unable to close db connection (2).",ex);
        }

        // Update servlet statistics.
        long elapsedTime=System.currentTimeMillis()-tsRequestReceived.getTimeInMillis();
        // The average uses integer division: 3 requests totalling 100 ms give 33.
        synchronized (statisticsSemaphore) {
          numberRequestServed++;
          totalElapsedTime+=elapsedTime;
          averageSingleServiceElapsed=totalElapsedTime/numberRequestServed;
        }

        // Logs performance
        logger.debug("REQUEST "+(request!=null ? request.getName() : "<null>")+" PROCESSED in "+elapsedTime+" msec.");
        // Removing a request that was never added, such as a cached or null one, changes nothing.
        synchronized (requests) {
          requests.remove(request);
          if (requests.size()>0)
          {
            logger.debug("There are still "+requests.size()+
                    " running requests. The oldest is "
                    +((AbstractModelRequest)requests.get(0)).getName()+
                    " running since "+((AbstractModelRequest)requests.get(0)).getTimeStamp().getTime());
          }
        }
        logger.debug("ABSTRACT MODEL ACTIVE INSTANCES = "+AbstractModel.getCurrentGlobalInstances());
        logger.debug("MEMORY USAGE - TOTAL = "+MemoryInfo.getReadableTotalMemory()+", FREE = "+MemoryInfo.getReadableFreeMemory()+", MAXIMUM = "+MemoryInfo.getReadableMaxMemory());
      }
    }
  }

  /**
   * Builds a new provider on each call, from the data source or, failing that, from the four
   * DriverManager settings. Returns null when neither is complete; the caller must close the
   * provider.
   */
  protected DatabaseConnectionProvider getDatabaseConnectionProvider()
  {
    if (dataSource!=null||(dbDriver!=null&&dbUrl!=null&&dbUser!=null&&dbPassword!=null))
    {
      return(new DatabaseConnectionProvider(dataSource,dbDriver,dbUrl,dbUser,dbPassword));
    }
    return(null);
  }

  /**
   * logMsgListDisabled is a comma-separated list of request names, trimmed and matched
   * case-sensitively. With login, ping, a request named ping is not logged but Ping is.
   */
  boolean isLogMsgEnabled(String requestName)
  {
    String logMsgListDisabled=getEnvironmentString("logMsgListDisabled");
    if (logMsgListDisabled!=null)
    {
      StringTokenizer st=new StringTokenizer(logMsgListDisabled,",");
      while (st.hasMoreTokens())
      {
        String token=st.nextToken().trim();
        if (token.equals(requestName)) return(false);
      }
    }
    return(true);
  }

  /**
   * Fills result as an ER error. It unwraps UndeclaredThrowableException, then follows causes
   * while the message is blank or starts with the cause's class name, the form Throwable(cause)
   * produces. A RuntimeException wrapping SQLException("bad") has the message
   * java.sql.SQLException: bad, so it gives way to bad. That message is translated through the
   * bundle when a key matches and kept otherwise. The stored stack trace is the innermost cause's.
   */
  public void completeExceptionResult(AbstractModelResult result,ResourceBundleManager resBundle,Throwable t)
  {
    result.setCode("ER");
    result.setSeverity("ER");
    result.setAcronym("ERROR");

    // Get the root cause IF message is empty.
    for (;;)
    {
      if (t instanceof UndeclaredThrowableException)
      {
        t=((UndeclaredThrowableException)t).getUndeclaredThrowable();
        continue;
      }
      if (t.getCause()==null) break;
      if (t.getMessage()!=null&&!t.getMessage().trim().equals("")&&!t.getMessage().startsWith(t.getCause().getClass().getName())) break;
      t=t.getCause();
    }

    result.setDescr(t.getMessage());

    // Translating the message if a corresponding resource could be found, otherwise keep it as it is.
    try
    {
      // With a null bundle or no matching key the call throws, and the raw message stays.
      result.setDescr(resBundle.getString(t.getMessage()));
    }
    catch(Exception ex)
    {
      logger.debug("Cannot localize '"+t.getMessage()+"' - "+ex.getMessage());
    }

    // Now retrieve the first exception ever generated in the whole exception stack.
    while (t.getCause()!=null) t=t.getCause();
    StringWriter sw=new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    result.setStackTrace(sw.toString());
  }

  /*
    * Convenient static method that returns the Locale from request informations.
    */
  public static Locale getLocale(AbstractModelRequest request)
  {
    // An empty language gives the JVM default locale; any other value gives a language-only
    // Locale.
    String language=request.getLanguage();
    return(("".equals(language)) ? Locale.getDefault() : new Locale(language));
  }

  // Retrieve parameters from META-INF/context.xml.
  private void retrieveContextResources()
  {
    // Copies java:comp/env into environmentEntries, flattening one level of subcontexts, so an
    // entry db under subcontext jdbc is stored as jdbc/db. Values keep the types the container
    // gives them, which the getEnvironment* casts rely on. Any exception is printed and stops the
    // copy, leaving the entries read so far.
    try
    {
      Context initContext=new InitialContext();
      Context envContext=(Context)initContext.lookup("java:comp/env");
      String nameEntry=null;
      NamingEnumeration namingEnumeration=envContext.listBindings("");
      while (namingEnumeration.hasMore())
      {
        NameClassPair namePair=(NameClassPair)namingEnumeration.next();
        nameEntry=namePair.getName();
        Object valueEntry=envContext.lookup(namePair.getName());
        if (valueEntry instanceof Context)
        {
          NamingEnumeration innerEnumeration=((Context)valueEntry).listBindings("");
          while (innerEnumeration.hasMore())
          {
            NameClassPair innerNamePair=(NameClassPair)innerEnumeration.next();
            String nameEntry2=nameEntry+"/"+innerNamePair.getName();
            Object valueEntry2=((Context)valueEntry).lookup(innerNamePair.getName());
            if (valueEntry2!=null) environmentEntries.put(nameEntry2,valueEntry2);
          }
        }
        else
        {
          environmentEntries.put(nameEntry,valueEntry);
        }
      }
      // On JBoss the data source named by dataSourceName is looked up under java:jboss/.
      boolean isJBoss=(System.getProperty("jboss.server.name")!=null);
      String dataSourceName=(String)environmentEntries.get("dataSourceName");
      if (isJBoss&&dataSourceName!=null)
      {
        // Patch for JBoss.
        try
        {
          // Stores the data source under its own name, the key init looks up through
          // dataSourceName. On other containers the value must already sit under that key, as a
          // flattened jdbc/ entry would.
          environmentEntries.put(dataSourceName,initContext.lookup("java:jboss/"+dataSourceName));
        }
        catch(NameNotFoundException ex)
        {
          logger.warn("DataSource JBoss Not in java:jboss/"+dataSourceName);
        }
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /*
     * Retrieve the resources in the project and perform paceholder substitutions if substitutions map are provided.
     */
  private static String getAndSubstitute(String filename,Properties parameters)
  {
    InputStream is=null;
    try
    {
      // Resolved from the class path. A null stream throws inside the try and surfaces as a
      // RuntimeException.
      is=GenericServlet.class.getResourceAsStream(filename);
      StringBuffer sb=new StringBuffer();
      int nc=-1;
      // Reads in chunks sized by available() until it reports 0, decoding each chunk with the
      // platform charset; the text is then trimmed.
      do
      {
        byte b[]=new byte[is.available()];
        nc=is.read(b);
        if (nc>0) sb.append(new String(b,0,nc));
      } while (is.available()>0);
      String original=sb.toString().trim();
      if (parameters==null) return(original);
      // tagEndIndex starts at 0, so the first search begins at index 1, and the > 0 test also
      // excludes index 0, so a '?' there is never a tag. Example: Hi ?name?! with name=X gives
      // start 3 and end 8, so replaced becomes Hi X; copying resumes at 9 and the tail ! is
      // appended.
      int tagStartIndex=0;
      int tagEndIndex=0;
      int originalToReplacedIndex=0;
      String replaced="";
      // Placeholders are written as ?tag?; an empty tag (??) stands for "?".
      while ((tagStartIndex=original.indexOf("?",tagEndIndex+1))>0)
      {
        tagEndIndex=original.indexOf("?",tagStartIndex+1);
        // An unmatched '?' or a tag absent from parameters throws, naming the file and the
        // position.
        if (tagEndIndex<0) throw new RuntimeException("tag not closed (filename="+filename+", position="+tagStartIndex+")");
        String tag=original.substring(tagStartIndex+1,tagEndIndex);
        String value=parameters.getProperty(tag);
        if (tag.length()==0&&value==null) value="?";
        if (value==null) throw new RuntimeException("tag not replaceable (filename="+filename+", tag="+tag+", position="+tagStartIndex+")");
        replaced+=original.substring(originalToReplacedIndex,tagStartIndex);
        replaced+=value;
        originalToReplacedIndex=tagEndIndex+1;
      }
      replaced+=original.substring(originalToReplacedIndex);
      return(replaced);
    }
    catch(Exception ex)
    {
      throw new RuntimeException(ex);
    }
    finally
    {
      try
      {
        is.close();
      }
      catch(Throwable e) {}
    }
  }

  /**
   * Returns the live table itself, so changes made by callers affect later getEnvironment*
   * lookups.
   */
  protected Hashtable getContextResources()
  {
    return(environmentEntries);
  }

  /**
   * The entry must be an Integer; any other type throws ClassCastException to the caller, and an
   * absent entry gives the default.
   */
  public int getEnvironmentInt(String propertyName,int defaultValue)
  {
    Integer result=(Integer)getEnvironmentObject(propertyName,null);
    return(result!=null ? result.intValue() : defaultValue);
  }

  /**
   * Returns null when unset, so callers can tell unset apart from false.
   */
  public Boolean getEnvironmentBoolean(String propertyName)
  {
    return((Boolean)getEnvironmentObject(propertyName,null));
  }

  public boolean getEnvironmentBoolean(String propertyName,boolean defaultValue)
  {
    Boolean result=(Boolean)getEnvironmentObject(propertyName,null);
    return(result!=null ? result.booleanValue() : defaultValue);
  }

  public String getEnvironmentString(String propertyName)
  {
    return(getEnvironmentString(propertyName,null));
  }

  public String getEnvironmentString(String propertyName,String defaultValue)
  {
    return((String)getEnvironmentObject(propertyName,defaultValue));
  }

  public Object getEnvironmentObject(String propertyName)
  {
    return(getEnvironmentObject(propertyName,null));
  }

  /**
   * An absent key, or a null key that Hashtable rejects, yields defaultValue.
   */
  public Object getEnvironmentObject(String propertyName,Object defaultValue)
  {
    Object result=null;
    try
    {
      result=environmentEntries.get(propertyName);
    }
    catch(Throwable e) {}
    return(result!=null ? result : defaultValue);
  }

  private void initServletConfiguration() throws Exception
  {
    // Read servletconfig.xml.
    InputStream iStream=getClass().getResourceAsStream("resources/properties/servletconfig.xml");
    // The path is relative to the runtime class's package, so a subclass in another package needs
    // its own copy. Parse errors propagate and fail init.
    if (iStream!=null)
    {
      servletConfiguration=(ServletConfiguration)AbstractModel.instanceFromXml(iStream);
      iStream.close();
    }
    else
    {
      logger.warn("servletconfig.xml missing.");
    }
  }

  //--------------------------------------------------------------------
  //		 		SETTERS & GETTERS
  //--------------------------------------------------------------------

  // Configuration of the handler factory.
  public void setHandlerFactory(HandlerFactoryInterface factory)
  {
    // init calls this with a DefaultHandlerFactory after loading the environment, so a subclass
    // that wants another factory must set it after super.init.
    handlerFactory=factory;
  }

  public void setComment(String comment)
  {
    this.comment=comment;
  }

  /**
   * Cancels both timers, clears the in-flight list and statistics, and resets this servlet's
   * instance limits to -1, leaving AbstractModel's static limits as they are. It then closes every
   * appender of the root logger and of all current loggers, which stops file logging for every
   * user of this log4j repository, and clears the environment and database settings.
   */
  @Override
  public void destroy()
  {
    super.destroy();

    if (timer!=null)
    {
      timer.cancel();
      timer.purge();
      timer=null;
    }
    if (dropLogTimer!=null)
    {
      dropLogTimer.cancel();
      dropLogTimer.purge();
      dropLogTimer=null;
    }
    requests.removeAllElements();
    numberRequestServed=0;
    totalElapsedTime=0;
    averageSingleServiceElapsed=0;
    globalMaxInstances=-1;
    maxInstancesPerClass=-1;
    Level oldLevel=logger.getLevel();
    // INFO is forced so the stop line is logged whatever the level, and the old level is restored
    // afterwards.
    logger.setLevel(Level.INFO);
    logger.info(servletName+" stopped.");
    logger.setLevel(oldLevel);
    Enumeration rootAppenders=Logger.getRootLogger().getAllAppenders();
    while (rootAppenders.hasMoreElements())
    {
      Appender appender=(Appender)rootAppenders.nextElement();
      appender.close();
    }
    for (Enumeration loggers=Logger.getRootLogger().getLoggerRepository().getCurrentLoggers();loggers.hasMoreElements();)
    {
      Logger logger=(Logger)loggers.nextElement();
      for (Enumeration appenders=logger.getAllAppenders();appenders.hasMoreElements();)
      {
        Appender appender=(Appender)appenders.nextElement();
        appender.close();
      }
    }
    environmentEntries.clear();
    dataSource=null;
    dbPassword=null;
    dbUser=null;
    dbUrl=null;
    dbDriver=null;
  }

  public String getComment()
  {
    return(comment);
  }
}
