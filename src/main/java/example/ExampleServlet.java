/*
 * Starts the example servlet by running GenericServlet's init and then installing an
 * ExampleHandlerFactory built from servletConfiguration and the redirectUrl init parameter.
 */
package example;

import it.pellelor.servlet.GenericServlet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * The example's servlet: its servletconfig.xml and error.properties lie in
 * example/resources/properties.
 */
public class ExampleServlet extends GenericServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// getInitParameter gives null when redirectUrl is absent, and the factory then handles
		// requests locally instead of redirecting them.
		setHandlerFactory(new ExampleHandlerFactory(servletConfiguration, config.getInitParameter("redirectUrl")));
	}
}
