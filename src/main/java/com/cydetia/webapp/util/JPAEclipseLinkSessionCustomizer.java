/*
 * An EclipseLink SessionCustomizer that sets the JNDI connectors of the session's login and of its
 * read connection pool to STRING_LOOKUP, so the data source name is looked up as a plain JNDI
 * string. It assumes a ServerSession whose logins use JNDIConnector; any exception, including a
 * ClassCastException when that does not hold, is logged and the session keeps its current
 * settings.
 */
package com.cydetia.webapp.util;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;
import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.sessions.DatabaseLogin;
import org.eclipse.persistence.sessions.JNDIConnector;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.server.ServerSession;

public class JPAEclipseLinkSessionCustomizer implements SessionCustomizer
{
    private static Logger logger = Logger.getLogger(JPAEclipseLinkSessionCustomizer.class);
    public void customize(Session session) throws Exception
    {
        JNDIConnector connector = null;
        // set up connector for write connection pool
        try {
            Context context = new InitialContext();
            assert context != null;
            connector = (JNDIConnector)session.getLogin().getConnector();
            connector.setLookupType(JNDIConnector.STRING_LOOKUP);
            
            JNDIConnector writeConnector = (JNDIConnector)session.getLogin().getConnector();
            writeConnector.setLookupType(writeConnector.STRING_LOOKUP);
            
            // get connector for read connection pool
            JNDIConnector readConnector = (JNDIConnector)((DatabaseLogin)((ServerSession)session).getReadConnectionPool().getLogin()).getConnector(); 
            // The read pool has its own login, so its connector needs the same setting as the
            // write connector.
            readConnector.setLookupType(readConnector.STRING_LOOKUP);
            // Logs the data source name that the write connector will look up.
            logger.info("_JPAEclipseLinkSessionCustomizer: configured " + connector.getName());
        } catch(Exception e){
            logger.error("Failed to set up datasource for eclipselink", e);
        }
    }
}
