/*
 * Picks the handler that will process a named request within a session.
 */
package it.pellelor.servlet.handler;

import javax.servlet.http.HttpSession;

public interface HandlerFactoryInterface {
    public AbstractRequestHandler getRequestHandler(HttpSession session, String nameRequest);
}
