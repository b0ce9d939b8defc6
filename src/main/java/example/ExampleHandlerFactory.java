package example;

import it.pellelor.models.AbstractModelResult;
import it.pellelor.servlet.handler.AbstractRedirectionHandler;
import it.pellelor.servlet.handler.AbstractRequestHandler;
import it.pellelor.servlet.handler.DefaultHandler;
import it.pellelor.servlet.handler.ErrorHandler;
import it.pellelor.servlet.handler.HandlerFactoryInterface;
import it.pellelor.servlet.models.ServletConfiguration;

import javax.servlet.http.HttpSession;

/**
 * Sends every request on to redirectUrl when it is set, answers UR to a request that the
 * configuration does not declare, and hands the others to DefaultHandler.
 */
public class ExampleHandlerFactory implements HandlerFactoryInterface {

	ServletConfiguration servletConfiguration;
	String redirectUrl;

	public ExampleHandlerFactory(ServletConfiguration servletConfiguration, String redirectUrl) {
		this.servletConfiguration = servletConfiguration;
		this.redirectUrl = redirectUrl;
	}

	public AbstractRequestHandler getRequestHandler(HttpSession session, String nameRequest) {
		if (redirectUrl != null) {
			return new AbstractRedirectionHandler() {
				public String getRedirectionUrl(String requestName, String system, String application, String classNested) {
					return redirectUrl;
				}
			};
		}
		if (servletConfiguration.getRequestByName(nameRequest) == null) {
			return new ErrorHandler() {
				// GenericServlet fills the description from error.properties.
				public AbstractModelResult execute(String system, String application, String classNested) {
					AbstractModelResult result = new AbstractModelResult();
					result.setCode("UR");
					return result;
				}
			};
		}
		return new DefaultHandler();
	}
}
