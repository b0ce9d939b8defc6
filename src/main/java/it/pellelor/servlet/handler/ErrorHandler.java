/*
 * Base for error handlers. Subclasses build the result from system, application and nested-class
 * values, and the generic execute yields null.
 */
package it.pellelor.servlet.handler;

import it.pellelor.models.AbstractModelRequest;
import it.pellelor.models.AbstractModelResult;

import javax.servlet.http.HttpSession;

public abstract class ErrorHandler extends AbstractRequestHandler{
    public AbstractModelResult execute(HttpSession session, AbstractModelRequest modelRequest){
        return null;
    }
    
    public abstract AbstractModelResult execute(String system, String application, String classNested);
}
