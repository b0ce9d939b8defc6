/*
 * Returns a new DefaultHandler on every call, ignoring the session and the request name, so each
 * request gets a handler with its own session field.
 */
package it.pellelor.servlet.handler;

import javax.servlet.http.HttpSession;

public class DefaultHandlerFactory implements HandlerFactoryInterface {
    public AbstractRequestHandler getRequestHandler(HttpSession session, String nameRequest){
        return new DefaultHandler();
    }
}
