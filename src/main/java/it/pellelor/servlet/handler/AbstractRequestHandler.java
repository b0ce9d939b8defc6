/*
 * Base for request handlers. The caller injects the servlet configuration and an optional database
 * connection provider, then calls execute with the session and the model request to get a result.
 */
package it.pellelor.servlet.handler;

import it.pellelor.models.AbstractModelRequest;
import it.pellelor.models.AbstractModelResult;
import it.pellelor.servlet.DatabaseConnectionProvider;
import it.pellelor.servlet.models.ServletConfiguration;

import javax.servlet.http.HttpSession;

public abstract class AbstractRequestHandler {
    protected ServletConfiguration     servConfiguration;
    /**
     * May stay null; DefaultHandler then searches only signatures without a Connection, so it
     * never asks for a connection.
     */
    protected DatabaseConnectionProvider databaseConnectionProvider;
    
    public abstract AbstractModelResult execute(HttpSession session, AbstractModelRequest modelRequest);
    
    public void setServletConfiguration(ServletConfiguration _servConfiguration) {
        this.servConfiguration = _servConfiguration;
    }
    
    public ServletConfiguration getServletConfiguration() {
        return this.servConfiguration;
    }
    
    public void setDatabaseConnectionProvider(DatabaseConnectionProvider _databaseConnectionProvider) {
        this.databaseConnectionProvider = _databaseConnectionProvider;
    }
    
    public DatabaseConnectionProvider getDatabaseConnectionProvider() {
        return this.databaseConnectionProvider;
    }
}
