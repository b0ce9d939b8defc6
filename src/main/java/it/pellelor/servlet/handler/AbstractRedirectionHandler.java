/*
 * Forwards an incoming request to an endpoint that a subclass chooses through getRedirectionUrl.
 * Absolute http or https URLs are proxied through an HttpConnection cached in the HTTP session
 * under the URL itself. Any other value is treated as a path in another servlet context and
 * forwarded with a RequestDispatcher. The headers Retry, MaxRetry, Response-Timeout, Compressed,
 * Request-id and Accept-Language tune the proxied call. The generic execute yields nothing,
 * because the work happens in sendRedirection.
 */
package it.pellelor.servlet.handler;

import it.pellelor.http.HttpConnection;
import it.pellelor.models.AbstractModelRequest;
import it.pellelor.models.AbstractModelResult;

import java.net.URL;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public abstract class AbstractRedirectionHandler extends AbstractRequestHandler {
	static final Logger LOGGER = Logger.getLogger(AbstractRedirectionHandler.class);

    /**
     * Returns null; redirection handlers produce their output by writing to the response in
     * sendRedirection.
     */
    public AbstractModelResult execute(HttpSession session, AbstractModelRequest modelRequest){
    	return null;
    }
    
    public void sendRedirection(HttpServletRequest req, HttpServletResponse res, String endPointURL) throws Exception{
        if (endPointURL.startsWith("http://") || endPointURL.startsWith("https://")){
        	String requestId = req.getHeader("Request-id");
        	// A missing header gives 0; a value that is not numeric makes parseInt throw out of
        	// this method.
        	int retry        = req.getHeader("Retry")!=null?Integer.parseInt(req.getHeader("Retry")):0;
        	int maxRetry     = req.getHeader("MaxRetry")!=null?Integer.parseInt(req.getHeader("MaxRetry")):0;
        	LOGGER.debug("Session:"+req.getSession().getId()+", Redirection to:"+endPointURL+", Request-id:"+requestId+", Retry:"+retry+", MaxRetry:"+maxRetry); 
            
        	// The attribute key is the full endpoint URL, so each distinct URL gets its own
        	// connection, reused by later requests in the same session.
        	HttpConnection httpConnection = (HttpConnection)req.getSession().getAttribute(endPointURL);
        	if (httpConnection==null){
        	   	//Creation of one httpConnection per endpoint URL, stored in the http session
        		httpConnection = new HttpConnection();
        		httpConnection.setSessionless(false);
        		req.getSession().setAttribute(endPointURL, httpConnection);
        		// The timeout is applied only when the connection is created; a different
        		// Response-Timeout on a later request in the session is ignored.
        		if (req.getHeader("Response-Timeout")!=null){
        			httpConnection.setTimeout(Integer.parseInt(req.getHeader("Response-Timeout")));
        		}
        		LOGGER.debug("HttpConnection for redirection created");
        	}
        	// Only the exact value "true" enables compression.
        	boolean compressed = req.getHeader("Compressed") !=null && req.getHeader("Compressed").equals("true");
        	String[] error = httpConnection.redirect(new URL(endPointURL), 
        			                                 req.getMethod(), 
        			                                 req.getContentType(),
        			                                 req.getHeader("Accept-Language"),
        			                                 compressed,
        			                                 req.getHeader("Request-id"),
        			                                 retry,
        			                                 maxRetry,
        			                                 req.getInputStream(),
        			                                 res.getOutputStream());
            // A non-null result carries the status code as text in element 0 and the message in
            // element 1; the code is parsed and sent as an HTTP error.
            if (error != null){   // Managing of the error
                res.sendError(Integer.parseInt(error[0]), error[1]);
            }        		
        }
        else {
            // getContext matches the URL against deployed context paths; for example,
            // /shop/cart.jsp yields the /shop context, and the dispatcher then receives /cart.jsp.
            ServletContext contextToRedirect = req.getSession().getServletContext().getContext(endPointURL);
                

            if (contextToRedirect == null) {
                throw new Exception("Context " + endPointURL + " to redirect to is not valid");
            }
            // endPointURL starts with the context path; the dispatcher takes the path inside it.
            RequestDispatcher dispatcher = contextToRedirect.getRequestDispatcher(endPointURL.substring(contextToRedirect.getContextPath().length()));            
            if (dispatcher == null)
                throw new Exception("Connection refused [" + endPointURL + "]");
            // Forwarding needs a response that is not yet committed, and it hands the whole
            // request to the target context.
            dispatcher.forward(req, res);
        }
    }
    
    public abstract String getRedirectionUrl(String requestName, String system, String application, String classNested);
    
    /**
     * Empty hooks that subclasses may override to act before or after a redirection.
     */
    public void preRedirection(String requestName, String system, String application, String classNested){}
    
    public void postRedirection(String requestName, String system, String application, String classNested){}
}
