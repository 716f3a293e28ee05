/*
 * Bridges a portal WebSocket session and the measuring agents connected to the agent controller.
 * onOpen checks the optional auth token and reads the API user id. When asked, it also attaches
 * the session to one agent as a synthetic monitoring proxy. processReceivedFrame parses each JSON
 * text frame and then does one of two things: it answers from local memory and the SQL tables, or
 * it forwards the request to an agent's JSON output queue, tagged with this instance's random
 * context id. Replies built here and replies routed back by agent connections under that context
 * id both go into jsonOutputQueue, which execute drains to the socket oldest first. When execute's
 * loop ends, and again in onClose, the same cleanup runs: it sends stop requests to every agent on
 * which monitoring was started, pauses, and detaches the queue from all agent connections.
 */
package com.galnemex.agentcontroller.portalapi;

import com.belrora.qahttpd.HTTPdCircularMemoryLogAdapter;
import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketProcessletInterface;
import com.belrora.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;
import com.galnemex.agentcontroller.apilib.JsonApiResponse;
import com.galnemex.agentcontroller.db.UserMeasuringAgent;
import com.galnemex.agentcontroller.db.autogen.UserMeasuringAgentTable;
import com.galnemex.agentcontroller.internal.ProductSettings;
import com.galnemex.agentcontroller.internal.ServerContext;
import com.galnemex.agentcontroller.product.Lib;
import com.galnemex.agentcontroller.product.MeasuringAgentConnection;
import com.galnemex.agentcontroller.product.MeasuringAgentConnectionMap;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.galnemex.tools.lib.Utils;

import java.io.IOException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Implements the httpd's WebSocket processlet callbacks. The instance state (user id, output
 * queue, context id, registries of started monitoring) is set up for the session in onOpen. Every
 * per-action helper below replies by putting a JSON object on jsonOutputQueue; none of them writes
 * to the socket itself.
 */
public class PortalApiProcesslet implements HTTPdWebSocketProcessletInterface
{
    /**
     * Taken from the httpd context in onOpen. Every later log call assumes onOpen has already run.
     */
    private HTTPdLogAdapterInterface log = null;
    /**
     * Looked up under the key "ServerContext" in the httpd hash map during onOpen. It is volatile
     * so that the value written there is visible to whichever thread later runs the other
     * callbacks.
     */
    private volatile ServerContext serverContext = null;
    /**
     * API user id from the userId query parameter or header. -1 means none was given. Every action
     * that acts for a user then replies with "API user ID missing" instead of forwarding, except
     * the few forwarders that make no such check.
     */
    private long apiUserId = -1;

    // Variables for synthetic monitoring proxies
    private boolean isOutboundSyntheticMonitoring = false;
    /**
     * Read from the syntheticMonitoringUniqueAgentId request header, and only when the flag above
     * is true. It is used in onOpen's log and error texts.
     */
    private String syntheticMonitoringUniqueAgentId = null;
    /**
     * Agent connection found in onOpen for synthetic monitoring. It stays null if the flag was off
     * or the agent was not connected. processReceivedFrame sends synthetic frames to it. The
     * execute cleanup and onClose each send a stop request to it and then set it to null, so a
     * later cleanup pass skips it.
     */
    private volatile MeasuringAgentConnection syntheticMonitoringMeasuringAgentConnection = null;

    /**
     * Single outbound channel to the portal. Producers insert with putFirst and execute removes
     * with takeLast, so objects leave in the order they were queued. For example, if A and then B
     * are put, the deque holds [B, A] and takeLast yields A first. The same deque is registered in
     * agent connections under jsonOutputQueueRandomId, so agent replies land here too. It is
     * created without a capacity bound, so in practice putFirst does not block.
     */
    private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<JsonObject>();
    /**
     * Context id sent with every forwarded request. It is also the key under which this session's
     * queue is registered in agent connections, and removeClientOutputQueueFromAllConnections uses
     * it to detach the queue at cleanup.
     */
    private final String jsonOutputQueueRandomId = Lib.generateRandomString(14);

    /**
     * Agents to which startTestjobStatesMonitoring was sent, keyed by uniqueAgentId. A repeated
     * start on the same agent keeps one entry, so cleanup sends one stop per agent. The map also
     * decides where testjobStatesMonitoring_getTestjobOutFiles may be sent. Every access
     * synchronizes on the map itself.
     */
    private final HashMap<String,MeasuringAgentConnection> startTestjobStatesMonitoringConnectionMap = new HashMap<String,MeasuringAgentConnection>();
    /**
     * Connections to which startMonitorRealtimeProxy was sent; cleanup sends
     * stopMonitorRealtimeProxy to each of them. Every access synchronizes on the set itself.
     * Frames relayed because isMonitorRealtimeAction is set are not recorded here.
     */
    private final HashSet<MeasuringAgentConnection> startMonitorRealtimeProxyConnectionSet = new HashSet<MeasuringAgentConnection>();



    /**
     * Runs when the WebSocket is opened. It fills log and serverContext, authenticates when auth
     * tokens are enabled, sets apiUserId and, if requested, starts the synthetic monitoring proxy.
     * An authentication failure ends in HTTPdWebSocketUnauthorizedAccessException. A failure while
     * setting up the proxy ends in an IOException that wraps the cause.
     */
    @Override
    public void onOpen(final HTTPdWebSocketContext webSocketContext, final QAHTTPdContext httpdContext) throws IOException,HTTPdWebSocketUnauthorizedAccessException
    {
        log = httpdContext.getLogAdapter();
        serverContext = (ServerContext)httpdContext.getHashMap().getObject("ServerContext");
        HTTPdRequest httpdRequest = webSocketContext.getHttpdRequest();


        // Security check
        if(serverContext.isAuthTokenEnabled()==true)
        {
            // The token is looked up as a query parameter first and only then as a header, so when
            // both are present the query parameter wins.
            String authToken = httpdRequest.getRequestHeader().getQueryParam("authToken");
            if(authToken==null)
            {
                authToken = httpdRequest.getRequestHeader().getHeaderField("authToken");
                if(authToken==null)
                {
                    String message = "No authToken received in "+this.getClass().getSimpleName()+" onOpen";
                    // The failed attempt is reported to the httpd with the remote address and an
                    // empty string. The thread then sleeps five seconds before throwing, so every
                    // rejected attempt takes at least that long to fail. An interrupt during the
                    // sleep is swallowed and the exception is still thrown.
                    httpdContext.reportFailedAuthenticationAttempt(httpdRequest.getRemoteAddress(), "");
                    try
                    {
                        Thread.sleep(5000);
                    }
                    catch(InterruptedException e) {}
                    throw new HTTPdWebSocketUnauthorizedAccessException(message);
                }
            }

            // compareTo returns 0 only for identical strings, so any difference, even in letter
            // case, counts as invalid. That case is handled like a missing token: report,
            // five-second pause, throw.
            if(authToken.compareTo(serverContext.getAuthTokenValue())!=0)
            {
                String message = "Invalid authToken received in "+this.getClass().getSimpleName()+" onOpen";
                httpdContext.reportFailedAuthenticationAttempt(httpdRequest.getRemoteAddress(), "");
                try
                {
                    Thread.sleep(5000);
                }
                catch(InterruptedException e) {}
                throw new HTTPdWebSocketUnauthorizedAccessException(message);
            }
        }

        // Determine API user ID
        String userIdString = httpdRequest.getRequestHeader().getQueryParam("userId");
        // The query parameter is preferred over the header. Long.parseLong throws
        // NumberFormatException for a non-numeric value such as "abc", and that exception
        // propagates out of onOpen. If neither source is present, apiUserId stays -1.
        if(userIdString!=null)
        {
            apiUserId = Long.parseLong(userIdString);
        }
        else
        {
            userIdString = httpdRequest.getRequestHeader().getHeaderField("userId");
            if(userIdString!=null)
            {
                apiUserId = Long.parseLong(userIdString);
            }
        }

        // Initialize synthetic monitoring proxy if required
        String isOutboundSyntheticMonitoringString = httpdRequest.getRequestHeader().getQueryParam("isOutboundSyntheticMonitoring");
        // Only the text "true", in any letter case, turns the flag on; a value such as "yes" or
        // "1" leaves it false. As with the user id, a query parameter shadows a header of the same
        // name.
        if(isOutboundSyntheticMonitoringString!=null)
        {
            isOutboundSyntheticMonitoring = isOutboundSyntheticMonitoringString.equalsIgnoreCase("true");
        }
        else
        {
            isOutboundSyntheticMonitoringString = httpdRequest.getRequestHeader().getHeaderField("isOutboundSyntheticMonitoring");
            if(isOutboundSyntheticMonitoringString!=null)
            {
                isOutboundSyntheticMonitoring = isOutboundSyntheticMonitoringString.equalsIgnoreCase("true");
            }
        }
        if(isOutboundSyntheticMonitoring==true)
        {
            // The agent id comes only from a header, even when the flag itself came from the query
            // string.
            syntheticMonitoringUniqueAgentId = httpdRequest.getRequestHeader().getHeaderField("syntheticMonitoringUniqueAgentId");
            try
            {
                // The connection is looked up once here and kept for the whole session; it is not
                // looked up again for each synthetic frame.
                syntheticMonitoringMeasuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(syntheticMonitoringUniqueAgentId);
                if(syntheticMonitoringMeasuringAgentConnection==null)
                {
                    log.message(HTTPdLogAdapterInterface.LOG_ERROR,getClass().getSimpleName()+" | Synthetic Monitoring: Measuring agent "+syntheticMonitoringUniqueAgentId+" not connected to agent controller");
                    // When the agent is absent, onOpen still returns normally. A reply with
                    // messageId 0, action connectionConfirmed and an error text is queued at once,
                    // so execute sends it as the first frame. The connection field stays null, so
                    // later synthetic frames are only logged.
                    JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[0]);
                    jsonApiResponse.addPayload("messageId", 0L);
                    jsonApiResponse.addPayload("action", "connectionConfirmed");
                    jsonApiResponse.setGenericErrorText("Measuring agent "+syntheticMonitoringUniqueAgentId+" not connected to agent controller");
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());

                }
                else
                {
                    // The queue is registered under the context id before the start request is
                    // queued, so whatever the agent sends back for this context has a queue to
                    // land in. The request carries apiUserId, which may still be -1 here.
                    syntheticMonitoringMeasuringAgentConnection.addClientOutputQueue(jsonOutputQueueRandomId,jsonOutputQueue);
                    JsonObject requestObject = new JsonObject();
                    requestObject.add("action","startSyntheticMonitoringProxy");
                    requestObject.add("context",jsonOutputQueueRandomId);
                    requestObject.add("userId",apiUserId);
                    syntheticMonitoringMeasuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);

                }
            }
            catch(Exception ex)
            {
                // Any failure in this block, including one from the lookup or from putFirst, is
                // rethrown as an IOException that names the agent id and keeps the cause.
                throw new IOException("Failed to initialize Synthetic Monitoring WebSocket connection to measuring agent "+syntheticMonitoringUniqueAgentId,ex);
            }
        }
    }



    /**
     * Called for each received frame. Opcode 1 (text) is handled and opcode 2 (binary) is refused.
     * Any other opcode matches no case and is ignored here. A text frame must be complete and must
     * hold a JSON object. It is then dispatched by its action name or, when one of the routing
     * flags is set, relayed to an agent.
     */
    @Override
    public void processReceivedFrame(final Frame receivedFrame, final HTTPdWebSocketContext webSocketContext, final QAHTTPdContext httpdContext) throws IOException,InterruptedException,HTTPdWebSocketUnsupportedDataException,HTTPdWebSocketUnauthorizedAccessException
    {
        switch(receivedFrame.getOpcode())
        {
            case 1:

                // === Receive text frame ===
                if(receivedFrame.isFin()==false)
                {
                    // Fragmented messages are not reassembled: a text frame without the FIN bit is
                    // refused.
                    throw new HTTPdWebSocketUnsupportedDataException("FIN bit not set in received frame");
                }

                // === Parse JSON action data from Portal ===
                JsonObject inputObject;
                String action;
                boolean isMonitorRealtimeAction;
                boolean isOutboundSyntheticMonitoring;
                try
                {
                    // The payload is decoded as UTF-8. Json.parse fails on invalid JSON, asObject
                    // fails when the top level is not an object, and the typed getters fail when a
                    // member has the wrong JSON type. Each of these failures becomes
                    // HTTPdWebSocketUnsupportedDataException. A missing member falls back to "" or
                    // false.
                    inputObject = Json.parse(new String(receivedFrame.getPayload(),StandardCharsets.UTF_8)).asObject();
                    action = inputObject.getString("action","");
                    isMonitorRealtimeAction = inputObject.getBoolean("isMonitorRealtimeAction",false);
                    // This local shadows the field of the same name. The local is the per-frame
                    // flag from the JSON; the field holds the flag given when the socket was
                    // opened.
                    isOutboundSyntheticMonitoring = inputObject.getBoolean("isOutboundSyntheticMonitoring",false);
                }
                catch(Exception ex)
                {
                    String message = "Malformed input data in "+this.getClass().getSimpleName();
                    log.message(HTTPdLogAdapterInterface.LOG_ERROR,message);
                    throw new HTTPdWebSocketUnsupportedDataException(message);
                }

                // Every exception from the dispatch below is caught at the end of this block and
                // rethrown as an IOException that carries the action name. That includes the
                // unsupported-action exception from the default case and failures from missing
                // JSON members inside the helpers.
                try
                {
                    // Actions are dispatched by name only when neither routing flag is set. If
                    // either flag is set, the action name is not looked at here and the frame is
                    // relayed as a whole.
                    if(isMonitorRealtimeAction==false && isOutboundSyntheticMonitoring==false)
                    {

                        // === Process the action data ===
                        switch(action)
                        {
                            // The cases from pingAgentController through
                            // getMeasuringAgentConnectionInfo are answered from the controller's
                            // own memory or database. From pingGetAgentInfo on, each request is
                            // forwarded to the agent named by uniqueAgentId, and only errors are
                            // answered here.
                            case "pingAgentController":
                                pingAgentController();
                                break;
                            case "getAgentControllerLog":
                                getAgentControllerLog();
                                break;
                            case "receiveReplicatedMeasuringAgentsOfUser":
                                receiveReplicatedMeasuringAgentsOfUser(httpdContext,inputObject);
                                break;
                            case "getConnectedMeasuringAgentsIdsOfUser":
                                // The serverContext field set in onOpen is passed in, and it
                                // shadows nothing inside the helper but its own parameter.
                                getConnectedMeasuringAgentsIdsOfUser(serverContext,inputObject);
                                break;
                            case "getMeasuringAgentConnectionsMap":
                                getMeasuringAgentConnectionsMap();
                                break;

                            case "getAllReplicatedMeasuringAgents":
                                getAllReplicatedMeasuringAgents(httpdContext);
                                break;
                            case "deleteReplicatedMeasuringAgent":
                                deleteReplicatedMeasuringAgent(httpdContext,inputObject);
                                break;
                            case "getMeasuringAgentConnectionInfo":
                                getMeasuringAgentConnectionInfo(inputObject);
                                break;
                            case "pingGetAgentInfo":
                                pingGetAgentInfo(inputObject);
                                break;
                            case "getAgentLog":
                                getAgentLog(inputObject);
                                break;
                            case "startTestjobStatesMonitoring":
                                startTestjobStatesMonitoring(inputObject);
                                break;
                            case "apiV1_submitNewTestjob":
                                apiV1_submitNewTestjob(inputObject);
                                break;
                            case "apiV1_makeTestjobReadyToRun":
                                apiV1_makeTestjobReadyToRun(inputObject);
                                break;
                            case "apiV1_startTestjob":
                                apiV1_startTestjob(inputObject);
                                break;
                            case "apiV1_stopTestjob":
                                apiV1_stopTestjob(inputObject);
                                break;
                            case "apiV1_killTestjob":
                                apiV1_killTestjob(inputObject);
                                break;
                            case "apiV1_getTestjobOutDirectoryFilesInfo":
                                apiV1_getTestjobOutDirectoryFilesInfo(inputObject);
                                break;
                            case "apiV1_getFileOfTestjobOutDirectory":
                                apiV1_getFileOfTestjobOutDirectory(inputObject);
                                break;
                            case "apiV1_deleteTestjobOfUser":
                                apiV1_deleteTestjobOfUser(inputObject);
                                break;
                            case "apiV1_deleteMultipleTestjobsOfUser":
                                apiV1_deleteMultipleTestjobsOfUser(inputObject);
                                break;
                            case "apiV1_getAllTestjobsOfUser":
                                apiV1_getAllTestjobsOfUser(inputObject);
                                break;
                            case "apiV1_getAllProcessesOfUser":
                                apiV1_getAllProcessesOfUser(inputObject);
                                break;
                            case "apiV1_getProcessInfoOfUser":
                                apiV1_getProcessInfoOfUser(inputObject);
                                break;
                            case "apiV1_suspendResumeTestjob":
                                apiV1_suspendResumeTestjob(inputObject);
                                break;
                            case "apiV1_killProcessOfUser":
                                apiV1_killProcessOfUser(inputObject);
                                break;
                            case "apiV1_getTestjobProperties":
                                apiV1_getTestjobProperties(inputObject);
                                break;
                            case "apiV1_setTestResultAnnotation":
                                apiV1_setTestResultAnnotation(inputObject);
                                break;
                            case "apiV1_getTestResultAnnotations":
                                apiV1_getTestResultAnnotations(inputObject);
                                break;
                            case "apiV1_addTestResultAnnotationUserEvent":
                                apiV1_addTestResultAnnotationUserEvent(inputObject);
                                break;
                            case "apiV1_deleteTestResultAnnotationUserEvent":
                                apiV1_deleteTestResultAnnotationUserEvent(inputObject);
                                break;

                            case "startMonitorRealtimeProxy":
                                startMonitorRealtimeProxy(inputObject);
                                break;

                            case "testjobStatesMonitoring_getTestjobOutFiles":
                                // A request is sent to an agent only if this session already
                                // started testjob states monitoring on it. The action is renamed
                                // to getTestjobOutFiles, the context id is added, and the rest of
                                // the frame is forwarded unchanged. For an agent not in the map,
                                // only a warning is logged and the portal gets no reply.
                                inputObject.set("action","getTestjobOutFiles");     // Replace action
                                inputObject.add("context",jsonOutputQueueRandomId);
                                String uniqueAgentId = inputObject.getString("uniqueAgentId", "");
                                MeasuringAgentConnection measuringAgentConnection;
                                // The lookup and the enqueue happen under the map lock, so a
                                // cleanup pass cannot clear the map between them.
                                synchronized(startTestjobStatesMonitoringConnectionMap)
                                {
                                    measuringAgentConnection = startTestjobStatesMonitoringConnectionMap.get(uniqueAgentId);
                                    if(measuringAgentConnection!=null)
                                    {
                                        measuringAgentConnection.getJsonOutputQueue().putFirst(inputObject);
                                    }
                                    else
                                    {
                                        log.message(HTTPdLogAdapterInterface.LOG_WARN,"Measuring agent connection not found for action testjobStatesMonitoring_getTestjobOutFiles");
                                    }
                                }
                                break;

                            default:
                                // The message includes the action and the whole input object,
                                // which helps when checking what the portal actually sent.
                                throw new HTTPdWebSocketUnsupportedDataException("Unsupported action '" + action + "' received in " + this.getClass().getSimpleName() + " | inputObject = " + inputObject.toString());
                        }
                    }
                    else
                    {
                        // Real Time Monitoring action to agent
                        if(isMonitorRealtimeAction==true)
                        {
                            // A realtime frame goes to the agent named in the frame itself, looked
                            // up anew each time. If that agent is not connected, the frame is
                            // dropped after logging and no reply is queued for the portal.
                            String uniqueAgentId = inputObject.getString("uniqueAgentId", "");
                            MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
                            if(measuringAgentConnection==null)
                            {
                                log.message(HTTPdLogAdapterInterface.LOG_ERROR, this.getClass().getSimpleName() + " | Realtime Monitoring: Measuring agent " + uniqueAgentId + " not connected to agent controller");
                            }
                            else
                            {
                                // The context id replaces any context the portal put in the frame,
                                // and the frame is forwarded with all its other members unchanged.
                                inputObject.set("context", jsonOutputQueueRandomId);    // register websocket context to be able to send back data
                                measuringAgentConnection.addClientOutputQueue(jsonOutputQueueRandomId,this.jsonOutputQueue);    // register receive queue in connection object to receive monitoring data
                                measuringAgentConnection.getJsonOutputQueue().putFirst(inputObject);    // send action data to TCP client of measuring agent
                            }
                        }

                        // Synthetic Monitoring action to agent
                        if(isOutboundSyntheticMonitoring==true)
                        {
                            // This runs independently of the realtime branch above, so a frame
                            // with both flags set is sent to both agents. The target is always the
                            // connection fixed in onOpen. The id in the frame, defaulting to "",
                            // is only copied into uniqueAgentId and used in the log text.
                            String uniqueAgentId = inputObject.getString("syntheticMonitoringUniqueAgentId","");
                            inputObject.set("uniqueAgentId",uniqueAgentId);
                            inputObject.set("context", jsonOutputQueueRandomId);    // register websocket context to be able to send back data
                            if(syntheticMonitoringMeasuringAgentConnection==null)
                            {
                                log.message(HTTPdLogAdapterInterface.LOG_ERROR, this.getClass().getSimpleName() + " | Synthetic Monitoring: Measuring agent " + uniqueAgentId + " not connected to agent controller");
                            }
                            else
                            {
                                syntheticMonitoringMeasuringAgentConnection.getJsonOutputQueue().putFirst(inputObject);    // send action data to TCP client of measuring agent
                            }

                        }
                    }
                }
                catch(Exception ex)
                {
                    // action is always set at this point, because a parse failure has already
                    // thrown above.
                    throw new IOException("Processing of action '"+action+"' failed",ex);
                }

                break;

            case 2:
                // Binary frames are refused outright, whatever their content.
                throw new HTTPdWebSocketUnsupportedDataException("Binary data not supported by "+this.getClass().getSimpleName());
        }
    }



    /**
     * Runs the sending loop for the session and, once the loop ends, the cleanup. The loop blocks
     * in takeLast until an object is queued and checks the interrupt flag before each wait. It
     * ends when that flag is found set or when sending raises a SocketException. An
     * InterruptedException thrown while blocked in takeLast is not caught here, so it propagates
     * to the caller and the steps below do not run in that case.
     */
    @Override
    public void execute(final HTTPdWebSocketContext webSocketContext, final QAHTTPdContext httpdContext) throws IOException,InterruptedException,HTTPdWebSocketUnsupportedDataException,HTTPdWebSocketUnauthorizedAccessException
    {
        try
        {
            for(;;)
            {
                if(Thread.currentThread().isInterrupted()==true)
                {
                    break;
                }

                JsonObject jsonObject = jsonOutputQueue.takeLast();
                // Each object is serialized with toString and sent as one text frame.
                webSocketContext.sendTextFrame(jsonObject.toString());
            }
        }
        catch(SocketException ex)
        {
            // Connection lost - no action required here
        }


        // ### Cleanup: Send stopTestjobStatesMonitoring to all open connections for this context and wait until they have been stopped ###
        synchronized(startTestjobStatesMonitoringConnectionMap)
        {
            // Cleanup order is: stop testjob-state monitoring, then realtime proxies, then the
            // synthetic proxy, and only then detach the queue. The context therefore stays
            // registered in agent connections while the stop requests are queued and during the
            // pauses.
            for(MeasuringAgentConnection measuringAgentConnection : startTestjobStatesMonitoringConnectionMap.values())
            {
                JsonObject requestObject = new JsonObject();
                requestObject.add("action","stopTestjobStatesMonitoring");
                requestObject.add("context",jsonOutputQueueRandomId);
                // One stop request per map entry, carrying the same context id that the start
                // request carried.
                measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
            }

            // Wait until all measuring agents have stopped their TestjobStatesMonitoring
            if(startTestjobStatesMonitoringConnectionMap.size()>0)
            {
                // A fixed one-second pause, taken only if at least one stop was sent, and taken
                // while holding the map lock. Clearing the map afterwards means a later cleanup
                // pass, such as onClose after execute, sends no second stop.
                Thread.sleep(1000);
                startTestjobStatesMonitoringConnectionMap.clear();
            }
        }


        // ### Cleanup: Send stopMonitorRealtimeProxy to all open connections for this context ###
        synchronized(startMonitorRealtimeProxyConnectionSet)
        {
            // Same pattern for realtime proxies. Each connection in the set gets one stop request.
            for(MeasuringAgentConnection measuringAgentConnection : startMonitorRealtimeProxyConnectionSet)
            {
                JsonObject requestObject = new JsonObject();
                requestObject.add("action","stopMonitorRealtimeProxy");
                requestObject.add("context",jsonOutputQueueRandomId);
                measuringAgentConnection.getJsonOutputQueue().addFirst(requestObject);
            }

            // Wait until Commprotocol has cleanly dropped the connection
            if(startMonitorRealtimeProxyConnectionSet.size()>0)
            {
                try
                {
                    // An interrupt during this pause is swallowed so the remaining cleanup steps
                    // still run.
                    Thread.sleep(1000);
                }
                catch(InterruptedException ex) {}
                // With the set emptied, a second cleanup pass finds nothing to stop.
                startMonitorRealtimeProxyConnectionSet.clear();
            }
        }


        // Cleanup: Stop synthetic monitoring proxy if required
        if(syntheticMonitoringMeasuringAgentConnection!=null)
        {
            // The stop request repeats apiUserId, as the start request in onOpen did.
            JsonObject requestObject = new JsonObject();
            requestObject.add("action","stopSyntheticMonitoringProxy");
            requestObject.add("context",jsonOutputQueueRandomId);
            requestObject.add("userId",apiUserId);
            syntheticMonitoringMeasuringAgentConnection.getJsonOutputQueue().addFirst(requestObject);
            // The field is nulled right after queueing, so a later cleanup pass sees null and
            // sends no second stop.
            syntheticMonitoringMeasuringAgentConnection = null;
            try
            {
                Thread.sleep(1000);
            }
            catch(InterruptedException ex) {}
        }


        // Cleanup: Remove outputQueue that was just closed from all measuring agent connections to prevent further queueing
        MeasuringAgentConnectionMap.removeClientOutputQueueFromAllConnections(jsonOutputQueueRandomId);

        return;
    }



    /**
     * Performs the same cleanup as the end of execute. Here every pause swallows
     * InterruptedException, which the language requires because onClose declares only IOException.
     * Each step clears its registry or nulls its field, so when execute's cleanup and onClose run
     * one after the other, the stop requests go out once and only the final queue removal is
     * repeated.
     */
    @Override
    public void onClose(final HTTPdWebSocketContext webSocketContext, final QAHTTPdContext httpdContext) throws IOException
    {
        // ### Send stopTestjobStatesMonitoring to all open connections ###
        synchronized(startTestjobStatesMonitoringConnectionMap)
        {
            // One stopTestjobStatesMonitoring per agent still in the map, tagged with this
            // session's context id.
            for(MeasuringAgentConnection measuringAgentConnection : startTestjobStatesMonitoringConnectionMap.values())
            {
                JsonObject requestObject = new JsonObject();
                requestObject.add("action","stopTestjobStatesMonitoring");
                requestObject.add("context",jsonOutputQueueRandomId);
                measuringAgentConnection.getJsonOutputQueue().addFirst(requestObject);
            }

            // Wait until Commprotocol has cleanly dropped the connection
            if(startTestjobStatesMonitoringConnectionMap.size()>0)
            {
                try
                {
                    // One-second pause under the map lock, skipped when nothing was sent.
                    Thread.sleep(1000);
                }
                catch(InterruptedException ex) {}
                startTestjobStatesMonitoringConnectionMap.clear();
            }
        }


        // ### Send stopMonitorRealtimeProxy to all open connections ###
        synchronized(startMonitorRealtimeProxyConnectionSet)
        {
            // Realtime proxies still recorded in the set each get a stopMonitorRealtimeProxy
            // request.
            for(MeasuringAgentConnection measuringAgentConnection : startMonitorRealtimeProxyConnectionSet)
            {
                JsonObject requestObject = new JsonObject();
                requestObject.add("action","stopMonitorRealtimeProxy");
                requestObject.add("context",jsonOutputQueueRandomId);
                measuringAgentConnection.getJsonOutputQueue().addFirst(requestObject);
            }

            // Wait until Commprotocol has cleanly dropped the connection
            if(startMonitorRealtimeProxyConnectionSet.size()>0)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch(InterruptedException ex) {}
                startMonitorRealtimeProxyConnectionSet.clear();
            }
        }



        // Cleanup: Stop synthetic monitoring proxy if required
        if(syntheticMonitoringMeasuringAgentConnection!=null)
        {
            // Sent only if execute's cleanup has not already nulled the field.
            JsonObject requestObject = new JsonObject();
            requestObject.add("action","stopSyntheticMonitoringProxy");
            requestObject.add("context",jsonOutputQueueRandomId);
            requestObject.add("userId",apiUserId);
            syntheticMonitoringMeasuringAgentConnection.getJsonOutputQueue().addFirst(requestObject);
            syntheticMonitoringMeasuringAgentConnection = null;
            try
            {
                Thread.sleep(1000);
            }
            catch(InterruptedException ex) {}
        }

        // Cleanup: Remove outputQueue that was just closed from all measuring agent connections to prevent further queueing
        MeasuringAgentConnectionMap.removeClientOutputQueueFromAllConnections(jsonOutputQueueRandomId);

        return;
    }




    /**
     * Return a simple pong response
     *
     * @throws InterruptedException
     */
    private void pingAgentController() throws InterruptedException
    {
        // === Return status info ===
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        // Answered entirely by the controller, with no user check and no agent involved. The reply
        // carries the current time in milliseconds and the product version, release date and
        // minimum agent version constants.
        jsonApiResponse.addPayload("action", "pingAgentController");
        jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());
        jsonApiResponse.addPayload("productVersion", ProductSettings.PRODUCT_VERSION);
        jsonApiResponse.addPayload("productReleaseDate", ProductSettings.PRODUCT_RELEASE_DATE);
        jsonApiResponse.addPayload("minRequiredMeasuringAgentProductVersion",ProductSettings.MIN_REQUIRED_MEASURING_AGENT_PRODUCT_VERSION);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }




    /**
     * Returns the in-memory circular log held by the server context: its line capacity and every
     * current line, each passed through obscureUniqueAgentIdInLogLine. The reply also gives the
     * controller's time zone as text. No user id check is made.
     */
    private void getAgentControllerLog() throws InterruptedException
    {
        // === Return status info ===
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getAgentControllerLog");
        jsonApiResponse.addPayload("timestamp",System.currentTimeMillis());
        jsonApiResponse.addPayload("logTimeZone", Utils.getCurrentTimeZoneAsString());
        HTTPdCircularMemoryLogAdapter memoryLogAdapter = serverContext.getMemoryLogAdapter();
        jsonApiResponse.addPayload("maxLinesCapacity", memoryLogAdapter.getMaxMemoryLinesCapacity());
        JsonArray logLinesArray = new JsonArray();
        for(String logLine : memoryLogAdapter.getLog())
        {
            logLinesArray.add(obscureUniqueAgentIdInLogLine(logLine));    // Obscure the uniqueAgentId by filling up with asterisks
        }
        jsonApiResponse.addPayload("logLinesArray", logLinesArray);

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }



    /**
     * Obscure the uniqueAgentId by filling up with asterisks
     *
     * @param logLine
     * @return
     */
    private String obscureUniqueAgentIdInLogLine(final String logLine)
    {
        // A line without "MA_" is returned untouched, which keeps its original spacing. Only lines
        // containing it are split and rebuilt.
        if(logLine.contains("MA_")==false)
        {
            return(logLine);
        }

        // === Obscure the uniqueAgentId ===
        StringTokenizer strtok = new StringTokenizer(logLine," \t");    // Tokenize by spaces and tabs
        ArrayList<String> tokenList = new ArrayList<>();
        while(strtok.hasMoreTokens()==true)
        {
            String token = strtok.nextToken();
            // Only tokens that begin with "MA_" change. The search for the next underscore starts
            // at index 3, just past the prefix, and everything from that underscore on is
            // replaced. For example, "MA_abc_123" has that underscore at index 6, so it becomes
            // "MA_abc" + "_********" = "MA_abc_********". A token with no further underscore, such
            // as "MA_abc", is kept as it is.
            if(token.startsWith("MA_"))
            {
                int secondUnderlineIndex = token.indexOf("_",3);
                if(secondUnderlineIndex!=-1)
                {
                    token = token.substring(0,secondUnderlineIndex) + "_********";  // Obscure the uniqueAgentId by filling up with asterisks
                }
            }
            tokenList.add(token);
        }


        // === Build new obscured "logLine" to return ===
        StringBuilder resultLogLineBuilder = new StringBuilder(128);
        // Tokens are rejoined with single spaces. In a rebuilt line, tabs and runs of spaces
        // therefore become one space and leading or trailing whitespace is lost. For example,
        // "a<tab><tab>MA_x_y" becomes "a MA_x_********".
        for(String token : tokenList)
        {
            if(resultLogLineBuilder.length()>0)
            {
                resultLogLineBuilder.append(' ');
            }
            resultLogLineBuilder.append(token);
        }

        return(resultLogLineBuilder.toString());
    }




    /**
     * Brings the SQL table of agents owned by apiUserId into line with the list the portal sends.
     * The whole array is checked first: any entry whose ownerUserId differs from apiUserId aborts
     * with an error, and nothing is written. Otherwise received outbound agents are added or
     * updated, stored agents missing from that set are deleted, and the reply reports the three
     * counts.
     */
    private void receiveReplicatedMeasuringAgentsOfUser(final QAHTTPdContext httpdContext, final JsonObject inputObject) throws InterruptedException
    {
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "receiveReplicatedMeasuringAgentsOfUser");
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }


        // === Parse the measuring agents array ===
        JsonArray measuringAgentsArray = inputObject.get("measuringAgentsArray").asArray();
        HashMap<Long,UserMeasuringAgentTable.Data> receivedMeasuringAgentsMap = new HashMap<Long,UserMeasuringAgentTable.Data>();
        for(JsonValue jsonValue : measuringAgentsArray)
        {
            UserMeasuringAgentTable.Data data = UserMeasuringAgent.fromJsonObject(jsonValue.asObject());
            // The owner check applies to every entry, including entries that are not outbound
            // connected and are skipped below.
            if(data.ownerUserId!=apiUserId)
            {
                jsonApiResponse.setGenericErrorText("Corrupted replication data received: measuring agent["+data.agentId+"].ownerUserId mismatch with apiUserId");
                jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
            }

            // Only store measuring agents which are outbound connected
            if(UserMeasuringAgent.isOutboundConnected(data)==true)
            {
                // If the array lists the same agentId twice, the later entry replaces the earlier
                // one.
                receivedMeasuringAgentsMap.put(data.agentId,data);  // Temporary hashmap to check if measuring agent has been deleted
            }
        }


        // === Persist the replication data to the SQL database ===
        int numAddedMeasuringAgents = 0;
        int numUpdatedMeasuringAgents = 0;
        int numDeletedMeasuringAgents = 0;
        try
        {
            // === Get the list of already replicated measuring agents ===
            HashSet<Long> alreadyReplicatedMeasuringAgentIdsSet = new HashSet<Long>();
            // This owner's rows are read once, before any change, whether outbound or not. The
            // delete pass below therefore compares against the state before this call.
            ArrayList<UserMeasuringAgentTable.Data> alreadyReplicatedMeasuringAgentsList = UserMeasuringAgent.getAllAgentsOfOwnerUserId(httpdContext,apiUserId);
            for(UserMeasuringAgentTable.Data data : alreadyReplicatedMeasuringAgentsList)
            {
                alreadyReplicatedMeasuringAgentIdsSet.add(data.agentId);
            }

            // === Loop on received measuring agents ===
            for(long agentId : receivedMeasuringAgentsMap.keySet())
            {
                UserMeasuringAgentTable.Data receivedMeasuringAgentData = receivedMeasuringAgentsMap.get(agentId);
                // The decision is made on the pre-call id set. For example, with stored ids {1,2}
                // and received outbound ids {2,3}, id 3 is added and id 2 is updated; the next
                // loop deletes id 1, giving counts 1, 1, 1.
                if(alreadyReplicatedMeasuringAgentIdsSet.contains(agentId)==false)
                {
                    UserMeasuringAgent.addAgent(httpdContext,receivedMeasuringAgentData);
                    numAddedMeasuringAgents++;
                }
                else
                {
                    UserMeasuringAgent.updateAgent(httpdContext,receivedMeasuringAgentData);
                    numUpdatedMeasuringAgents++;
                }
            }

            // === Loop on already stored measuring agents to search for deleted outbound measuring agents ===
            for(long agentId : alreadyReplicatedMeasuringAgentIdsSet)
            {
                String deletedMeasuringAgentUniqueId = null;
                // The row is read before any delete, so its uniqueAgentId is still available. If
                // getAgentById returns null, the disconnect check below is skipped.
                UserMeasuringAgentTable.Data deletedMeasuringAgentData = UserMeasuringAgent.getAgentById(httpdContext,agentId);
                if(deletedMeasuringAgentData!=null)
                {
                    deletedMeasuringAgentUniqueId = deletedMeasuringAgentData.uniqueAgentId;
                }

                // Any stored agent of this owner that is not among the received outbound agents is
                // deleted. That includes one the portal did send but which is not outbound
                // connected.
                if(receivedMeasuringAgentsMap.containsKey(agentId)==false)
                {
                    UserMeasuringAgent.deleteAgent(httpdContext,agentId);
                    numDeletedMeasuringAgents++;
                }

                // Disconnect the measuring agent if no outbound agent with this unique agent id remains
                if(deletedMeasuringAgentUniqueId!=null)
                {
                    // This check runs for every previously stored agent, kept or deleted, and
                    // after the delete above, so the count already excludes a row just removed.
                    // Only a count of zero disconnects the agent with that uniqueAgentId.
                    long numOutboundAgents = UserMeasuringAgent.getNumOutboundAgentsByUniqueAgentId(httpdContext,deletedMeasuringAgentUniqueId,false);
                    if(numOutboundAgents==0)
                    {
                        MeasuringAgentConnectionMap.disconnectMeasuringAgent(deletedMeasuringAgentUniqueId);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // The exception's toString is appended to the error text sent to the portal.
            jsonApiResponse.setGenericErrorText("Measuring agents replication error: "+ex);
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        jsonApiResponse.addPayload("numAddedMeasuringAgents", numAddedMeasuringAgents);
        jsonApiResponse.addPayload("numUpdatedMeasuringAgents", numUpdatedMeasuringAgents);
        jsonApiResponse.addPayload("numDeletedMeasuringAgents", numDeletedMeasuringAgents);
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }








    /**
     * Return the list of connected outbound measuring agents for the user
     *  - Checks the data in the agent controller RAM
     *
     * @param serverContext
     * @param inputObject
     * @throws InterruptedException
     */
    private void getConnectedMeasuringAgentsIdsOfUser(final ServerContext serverContext, final JsonObject inputObject) throws InterruptedException,SQLException
    {
        // Answered from the in-memory connection map, not the database. The ids returned for
        // apiUserId are copied into a JSON array in the set's iteration order; an empty set yields
        // an empty array.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getConnectedMeasuringAgentsIdsOfUser");
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Return the list of connected measuring agents by using the MeasuringAgentConnectionMap ===
        Set<Long> connectedMeasuringAgentsIdsOfUserSet = MeasuringAgentConnectionMap.getConnectedMeasuringAgentsIdsOfUser(serverContext,apiUserId);
        JsonArray connectedMeasuringAgentIdsArray = new JsonArray();
        for(long agentId : connectedMeasuringAgentsIdsOfUserSet)
        {
            connectedMeasuringAgentIdsArray.add(agentId);
        }
        jsonApiResponse.addPayload("connectedMeasuringAgentIdsArray", connectedMeasuringAgentIdsArray);
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }









    /**
     * Returns measuring agent connections map object from the agent controller RAM
     *
     * @throws InterruptedException
     */
    public void getMeasuringAgentConnectionsMap() throws InterruptedException
    {
        // Public, unlike the other helpers, and it checks no user id. The reply holds the current
        // time in milliseconds and the whole map as produced by
        // MeasuringAgentConnectionMap.toJsonObject.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getMeasuringAgentConnectionsMap");
        jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());

        // === Return the complete measuring agent connections map object ===
        jsonApiResponse.addPayload("measuringAgentConnectionsMap",MeasuringAgentConnectionMap.toJsonObject());
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }








    /**
     * Return the connected status of all replicated measuring agents
     *  - Checks the replicated agent data in the agent controller SQL database
     *  - Checks the data in the agent controller RAM
     *
     * @param httpdContext
     * @throws InterruptedException
     * @throws SQLException
     */
    private void getAllReplicatedMeasuringAgents(final QAHTTPdContext httpdContext) throws InterruptedException,SQLException
    {
        // The set of connected uniqueAgentIds is read once, before the table. Then every row of
        // the table, whatever its owner, is serialized and given connectedToController, which is
        // true exactly when its uniqueAgentId is in that set. An empty table yields an empty
        // array.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getAllReplicatedMeasuringAgents");
        jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());

        // === Get the list of all connected outbound UniqueAgentIds from the MeasuringAgentConnectionMap ===
        Set<String> allConnectedMeasuringAgentsUniqueAgentIdsSet = MeasuringAgentConnectionMap.getAllConnectedMeasuringAgentsUniqueAgentIds();

        // === Loop on all measuring agents from the SQL database and check if they are connected ===
        JsonArray replicatedMeasuringAgentsArray = new JsonArray();
        ArrayList<UserMeasuringAgentTable.Data> replicatedMeasuringAgentsList = UserMeasuringAgent.getAllAgents(httpdContext);
        for(UserMeasuringAgentTable.Data replicatedMeasuringAgent : replicatedMeasuringAgentsList)
        {
            JsonObject measuringAgentObject = UserMeasuringAgent.toJsonObject(replicatedMeasuringAgent,false);
            measuringAgentObject.add("connectedToController",allConnectedMeasuringAgentsUniqueAgentIdsSet.contains(replicatedMeasuringAgent.uniqueAgentId));
            replicatedMeasuringAgentsArray.add(measuringAgentObject);
        }
        jsonApiResponse.addPayload("replicatedMeasuringAgentsArray", replicatedMeasuringAgentsArray);
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
        return;
    }








    /**
     * Deletes the data of a replicated outbound measuring agent from the agent controller SQL database
     *
     * If the measuring agent is connected to the agent controller, the measuring agent will also be disconnected
     *
     * @param httpdContext
     * @param inputObject
     * @throws InterruptedException
     * @throws SQLException
     */
    private void deleteReplicatedMeasuringAgent(final QAHTTPdContext httpdContext, final JsonObject inputObject) throws InterruptedException,SQLException
    {
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "deleteReplicatedMeasuringAgent");
        jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());

        // agentId defaults to -1 when the member is missing.
        long agentId = inputObject.getLong("agentId",-1);

        // Read the already replicated measuring agent
        UserMeasuringAgentTable.Data measuringAgent = UserMeasuringAgent.getAgentById(httpdContext,agentId);
        if(measuringAgent==null)
        {
            jsonApiResponse.setGenericErrorText("No replicated data for measuring agent id = "+agentId);
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Delete the replicated data from the agent controller SQL database and disconnect the measuring agent ===
        String uniqueAgentId = measuringAgent.uniqueAgentId;
        UserMeasuringAgent.deleteAgent(httpdContext,agentId);               // Delete from the Agent Controller SQL database
        MeasuringAgentConnectionMap.disconnectMeasuringAgent(uniqueAgentId);    // Also disconnect measuring agent if connected

        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
        return;
    }





    /**
     * Returns measuring agent connection info from the agent controller RAM
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void getMeasuringAgentConnectionInfo(final JsonObject inputObject) throws InterruptedException
    {
        // Answered from memory. The connection is looked up by uniqueAgentId (default "") and its
        // toJsonObject is returned. The reply's action is "getConnectedAgentInfo", not the
        // request's name, so the portal has to match replies on that label. No user id check is
        // made.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getConnectedAgentInfo");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = getMeasuringAgentConnectionInfo | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());


        jsonApiResponse.addPayload("measuringAgentConnection",measuringAgentConnection.toJsonObject());
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }





    /**
     * Forwards the pingGetAgentInfo command to the measuring agent and returned the agent info
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void pingGetAgentInfo(final JsonObject inputObject) throws InterruptedException
    {
        // Only the not-connected error is answered here. On success this method queues nothing for
        // the portal; any answer has to come from the agent through the queue registered below. No
        // apiUserId check is made, so -1 is forwarded when the session has none.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "pingGetAgentInfo");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = pingGetAgentInfo | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","pingGetAgentInfo");
        requestObject.add("userId",apiUserId);
        // pingTimestamp is the controller's current time in milliseconds at the moment of
        // forwarding, sent along with the request.
        requestObject.add("pingTimestamp",System.currentTimeMillis());
        requestObject.add("context",this.jsonOutputQueueRandomId);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }





    /**
     * Forwards the getAgentLog command to the measuring agent and returned the agent log
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void getAgentLog(final JsonObject inputObject) throws InterruptedException
    {
        // Same forward-only pattern as pingGetAgentInfo, without the timestamp. There is no
        // apiUserId check, so -1 is sent if the session has no user id. The log comes back from
        // the agent for this context.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getAgentLog");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = getAgentLog | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","getAgentLog");
        requestObject.add("userId",apiUserId);
        requestObject.add("context",this.jsonOutputQueueRandomId);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }






    /**
     * Starts testjob states monitoring for the specified testjob
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void startTestjobStatesMonitoring(final JsonObject inputObject) throws InterruptedException
    {
        // remoteTestjobId defaults to -1 and addTestjobProperties to false, and both are forwarded
        // unchanged. Parameters are read before the user id check, so they are read even when the
        // reply is an error.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "startTestjobStatesMonitoring");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        long remoteTestjobId = inputObject.getLong("remoteTestjobId",-1);
        boolean addTestjobProperties = inputObject.getBoolean("addTestjobProperties",false);
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = startTestjobStatesMonitoring | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        // The connection is recorded before the start request is queued, so cleanup sends a stop
        // even if the session closes right afterwards. Starting again on the same agent replaces
        // the entry rather than adding one.
        synchronized(startTestjobStatesMonitoringConnectionMap)
        {
            // Store the measuring agent connections to be able to send stopTestjobStatesMonitoring when the portal WebSocket is closed
            startTestjobStatesMonitoringConnectionMap.put(uniqueAgentId,measuringAgentConnection);
        }

        JsonObject requestObject = new JsonObject();
        requestObject.add("action","startTestjobStatesMonitoring");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        requestObject.add("remoteTestjobId",remoteTestjobId);
        requestObject.add("addTestjobProperties",addTestjobProperties);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }








    /**
     * Submits all files which are specified in the submitFilesArray of the specified user measuring agent of the API user
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void apiV1_submitNewTestjob(final JsonObject inputObject) throws InterruptedException
    {
        // submitFilesArray is read before the user id check. A missing array makes get return null
        // and asArray throw, which ends as an IOException from processReceivedFrame instead of an
        // error reply. The array is put into the request as received.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "apiV1_submitNewTestjob");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        JsonArray submitFilesArray = inputObject.get("submitFilesArray").asArray();
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = apiV1_submitNewTestjob | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","apiV1_submitNewTestjob");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        requestObject.add("submitFilesArray",submitFilesArray);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }




    /**
     * Makes a testjob of the API user of the specified measuring agent ready to run
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void apiV1_makeTestjobReadyToRun(final JsonObject inputObject) throws InterruptedException
    {
        // Typical of the apiV1_ forwarders that follow. Each reads its parameters with defaults,
        // replies with an error when apiUserId is -1 or the agent is not connected, and otherwise
        // registers the queue and queues a request with context, userId and the parameters. Only
        // errors are answered here; on success any reply comes from the agent.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "apiV1_makeTestjobReadyToRun");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        // A missing remoteTestjobId is forwarded as -1; no range check is made on it here.
        long remoteTestjobId = inputObject.getLong("remoteTestjobId",-1);
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = apiV1_makeTestjobReadyToRun | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","apiV1_makeTestjobReadyToRun");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        requestObject.add("remoteTestjobId",remoteTestjobId);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }





    /**
     * Starts the specified testjob of the API user of the specified measuring agent
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void apiV1_startTestjob(final JsonObject inputObject) throws InterruptedException
    {
        // The user id check comes before the agent lookup, so a session without a user id gets
        // "API user ID missing" even when the agent is also absent.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "apiV1_startTestjob");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        long remoteTestjobId = inputObject.getLong("remoteTestjobId",-1);
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = apiV1_startTestjob | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","apiV1_startTestjob");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        requestObject.add("remoteTestjobId",remoteTestjobId);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }




    /**
     * Stops the specified testjob of the API user of the specified measuring agent
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void apiV1_stopTestjob(final JsonObject inputObject) throws InterruptedException
    {
        // Same shape as apiV1_startTestjob except for the action name. Only remoteTestjobId is
        // passed on.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "apiV1_stopTestjob");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        long remoteTestjobId = inputObject.getLong("remoteTestjobId",-1);
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = apiV1_stopTestjob | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","apiV1_stopTestjob");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        requestObject.add("remoteTestjobId",remoteTestjobId);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }





    /**
     * Kills the specified testjob of the API user of the specified measuring agent
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void apiV1_killTestjob(final JsonObject inputObject) throws InterruptedException
    {
        // Differs from apiV1_stopTestjob only in the action name it forwards. How a kill differs
        // from a stop is decided by the agent.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "apiV1_killTestjob");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        long remoteTestjobId = inputObject.getLong("remoteTestjobId",-1);
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = apiV1_killTestjob | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","apiV1_killTestjob");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        requestObject.add("remoteTestjobId",remoteTestjobId);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }






    /**
     * Returns the "out" directory files details of a testjob of the API user for the specified measuring agent
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void apiV1_getTestjobOutDirectoryFilesInfo(final JsonObject inputObject) throws InterruptedException
    {
        // Forwards only the testjob id. The listing of the out directory is produced by the agent
        // and arrives through the registered queue.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "apiV1_getTestjobOutDirectoryFilesInfo");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        long remoteTestjobId = inputObject.getLong("remoteTestjobId",-1);
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = apiV1_getTestjobOutDirectoryFilesInfo | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","apiV1_getTestjobOutDirectoryFilesInfo");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        requestObject.add("remoteTestjobId",remoteTestjobId);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }





    /**
     * Returns the content of a file from the "out" directory of a testjob of the API user for the specified measuring agent
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void apiV1_getFileOfTestjobOutDirectory(final JsonObject inputObject) throws InterruptedException
    {
        // fileName defaults to "" and doGzipContent to false. Both are passed on unchanged, so the
        // agent decides what an empty name means.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "apiV1_getFileOfTestjobOutDirectory");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        long remoteTestjobId = inputObject.getLong("remoteTestjobId",-1);
        String fileName = inputObject.getString("fileName","");
        boolean doGzipContent = inputObject.getBoolean("doGzipContent",false);
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = apiV1_getFileOfTestjobOutDirectory | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","apiV1_getFileOfTestjobOutDirectory");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        requestObject.add("remoteTestjobId",remoteTestjobId);
        requestObject.add("fileName",fileName);
        requestObject.add("doGzipContent",doGzipContent);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }




    /**
     * Deletes the specified testjob of the API user of the specified measuring agent
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void apiV1_deleteTestjobOfUser(final JsonObject inputObject) throws InterruptedException
    {
        // Forwards a single testjob id. The outcome of the delete is reported by the agent, not
        // here.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "apiV1_deleteTestjobOfUser");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        long remoteTestjobId = inputObject.getLong("remoteTestjobId",-1);
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = apiV1_deleteTestjobOfUser | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","apiV1_deleteTestjobOfUser");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        requestObject.add("remoteTestjobId",remoteTestjobId);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }







    /**
     * Deletes multiple specified testjobs of the API user of the specified measuring agent
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void apiV1_deleteMultipleTestjobsOfUser(final JsonObject inputObject) throws InterruptedException
    {
        // Here the parameters are read before the response is built, so messageId can go into
        // every reply. messageId defaults to -1, is echoed in the error replies and is forwarded
        // to the agent. A missing remoteTestjobIdsArray makes the call fail before any reply is
        // built.
        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        long messageId = inputObject.getLong("messageId",-1);
        JsonArray remoteTestjobIdsArray = inputObject.get("remoteTestjobIdsArray").asArray();

        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "apiV1_deleteMultipleTestjobsOfUser");
        jsonApiResponse.addPayload("messageId",messageId);

        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = apiV1_deleteMultipleTestjobsOfUser | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","apiV1_deleteMultipleTestjobsOfUser");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("messageId",messageId);
        requestObject.add("userId",apiUserId);
        requestObject.add("remoteTestjobIdsArray",remoteTestjobIdsArray);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }










    /**
     * Returns a list with summarized information of all testjobs of the API user for the specified measuring agent
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void apiV1_getAllTestjobsOfUser(final JsonObject inputObject) throws InterruptedException
    {
        // Forwards only context and user id. The agent decides which testjobs belong to that user.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "apiV1_getAllTestjobsOfUser");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = apiV1_getAllTestjobsOfUser | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","apiV1_getAllTestjobsOfUser");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }






    /**
     * Returns a list with summarized information of all processes of the API user for the specified measuring agent
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void apiV1_getAllProcessesOfUser(final JsonObject inputObject) throws InterruptedException
    {
        // Same as apiV1_getAllTestjobsOfUser apart from the action name. No parameter besides
        // uniqueAgentId is read.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "apiV1_getAllProcessesOfUser");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = apiV1_getAllProcessesOfUser | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","apiV1_getAllProcessesOfUser");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }






    /**
     * Returns detailed information for a process of the API user for the specified measuring agent
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void apiV1_getProcessInfoOfUser(final JsonObject inputObject) throws InterruptedException
    {
        // pid is read as a long, defaults to -1, and is forwarded unchanged.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "apiV1_getProcessInfoOfUser");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        long pid = inputObject.getLong("pid",-1);
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = apiV1_getProcessInfoOfUser | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","apiV1_getProcessInfoOfUser");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        requestObject.add("pid",pid);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }










    /**
     * Suspends or resumes the specified testjob of the API user for the specified measuring agent
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void apiV1_suspendResumeTestjob(final JsonObject inputObject) throws InterruptedException
    {
        // One action covers both directions through the suspend flag. A missing suspend member is
        // sent as false.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "apiV1_suspendResumeTestjob");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        long remoteTestjobId = inputObject.getLong("remoteTestjobId",-1);
        boolean suspend = inputObject.getBoolean("suspend",false);
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = apiV1_suspendResumeTestjob | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","apiV1_suspendResumeTestjob");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        requestObject.add("remoteTestjobId",remoteTestjobId);
        requestObject.add("suspend",suspend);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }





    /**
     * Kills the process which corresponds with the specified pid of the API user for the specified measuring agent
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void apiV1_killProcessOfUser(final JsonObject inputObject) throws InterruptedException
    {
        // pid defaults to -1 and is sent as it is; the process is handled entirely by the agent.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "apiV1_killProcessOfUser");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        long pid = inputObject.getLong("pid",-1);
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = apiV1_killProcessOfUser | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","apiV1_killProcessOfUser");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        requestObject.add("pid",pid);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }










    /**
     * Returns the properties of the specified testjob
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void apiV1_getTestjobProperties(final JsonObject inputObject) throws InterruptedException
    {
        // Forwards the testjob id only. The properties in the reply are built by the agent.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "apiV1_getTestjobProperties");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        long remoteTestjobId = inputObject.getLong("remoteTestjobId",-1);
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = apiV1_getTestjobProperties | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","apiV1_getTestjobProperties");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        requestObject.add("remoteTestjobId",remoteTestjobId);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }






    /**
     * Adds or updates a test result annotation for the specified testjob
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void apiV1_setTestResultAnnotation(final JsonObject inputObject) throws InterruptedException
    {
        // Title, color and text each default to "" and are forwarded exactly as given.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "apiV1_setTestResultAnnotation");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        long remoteTestjobId = inputObject.getLong("remoteTestjobId",-1);
        String annotationTitle = inputObject.getString("annotationTitle","");
        String annotationColor = inputObject.getString("annotationColor","");
        String annotationText = inputObject.getString("annotationText","");
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = apiV1_setTestResultAnnotation | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","apiV1_setTestResultAnnotation");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        requestObject.add("remoteTestjobId",remoteTestjobId);
        requestObject.add("annotationTitle",annotationTitle);
        requestObject.add("annotationColor",annotationColor);
        requestObject.add("annotationText",annotationText);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }






    /**
     * Returns the list of test result annotations for the specified testjob
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void apiV1_getTestResultAnnotations(final JsonObject inputObject) throws InterruptedException
    {
        // Forwards the testjob id. The annotation list is returned by the agent for this context.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "apiV1_getTestResultAnnotations");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        long remoteTestjobId = inputObject.getLong("remoteTestjobId",-1);
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = apiV1_getTestResultAnnotations | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","apiV1_getTestResultAnnotations");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        requestObject.add("remoteTestjobId",remoteTestjobId);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }







    /**
     * Adds a new test result annotation user event for the specified testjob
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void apiV1_addTestResultAnnotationUserEvent(final JsonObject inputObject) throws InterruptedException
    {
        // eventText defaults to "" and is forwarded with the testjob id.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "apiV1_addTestResultAnnotationUserEvent");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        long remoteTestjobId = inputObject.getLong("remoteTestjobId",-1);
        String eventText = inputObject.getString("eventText","");
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = apiV1_addTestResultAnnotationUserEvent | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","apiV1_addTestResultAnnotationUserEvent");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        requestObject.add("remoteTestjobId",remoteTestjobId);
        requestObject.add("eventText",eventText);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }






    /**
     * Deletes a test result annotation user event for the specified testjob
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void apiV1_deleteTestResultAnnotationUserEvent(final JsonObject inputObject) throws InterruptedException
    {
        // eventId is read as an int with default -1, while the testjob id is read as a long.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "apiV1_deleteTestResultAnnotationUserEvent");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        long remoteTestjobId = inputObject.getLong("remoteTestjobId",-1);
        int eventId = inputObject.getInt("eventId",-1);
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = apiV1_deleteTestResultAnnotationUserEvent | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());

        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","apiV1_deleteTestResultAnnotationUserEvent");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        requestObject.add("remoteTestjobId",remoteTestjobId);
        requestObject.add("eventId",eventId);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);
    }







    /**
     * Starts a proxy for monitoring a testjob in realtime using a dedicated measuring agent specified by 'uniqueAgentId'
     *
     * @param inputObject
     * @throws InterruptedException
     */
    private void startMonitorRealtimeProxy(final JsonObject inputObject) throws InterruptedException
    {
        // Unlike the other forwarders, this one first rejects a blank uniqueAgentId: "" or a
        // string of spaces gets "uniqueAgentId missing" before the user id check.
        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "startMonitorRealtimeProxy");

        String uniqueAgentId = inputObject.getString("uniqueAgentId","");
        if(uniqueAgentId.trim().length()==0)
        {
            jsonApiResponse.setGenericErrorText("uniqueAgentId missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        long remoteTestjobId = inputObject.getLong("remoteTestjobId",-1);   // Testjob for which the realtime monitoring should be done
        if(apiUserId==-1)
        {
            jsonApiResponse.setGenericErrorText("API user ID missing");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }

        // === Get the MeasuringAgentConnection object from the MeasuringAgentConnectionMap ===
        MeasuringAgentConnection measuringAgentConnection = MeasuringAgentConnectionMap.getMeasuringAgentConnection(uniqueAgentId);
        if(measuringAgentConnection==null)
        {
            jsonApiResponse.setGenericErrorText("Measuring Agent "+uniqueAgentId+" not connected to Agent Controller");
            jsonOutputQueue.putFirst(jsonApiResponse.toJson());
            return;
        }
        log.message(HTTPdLogAdapterInterface.LOG_INFO,"Action = startMonitorRealtimeProxy | Unique Agent ID = "+uniqueAgentId+" , connection id = "+measuringAgentConnection.getAgentConnectionId());


        // === Add message queue and forward action to measuring agent ===
        measuringAgentConnection.addClientOutputQueue(this.jsonOutputQueueRandomId,jsonOutputQueue);
        JsonObject requestObject = new JsonObject();
        requestObject.add("action","startMonitorRealtimeProxy");
        requestObject.add("context",this.jsonOutputQueueRandomId);
        requestObject.add("userId",apiUserId);
        requestObject.add("remoteTestjobId",remoteTestjobId);
        measuringAgentConnection.getJsonOutputQueue().putFirst(requestObject);

        // The connection is added only after the start request is queued, under the set's lock,
        // because cleanup iterates over and clears the set under the same lock. Once recorded,
        // cleanup sends it stopMonitorRealtimeProxy.
        synchronized(startMonitorRealtimeProxyConnectionSet)
        {
            // Store the measuring agent connections to be able to disable the proxy when the portal WebSocket is closed
            startMonitorRealtimeProxyConnectionSet.add(measuringAgentConnection);
        }
    }
}
