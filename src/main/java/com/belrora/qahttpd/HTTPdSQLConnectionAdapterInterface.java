package com.belrora.qahttpd;

import java.sql.Connection;

/**
 * Opens the JDBC connections of one named SQL connection pool. The server creates the adapter
 * from its class name and calls init once, before the pool asks for the first connection.
 */
public interface HTTPdSQLConnectionAdapterInterface {

    /**
     * Takes the pool nickname and the configuration arguments registered with the adapter's class
     * name.
     */
    void init(String nickname, String[] configArgs, QAHTTPdContext httpdContext);

    /**
     * Opens a new connection. The pool owns it from then on and is the one that closes it.
     */
    Connection getNewConnection() throws Exception;

}
