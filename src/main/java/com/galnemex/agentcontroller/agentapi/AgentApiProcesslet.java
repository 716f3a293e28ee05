/*
 * Accepts and serves the WebSocket connection of one measuring agent. onOpen admits the agent only
 * if its uniqueAgentId header is known in the database and its productVersion header is not older
 * than the required minimum, then builds a MeasuringAgentConnection and registers it in
 * MeasuringAgentConnectionMap. processReceivedFrame parses each text frame as JSON and routes
 * agent responses into per-context client output queues held by that connection. execute drains
 * jsonOutputQueue to the agent until its thread is interrupted. Both execute and onClose
 * deregister the connection, and the other methods rely on onOpen having completed, since they
 * dereference measuringAgentConnection.
 */
package com.galnemex.agentcontroller.agentapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketProcessletInterface;
import com.belrora.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;
import com.galnemex.agentcontroller.db.UserMeasuringAgent;
import com.galnemex.agentcontroller.internal.ProductSettings;
import com.galnemex.agentcontroller.internal.ServerContext;
import com.galnemex.agentcontroller.product.ConnectedMeasuringAgentProperties;
import com.galnemex.agentcontroller.product.MeasuringAgentConnection;
import com.galnemex.agentcontroller.product.MeasuringAgentConnectionMap;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Processlet to handle a newly WebSocket connection of a measuring agent.<br>
 * Each measuring agent connects to the Controller with a unique agent id.<br>
 */
public class AgentApiProcesslet implements HTTPdWebSocketProcessletInterface
{
	/**
	 * Shared by all instances; incrementAndGet in onOpen hands out 1, 2, 3 and so on, so each
	 * connection attempt gets its own id even when the same agent reconnects.
	 */
	private static final AtomicLong agentConnectionIdCounter = new AtomicLong();	// unique for each measuring agent connection

    /**
     * Fields are volatile so that values written in onOpen are visible to whichever threads later
     * run frame processing, the send loop or onClose.
     */
    private volatile ServerContext serverContext = null;
	private volatile QAHTTPdContext httpdContext = null;
	private HTTPdLogAdapterInterface log = null;

	/**
	 * Stays -1 until onOpen runs; it is the key used to remove this connection from
	 * MeasuringAgentConnectionMap.
	 */
	private volatile long agentConnectionId = -1;
	private volatile String uniqueAgentId = null;
	/**
	 * Set only after every admission check has passed; processReceivedFrame and
	 * forwardMeasuringAgentResponse dereference it without a null check.
	 */
	private volatile MeasuringAgentConnection measuringAgentConnection = null;


	/**
	 * Handed to the MeasuringAgentConnection constructor so that other code can queue messages for
	 * this agent; execute consumes from the last end, so items inserted with putFirst leave oldest
	 * first.
	 */
	private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<>();		// WebSocket send queue


	/**
	 * Runs the checks in order: agent id present, agent id known, version present, version new
	 * enough. Each rejection sleeps 500 ms and then throws
	 * HTTPdWebSocketUnauthorizedAccessException, which is not caught here and reaches the caller
	 * directly.
	 */
	@Override
	public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, HTTPdWebSocketUnauthorizedAccessException
	{
		// store the WebSocket connection request instance variables
		this.httpdContext = httpdContext;
		this.log = httpdContext.getLogAdapter();
		// The id is drawn before any check, so rejected connections also use up a number.
		this.agentConnectionId = agentConnectionIdCounter.incrementAndGet();
	    // The server context is looked up in the httpd hash map under the key "ServerContext" and
	    // cast; it is later passed to the connection object.
	    this.serverContext = (ServerContext)httpdContext.getHashMap().getObject("ServerContext");

		// get unique agent id from request header
        uniqueAgentId = webSocketContext.getHttpdRequest().getRequestHeader().getHeaderField("uniqueAgentId");

		// check properties of measuring agent from header fields  “uniqueAgentId” and “productVersion” in client HTTP request when opening a WebSocket connection
        try
        {
            // check agent unique ID
            // check if unique user agent id is known by controller
            // if not then reject WebSocket connection
            if (uniqueAgentId == null)
            {
                Thread.sleep(500);      // delay before rejecting the connection
                throw new HTTPdWebSocketUnauthorizedAccessException("Connection from " + webSocketContext.getConnection().getRemoteAddress() + " rejected / HTTP request header field \"uniqueAgentId\" missing");
            }
            // A count of zero means no stored agent matches this id, and the connection is
            // refused.
            if (UserMeasuringAgent.getNumOutboundAgentsByUniqueAgentId(httpdContext, uniqueAgentId, false) == 0L)
			{
                Thread.sleep(500);      // delay before rejecting the connection
                throw new HTTPdWebSocketUnauthorizedAccessException("Connection from " + webSocketContext.getConnection().getRemoteAddress() + " rejected / unknown \"uniqueAgentId\" " + uniqueAgentId);
            }
        }
        catch (InterruptedException | SQLException exa)
        {
            // Only an interrupted sleep or a database error reaches here; they are reported as
            // IOException carrying the remote address and agent id.
            String errMessage = "Measuring Agent connect internal error | Remote IP = " + webSocketContext.getConnection().getRemoteAddress() + ", uniqueAgentId = " + uniqueAgentId;
            throw new IOException(errMessage, exa);
        }

        // check agent product version (must be allowed)
		String measuringAgentVersion;
		// Both locals are assigned inside the try, and the catch always rethrows, so they are
		// definitely set when the constructor below uses them.
		ConnectedMeasuringAgentProperties connectedMeasuringAgentProperties;
		try
        {
            measuringAgentVersion = webSocketContext.getHttpdRequest().getRequestHeader().getHeaderField("productVersion");
            // check if agent product version is allowed - not too old
            if (measuringAgentVersion == null)
            {
                Thread.sleep(500);      // delay before rejecting the connection
                throw new HTTPdWebSocketUnauthorizedAccessException("Connection from " + webSocketContext.getConnection().getRemoteAddress() + " rejected / HTTP request header field \"productVersion\" missing");
            }
            if (!ProductSettings.isEqualOrNewerProductVersion(measuringAgentVersion, ProductSettings.MIN_REQUIRED_MEASURING_AGENT_PRODUCT_VERSION))
            {
                Thread.sleep(500);      // delay before rejecting the connection
                throw new HTTPdWebSocketUnauthorizedAccessException("Connection from " + webSocketContext.getConnection().getRemoteAddress() + " rejected / Measuring agent product version " + measuringAgentVersion + " is outdated - min required product version is " + ProductSettings.MIN_REQUIRED_MEASURING_AGENT_PRODUCT_VERSION);
            }
            // The properties are built from the version string together with the full request
            // header.
            connectedMeasuringAgentProperties = new ConnectedMeasuringAgentProperties(measuringAgentVersion, webSocketContext.getHttpdRequest().getRequestHeader());
        }
        catch (InterruptedException iex)
        {
            String errMessage = "Measuring Agent connect internal error | Remote IP = " + webSocketContext.getConnection().getRemoteAddress() + ", uniqueAgentId = " + uniqueAgentId;
            throw new IOException(errMessage, iex);
        }

		// now we can create a new MeasuringAgentConnection instance
		measuringAgentConnection = new MeasuringAgentConnection(serverContext, uniqueAgentId, measuringAgentVersion, connectedMeasuringAgentProperties, agentConnectionId, webSocketContext, Thread.currentThread(), jsonOutputQueue);

		// Registration happens last, so the connection is visible to other code only once it is
		// fully constructed; a refusal from the map is turned into an unauthorized-access
		// rejection that keeps the map's message.
		try
		{
            MeasuringAgentConnectionMap.addMeasuringAgentConnection(measuringAgentConnection);
        }
		catch (MeasuringAgentConnectException mex)
		{
			throw new HTTPdWebSocketUnauthorizedAccessException(mex.getMessage());
		}

		// Logged only after registration succeeded.
		log.message(HTTPdLogAdapterInterface.LOG_INFO, "Connection ID[" + agentConnectionId + "] established from Measuring Agent " + webSocketContext.getConnection().getRemoteAddress() + " | uniqueAgentId = " + uniqueAgentId);
    }

	/**
	 * The receive timestamp is refreshed for every frame, before the opcode or FIN bit is checked,
	 * so even a frame that is then rejected counts as activity.
	 */
	@Override
	public void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException
	{
		measuringAgentConnection.updateLastReceivedWebSocketTimestamp();

		// Opcodes other than 1 and 2, for example 0 or 9, match no case and are ignored here.
		switch (receivedFrame.getOpcode())
		{
			case 1:		// text frame
				// Fragmented text messages are refused; every JSON message must arrive in a single
				// frame.
				if (!receivedFrame.isFin())
					throw new HTTPdWebSocketUnsupportedDataException("FIN bit not set in received frame");
				{
					JsonObject responseObject;
					String action;
					boolean isMonitorRealtimeAction;
					boolean isOutboundSyntheticMonitoring;
					try
					{
						// Invalid UTF-8 JSON, or JSON that is not an object such as an array,
						// throws and is reported as malformed data; missing fields fall back to ""
						// and false.
						responseObject = Json.parse(new String(receivedFrame.getPayload(), StandardCharsets.UTF_8)).asObject();
						action = responseObject.getString("action", "");
						isMonitorRealtimeAction = responseObject.getBoolean("isMonitorRealtimeAction", false);
						isOutboundSyntheticMonitoring = responseObject.getBoolean("isOutboundSyntheticMonitoring", false);
					}
					catch (Exception ex)
					{
						String message = "Malformed input data in " + getClass().getSimpleName();
						log.message(HTTPdLogAdapterInterface.LOG_ERROR, message);
						throw new HTTPdWebSocketUnsupportedDataException(message);
					}

                    // check if the WebSocket frame contains a generic error
                    boolean isError = responseObject.getBoolean("isError", false);
                    // An error response is always logged, then either dropped or routed like a
                    // normal response, depending on its action.
                    if (isError)
                    {
                        String genericErrorText = responseObject.getString("genericErrorText", "");
                        log.message(HTTPdLogAdapterInterface.LOG_ERROR, "Error received for response action  '" + action + "' from Measuring Agent " + webSocketContext.getConnection().getRemoteAddress() + " | Error = " + genericErrorText);

                        // Error responses for actions outside this set are logged and dropped.
                        Set<String> continueWithReceivedErrorActionSet = new HashSet<>(Arrays.asList(
                                "apiV1_submitNewTestjob",
                                "apiV1_deleteTestjobOfUser",
                                "apiV1_makeTestjobReadyToRun",
                                "apiV1_startTestjob",
                                "apiV1_stopTestjob",
                                "apiV1_killTestjob",
                                "apiV1_getTestjobOutDirectoryFilesInfo",
                                "apiV1_getFileOfTestjobOutDirectory",
                                "apiV1_deleteMultipleTestjobsOfUser",
                                "apiV1_getAllTestjobsOfUser",
                                "apiV1_getAllProcessesOfUser",
                                "apiV1_getProcessInfoOfUser",
                                "apiV1_suspendResumeTestjob",
                                "apiV1_killProcessOfUser",
                                "apiV1_getTestjobProperties",
                                "apiV1_setTestResultAnnotation",
                                "apiV1_getTestResultAnnotations",
                                "apiV1_addTestResultAnnotationUserEvent",
                                "apiV1_deleteTestResultAnnotationUserEvent"));
                        // The break leaves the opcode switch and skips routing: an error for
                        // "getAgentLog" is only logged, while an error for "apiV1_startTestjob"
                        // continues and is forwarded to the waiting client.
                        if (continueWithReceivedErrorActionSet.contains(action) == false)
                            break;      // stop processing of the received frame
                    }

                    try
                    {
                        // most actions received from the measuring agent are just forwarded as responses to the measuring agent client instance
                        if (isMonitorRealtimeAction || isOutboundSyntheticMonitoring)
                        {
                            // With either flag set the action name is not checked, so any action,
                            // even an empty one, is forwarded by its context.
                            forwardMeasuringAgentResponse(action, responseObject);
                        }
                        else
                        {
                            switch (action)			// process received action
                            {
                                case "pingGetAgentInfo":
                                case "getAgentLog":
                                case "startTestjobStatesMonitoring":
                                case "startMonitoring":
                                case "getTestjobOutFiles":
                                case "apiV1_submitNewTestjob":
                                case "apiV1_makeTestjobReadyToRun":
                                case "apiV1_startTestjob":
                                case "apiV1_stopTestjob":
                                case "apiV1_killTestjob":
                                case "apiV1_getTestjobOutDirectoryFilesInfo":
                                case "apiV1_getFileOfTestjobOutDirectory":
                                case "apiV1_deleteTestjobOfUser":
                                case "apiV1_deleteMultipleTestjobsOfUser":
                                case "apiV1_getAllTestjobsOfUser":
                                case "apiV1_getAllProcessesOfUser":
                                case "apiV1_getProcessInfoOfUser":
                                case "apiV1_suspendResumeTestjob":
                                case "apiV1_killProcessOfUser":
                                case "apiV1_getTestjobProperties":
                                case "apiV1_setTestResultAnnotation":
                                case "apiV1_getTestResultAnnotations":
                                case "apiV1_addTestResultAnnotationUserEvent":
                                case "apiV1_deleteTestResultAnnotationUserEvent":
                                    forwardMeasuringAgentResponse(action, responseObject);
                                    break;

                                // These responses are consumed without forwarding;
                                // keepAliveTimestamp has already done its job by refreshing the
                                // receive timestamp at the top of this method.
                                case "startMonitorRealtimeProxy":
                                case "stopMonitorRealtimeProxy":
                                case "startSyntheticMonitoringProxy":
                                case "stopSyntheticMonitoringProxy":
                                case "keepAliveTimestamp":
                                    // do nothing
                                    break;

                                // Unknown actions, including a missing action read as "", are only
                                // logged, and the connection stays open.
                                default:
                                    log.message(HTTPdLogAdapterInterface.LOG_ERROR, "Unsupported action  '" + action + "' received from from Measuring Agent " + webSocketContext.getConnection().getRemoteAddress());
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any failure while forwarding, such as an interrupted putFirst, is
                        // reported as IOException naming the action.
                        throw new IOException("Processing of action '" + action + "' failed", ex);
                    }
                }
				break;

			case 2:		// binary frame
				throw new HTTPdWebSocketUnsupportedDataException("Binary data not supported by " + getClass().getSimpleName());
		}
	}

	/**
	 * The send loop blocks in takeLast; if the thread is interrupted while waiting,
	 * InterruptedException leaves the method before the cleanup below, in which case onClose
	 * performs the deregistration.
	 */
	@Override
	public void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException
	{
		while (!Thread.currentThread().isInterrupted())
		{
			// Blocks until some producer queues an item; frames are sent one at a time, in the
			// order they are taken.
			JsonObject jsonObject = jsonOutputQueue.takeLast();

			// send data from queue to the measuring agent client
			webSocketContext.sendTextFrame(jsonObject.toString());
		}

		log.message(HTTPdLogAdapterInterface.LOG_INFO, "Connection lost from Measuring Agent " + webSocketContext.getConnection().getRemoteAddress());
        // removeMeasuringAgentConnection is expected to return true only for the caller that
        // actually removed the entry, so the "closed" line is logged once between this method and
        // onClose.
        if (MeasuringAgentConnectionMap.removeMeasuringAgentConnection(agentConnectionId))
			log.message(HTTPdLogAdapterInterface.LOG_INFO, "Connection ID[" + agentConnectionId + "] closed from Measuring Agent " + webSocketContext.getConnection().getRemoteAddress() + " | uniqueAgentId = " + uniqueAgentId);
	}

	@Override
	public void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException
	{
        // Same removal as at the end of execute; whichever of the two runs second finds nothing
        // left to remove and logs nothing.
        if (MeasuringAgentConnectionMap.removeMeasuringAgentConnection(agentConnectionId))
            log.message(HTTPdLogAdapterInterface.LOG_INFO, "Connection ID[" + agentConnectionId + "] closed from Measuring Agent " + webSocketContext.getConnection().getRemoteAddress() + " | uniqueAgentId = " + uniqueAgentId);
	}


	/**
	 * Delivers one agent response to the client queue named by its "context" field, inserting it
	 * at the front of that deque. If the context is blank or no queue is registered under it, the
	 * response is logged as an error and dropped.
	 */
	private void forwardMeasuringAgentResponse(String action, JsonObject responseObject) throws InterruptedException
    {
        // The value is trimmed, so a context made only of whitespace counts as missing.
        String context = responseObject.getString("context", "").trim();
            if (context.length() > 0)        // should never be empty
            {
                // The connection returns null when no client queue is registered under this
                // context, and the response then has nowhere to go.
                LinkedBlockingDeque<JsonObject> clientOutputQueue = measuringAgentConnection.getClientOutputQueue(context);
                if (clientOutputQueue != null)
                    clientOutputQueue.putFirst(responseObject);
                else
                    log.message(HTTPdLogAdapterInterface.LOG_ERROR, getClass().getSimpleName() + " : Dynamic client output queue '" + context + "' not found for unique agent id = " + uniqueAgentId + " , action = " + action);
            }
            else
                log.message(HTTPdLogAdapterInterface.LOG_ERROR, getClass().getSimpleName() + " : No context information received from unique agent id = " + uniqueAgentId + " , action = " + action);

    }
}
