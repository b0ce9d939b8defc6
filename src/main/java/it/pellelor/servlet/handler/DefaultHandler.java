/*
 * Serves a model request by reflectively calling a public static method on one of the configured
 * implicit classes, in their configured order. For each class, up to three method names are tried
 * in turn: the method the configuration declares for the request, the request name, and the
 * request name followed by the class name of the first model. For each name, retrieveMethod
 * prefers signatures that take a Connection. The first non-null result is returned. A single
 * connection is opened lazily when a chosen method needs one, runs with autocommit off, and is
 * committed in the finally block only for an "OK" result, otherwise rolled back, and then closed.
 */
package it.pellelor.servlet.handler;

import it.pellelor.database.Utilities;
import it.pellelor.models.AbstractModel;
import it.pellelor.models.AbstractModelRequest;
import it.pellelor.models.AbstractModelResult;
import it.pellelor.servlet.models.ImplicitClass;
import it.pellelor.servlet.models.Request;
import it.pellelor.servlet.models.ServletConfiguration;

import java.lang.reflect.Method;
import java.sql.Connection;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class DefaultHandler extends AbstractRequestHandler {
    /**
     * getMethod matches declared parameter types exactly, so a target must declare AbstractModel[]
     * or AbstractModelRequest, optionally followed by Connection.
     */
    static final Class[]  parameterAModel              = new Class[]{it.pellelor.models.AbstractModel[].class};
    static final Class[]  parameterARequest            = new Class[]{it.pellelor.models.AbstractModelRequest.class};
    static final Class[]  parameterAModelWithConnection = new Class[]{it.pellelor.models.AbstractModel[].class,java.sql.Connection.class};      
    static final Class[]  parameterARequestWithConnection = new Class[]{it.pellelor.models.AbstractModelRequest.class, java.sql.Connection.class};
    /**
     * Set by execute so that the logging in invokeMethod and retrieveMethod can read the session's
     * logClass attribute; those methods rely on execute having run first.
     */
    private HttpSession   session = null;

    public AbstractModelResult execute(HttpSession _session,AbstractModelRequest request) {
        this.session=_session;
        //Composing list of abstractmodel request
        ServletConfiguration servletConfig = this.getServletConfiguration();
        AbstractModel[] elementsRequest = request.getElements();
        Method method = null;
        AbstractModelResult res = null;
        String className = null;
        if (elementsRequest != null && elementsRequest.length>0){
        	// A container's class name comes from its first child; the name feeds the
        	// name-plus-class-name lookup.
        	className = elementsRequest[0].isContainer()?elementsRequest[0].get(0).getClassName():elementsRequest[0].getClassName();
        }
        else { //The case of old and/or new AbstractModel in the request
        	// With no elements, the old and new models are used: both present gives the array
        	// [old, new], one present gives a one-element array, and neither present is rejected.
        	if (request.getObject(AbstractModelRequest.OLD_ABSTRACT_MODEL)!=null && 
        		request.getObject(AbstractModelRequest.NEW_ABSTRACT_MODEL)!=null){
        		elementsRequest = new AbstractModel[2];
        		elementsRequest[0] = request.getOldAbstractModel();
        		elementsRequest[1] = request.getNewAbstractModel();
           		// When both are present and old is not a container, the class name is taken from
           		// the new model.
           		className = elementsRequest[0].isContainer()?elementsRequest[0].get(0).getClassName():request.getNewAbstractModel().getClassName();
            }
        	else{
                if (request.getObject(AbstractModelRequest.OLD_ABSTRACT_MODEL)!=null && 
                        request.getObject(AbstractModelRequest.NEW_ABSTRACT_MODEL)==null) {
                    elementsRequest = new AbstractModel[1];
                    elementsRequest[0] = request.getObject(AbstractModelRequest.OLD_ABSTRACT_MODEL);
                    className = elementsRequest[0].isContainer()?elementsRequest[0].get(0).getClassName():request.getObject(AbstractModelRequest.OLD_ABSTRACT_MODEL).getClassName();
                    
                }else{
                    if (request.getObject(AbstractModelRequest.OLD_ABSTRACT_MODEL)==null && 
                            request.getObject(AbstractModelRequest.NEW_ABSTRACT_MODEL)!=null) {
                            elementsRequest = new AbstractModel[1];
                            elementsRequest[0] = request.getObject(AbstractModelRequest.NEW_ABSTRACT_MODEL);
                            className = elementsRequest[0].isContainer()?elementsRequest[0].get(0).getClassName():request.getObject(AbstractModelRequest.NEW_ABSTRACT_MODEL).getClassName();
                            
                    }
                    else{
                        throw new RuntimeException("Request without parameter.");
                    }
                }
        	}
        }
        // Records the caller's address from the session attribute remoteAddress as the request
        // source.
        request.setSource((String) _session.getAttribute("remoteAddress"));
        Connection dbConnection = null;        
        try{
            Request req;
            //Search of the method to call in according with the implicit class ordering
            for(int i=0;i<this.getServletConfiguration().getImplicitClassCount() && res==null; i++){
                req = servletConfig.getRequestByName(request.getName());  
                if(req!=null){
                    // Connection signatures are searched only when a provider exists, so a
                    // two-parameter method, and with it the getConnection call below, is reached
                    // only with a non-null provider.
                    method = retrieveMethod(i, req.getMethod(), this.getDatabaseConnectionProvider() != null);
                    if(method!=null){// Try with the method declared in the request
                    	boolean isConnectionParam = method.getParameterTypes().length==2;
                        // The connection is opened once and reused by every later attempt in this
                        // call; with autocommit off, all their work forms one transaction that is
                        // settled in finally.
                        if (dbConnection==null && isConnectionParam){
                        	dbConnection= this.getDatabaseConnectionProvider().getConnection();
                        	dbConnection.setAutoCommit(false);
                        }
                        res = invokeMethod(method,isConnectionParam?dbConnection:null,request,elementsRequest);
                    }                                        
                }
                // Second candidate: a method named exactly after the request.
                if(res==null){
                    method = retrieveMethod(i, request.getName(), this.getDatabaseConnectionProvider() != null);
                    if(method!=null){// try with name                
                    	boolean isConnectionParam = method.getParameterTypes().length==2;
                        if (dbConnection==null && isConnectionParam){
                        	dbConnection= this.getDatabaseConnectionProvider().getConnection();
                        	dbConnection.setAutoCommit(false);
                        }
                        res = invokeMethod(method,isConnectionParam?dbConnection:null,request,elementsRequest);
                     }
                }
                if(res==null){
                    // Third candidate: the request name plus the class name; for example, request
                    // insert with class name Customer looks up insertCustomer.
                    method = retrieveMethod(i, request.getName()+className, this.getDatabaseConnectionProvider() != null);
                    if(method!=null){// try with (name+className) composition
                    	boolean isConnectionParam = method.getParameterTypes().length==2;
                        if (dbConnection==null && isConnectionParam){
                        	dbConnection= this.getDatabaseConnectionProvider().getConnection();
                        	dbConnection.setAutoCommit(false);
                        }
                        res = invokeMethod(method,isConnectionParam?dbConnection:null,request,elementsRequest);
                     }
                }
                // Returning here still runs finally, which commits or rolls back the connection
                // before the result leaves.
                if(res!=null)
                    return res;
            }
            // Reached when every class and name gave null; that covers missing methods, methods
            // that threw, and methods that returned null themselves.
            throw new RuntimeException("Methods to manage the request ("+request.getName()+") doesnt't exists. Check your method signature");
        }catch(Throwable t){
            //If a transaction was opened, roll it back
            Utilities.rollbackNoException(dbConnection);
            // Every failure, including the not-found case above, reaches the caller wrapped in a
            // RuntimeException.
            throw new RuntimeException(t);
        }
        finally{
        	if (dbConnection != null){
        		// Commit happens only for a result whose code is exactly "OK"; any other code, a
        		// null result or an exception leads to a rollback.
        		boolean commit = res!=null && "OK".equals(res.getCode());
        		try{
        			if (commit)dbConnection.commit();
        			else dbConnection.rollback();
        		}catch(Throwable t){
        			// A failed commit must not answer OK: nothing was stored.
        			if (commit) throw new RuntimeException(t);
        		}finally{
        			// Errors on close are ignored, so they cannot hide the result or the original
        			// exception.
        			try{dbConnection.close();}catch(Throwable t){}
        			dbConnection=null;
        		}
        	}
        }
    }   

    /**
     * Builds the arguments from the first parameter type (the whole request or the elements array)
     * and appends the connection when one is passed. Any exception is logged and turned into null,
     * which tells execute to try the next candidate.
     */
    private AbstractModelResult invokeMethod(Method method,Connection dbConnection, AbstractModelRequest request, AbstractModel[] elementsRequest){
        AbstractModelResult result = null;
        boolean isArequestParam = method.getParameterTypes()[0].equals(AbstractModelRequest.class);  
        Object[] values = dbConnection == null ? new Object[]{isArequestParam?request:elementsRequest} :
                                                 new Object[]{isArequestParam?request:elementsRequest, dbConnection};
        try{
            Logger.getLogger((Class)session.getAttribute("logClass")).debug("Invoking method "+ method.getName()+ " on class "+method.getDeclaringClass().getName());
            // The null target means only static methods can succeed; invoking an instance method
            // throws, and that is caught below as a failed candidate.
            result = (AbstractModelResult)method.invoke(null, values);
        }catch(Throwable ex){
            Logger.getLogger((Class)session.getAttribute("logClass")).warn("Exception calling method "+ method.getName()+ " on class "+method.getDeclaringClass().getName()+"; attempting to use next implicit class (if exists) ... ",ex);
        }
        return result;    	
    }
    
    /**
     * Loads the implicit class at the given position in the configured order and tries signatures
     * in this order: (AbstractModel[], Connection), (AbstractModelRequest, Connection),
     * (AbstractModel[]), (AbstractModelRequest). It returns the first match, or null. getMethod
     * finds only public methods.
     */
    public Method retrieveMethod(int implicitIndex,String methodName,boolean withConnection){
        Method method = null;
        ImplicitClass implicitClass = this.getServletConfiguration().getOrderedImplicitClasses()[implicitIndex];
        //Load of the class to invoke
        Class classToInvoke = null;
        try{           
           classToInvoke = Class.forName(implicitClass.getName());            
        }catch(Throwable ex){
            Logger.getLogger((Class)session.getAttribute("logClass")).error("Exception discovering class "+implicitClass.getName(),ex);
            // A class that cannot be loaded is skipped for this index instead of aborting the
            // whole request.
            return null;
        }
        if (classToInvoke!=null){
            if(withConnection){ //Search method with connection and with signature AbstractModel[], Connection
                try {
                    method = classToInvoke.getMethod(methodName,this.parameterAModelWithConnection);
                }
                catch(Throwable e){Logger.getLogger((Class)session.getAttribute("logClass")).debug("No method found .Signature checked is  "+methodName+" (AbstractModel[] , Connection) on class "+implicitClass.getName());}
                //Search method with connection and with signature AbstractModelRequest, Connection
                if(method==null)
                try {
                    method = classToInvoke.getMethod(methodName,this.parameterARequestWithConnection);
                }
                catch(Throwable e){Logger.getLogger((Class)session.getAttribute("logClass")).debug("No method found .Signature checked is  "+methodName+" (AbstractModelRequest, Connection) on class "+implicitClass.getName());}
            }
            //if no method with connection was found, search method without connection
            if(method==null){
                try {
                    method = classToInvoke.getMethod(methodName,this.parameterAModel);
                }
                catch(Throwable e){Logger.getLogger((Class)session.getAttribute("logClass")).debug("No method found .Signature checked is  "+methodName+" (AbstractModel[]) on class "+implicitClass.getName());}
                
                if(method==null){
                    try {
                           method = classToInvoke.getMethod(methodName,this.parameterARequest);
                    }catch(Throwable e){Logger.getLogger((Class)session.getAttribute("logClass")).debug("No method found .Signature checked is  "+methodName+" (AbstractModelRequest) on class "+implicitClass.getName());}
                }
            }
        }
        return method;
    }
}
