package com.belrora.qahttpd;

import java.util.ArrayList;

/**
 * Callbacks run on the threads that create or remove sessions. Exceptions from the create and
 * remove callbacks are printed and ignored, but an exception from the initial list callback
 * cancels the registration.
 */
public interface HTTPdAuthenticatedSessionMapListenerInterface {
    /**
     * Receive a list with already created authenticated sessions when enabling the listener.
     * <p>
     * If requested, this method is called once directly when enabling the listener.
     *
     * @param authenticatedSessionList the list with already created authenticated sessions
     * @throws Exception any exception
     */
    void receiveAlreadyCreatedAuthenticatedSessionList(ArrayList<HTTPdAuthenticatedSession> authenticatedSessionList)
            throws Exception;

    /**
     * Receive a new authenticated session object that was created.
     * @param newAuthenticatedSession the new object
     * @throws Exception any exception
     */
    void receiveNewAuthenticatedSessionCreated(HTTPdAuthenticatedSession newAuthenticatedSession)
            throws Exception;

    /**
     * Receive a removed authenticated session object.
     *
     * @param removedAuthenticatedSession the removed object
     * @throws Exception any exception
     */
    void receiveAuthenticatedSessionRemoved(HTTPdAuthenticatedSession removedAuthenticatedSession)
            throws Exception;

}
