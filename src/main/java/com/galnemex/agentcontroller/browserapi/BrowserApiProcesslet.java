/*
 * Serves a browser-facing WebSocket that answers JSON text requests naming an action with a JSON
 * snapshot of controller state: stored agents with a live connection flag, the connection map, JVM
 * threads, the in-memory log, or version data and properties file lines. onOpen captures the log
 * adapter and server context and may refuse unauthenticated sessions, and processReceivedFrame
 * parses each frame and dispatches it to one handler. Handlers never write to the socket
 * themselves; each builds a JsonApiResponse and pushes its JSON onto jsonOutputQueue, which
 * execute drains in a blocking loop, sending every object as one text frame.
 */
package com.galnemex.agentcontroller.browserapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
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
import com.galnemex.agentcontroller.product.MeasuringAgentConnectionMap;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.io.FileUtils;

public class BrowserApiProcesslet implements HTTPdWebSocketProcessletInterface {
    private HTTPdLogAdapterInterface log = null;
    /**
     * Set in onOpen from the httpd shared hash map under the key "ServerContext"; the auth check
     * and getInternalLog rely on it, so onOpen must run before any action is handled.
     */
    private volatile ServerContext serverContext = null;
    /**
     * Handlers insert at the head and execute takes from the tail, so replies go out oldest first,
     * in the order the actions completed.
     */
    private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<JsonObject>();

    @Override
    public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
        this.log = httpdContext.getLogAdapter();
        this.serverContext = (ServerContext) httpdContext.getHashMap().getObject("ServerContext");
        //
        // Check authentication
        //
        if (this.serverContext.isAuthTokenEnabled()) {
            // Only checked when auth tokens are enabled; a missing authenticated session is
            // reported with the remote address, logged as a warning, and turned into an
            // IOException that aborts onOpen.
            if (!webSocketContext.getHttpdRequest().getRequestHeader().hasAuthenticatedSession()) {
                httpdContext.reportFailedAuthenticationAttempt(webSocketContext.getHttpdRequest().getRemoteAddress(), "");
                this.log.message(HTTPdLogAdapterInterface.LOG_WARN, "Unauthorized access to " + this.getClass().getSimpleName());
                throw new IOException("Authenticated Session Required");
            }
        }
    }

    @Override
    public void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
            throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
        switch (receivedFrame.getOpcode()) {
            case 1:  // Text data
                // Fragmented text messages are rejected outright, so each request must arrive as a
                // single frame holding the whole JSON document.
                if (!receivedFrame.isFin()) {
                    throw new HTTPdWebSocketUnsupportedDataException("FIN bit not set in received frame");
                }

                //
                // Unmarshall request
                //
                String action;
                try {
                    // A parse failure or a top level that is not an object ends up in the catch
                    // below and is reported as unsupported data; a missing action becomes the
                    // empty string and then fails in the default branch.
                    JsonObject inputObject = Json.parse(new String(receivedFrame.getPayload(), StandardCharsets.UTF_8)).asObject();
                    action = inputObject.getString("action", "");
                } catch (Exception ex) {
                    String message = "Malformed input data in " + this.getClass().getSimpleName();
                    this.log.message(HTTPdLogAdapterInterface.LOG_WARN, message);
                    throw new HTTPdWebSocketUnsupportedDataException(message);
                }

                //
                // Execute action
                //
                try {
                    // Each handler queues exactly one reply; because the catch below wraps
                    // everything, an unknown action's unsupported-data exception also leaves as an
                    // IOException, with that exception as its cause.
                    switch (action) {
                        case "getAllReplicatedMeasuringAgents":
                            this.getAllReplicatedMeasuringAgents(httpdContext);
                            break;
                        case "getMeasuringAgentConnectionsMap":
                            this.getMeasuringAgentConnectionsMap();
                            break;
                        case "getAllCurrentJavaThreads":
                            this.getAllCurrentJavaThreads();
                            break;
                        case "getInternalLog":
                            this.getInternalLog();
                            break;
                        case "getAboutAgentController":
                            this.getAboutAgentController();
                            break;
                        default:
                            throw new HTTPdWebSocketUnsupportedDataException("Unsupported action '" + action + "' received in " + this.getClass().getSimpleName());
                    }
                } catch (Exception ex) {
                    //
                    // Report exception
                    //
                    throw new IOException("Processing of action '" + action + "' failed", ex);
                }
                break;
            // Binary frames are refused; any other opcode matches no case and is ignored here.
            case 2:  // Binary data
                throw new HTTPdWebSocketUnsupportedDataException("Binary data not supported by " + this.getClass().getSimpleName());
        }
    }

    @Override
    public void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
            throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
        //
        // Continuously send everything in jsonOutputQueue
        //
        try {
            // takeLast blocks until a reply is queued; an interrupt while waiting leaves the
            // method as InterruptedException, while the loop check covers an interrupt set between
            // sends.
            while (!Thread.currentThread().isInterrupted()) {
                //
                // Wait for next message, then send it
                //
                JsonObject jsonObject = this.jsonOutputQueue.takeLast();
                webSocketContext.sendTextFrame(jsonObject.toString());
            }
        } catch (SocketException sex) {
            this.log.message(HTTPdLogAdapterInterface.LOG_INFO, "WebSocket closed by client");
        }
    }

    @Override
    public void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Action handlers
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void getAllReplicatedMeasuringAgents(QAHTTPdContext httpdContext) throws InterruptedException, SQLException {
        //
        // Start response to browser
        //
        JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[0]);
        // As in every handler, the reply echoes the action name and a System.currentTimeMillis
        // timestamp; with no error fields declared and no generic text set, toJson always reports
        // isError false.
        jsonApiResponse.addPayload("action", "getAllReplicatedMeasuringAgents");
        jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());

        //
        // Get live list of connected MeasuringAgents
        //
        Set<String> allConnectedMeasuringAgentsUniqueAgentIdsSet = MeasuringAgentConnectionMap.getAllConnectedMeasuringAgentsUniqueAgentIds();

        //
        // We query the replicated UserMeasuringAgentTable entries instead of the live data in MeasuringAgentConnectionMap.
        //
        JsonArray replicatedMeasuringAgentsArray = new JsonArray();
        // Rows come from the replicated table, not the live map; each one is flagged
        // connectedToController only when its uniqueAgentId is in the id set fetched above.
        for (UserMeasuringAgentTable.Data replicatedMeasuringAgent : UserMeasuringAgent.getAllAgents(httpdContext)) {
            JsonObject measuringAgentObject = UserMeasuringAgent.toJsonObject(replicatedMeasuringAgent, false);
            measuringAgentObject.add("connectedToController", allConnectedMeasuringAgentsUniqueAgentIdsSet.contains(replicatedMeasuringAgent.uniqueAgentId));
            replicatedMeasuringAgentsArray.add(measuringAgentObject);
        }

        jsonApiResponse.addPayload("replicatedMeasuringAgentsArray", replicatedMeasuringAgentsArray);

        //
        // Done, send response
        //
        this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Wraps the whole JSON view of MeasuringAgentConnectionMap under a single key; unlike the
     * other handlers, it touches neither the server context nor the database.
     */
    public void getMeasuringAgentConnectionsMap() throws InterruptedException {
        //
        // Start response to browser
        //
        JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[0]);
        jsonApiResponse.addPayload("action", "getMeasuringAgentConnectionsMap");
        jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());

        //
        // Query current list of MeasuringAgent connections
        //
        jsonApiResponse.addPayload("measuringAgentConnectionsMap", MeasuringAgentConnectionMap.toJsonObject());

        //
        // Done, send response
        //
        this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    @SuppressWarnings("deprecation")
    private void getAllCurrentJavaThreads() throws InterruptedException {
        //
        // Start response to browser
        //
        JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[0]);
        jsonApiResponse.addPayload("action", "getAllCurrentJavaThreads");
        jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());
        
        // A collection and finalization pass followed by a one-second sleep means this action
        // holds the frame-processing call for at least a second before threads are listed; the
        // deprecated runFinalization call is why the warning is suppressed.
        System.gc();
        System.runFinalization();
        Thread.sleep(1000);
        
        JsonArray threadListArray = new JsonArray();
        // getAllStackTraces yields the threads live at that moment; isAlive is read again per
        // thread, so a thread that ends during this loop can show false.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            JsonObject threadObject = new JsonObject();
            threadObject.add("threadId", thread.getId());
            threadObject.add("threadClassName", thread.getClass().getName());
            threadObject.add("threadName", thread.getName());
            threadObject.add("isAlive", thread.isAlive());

            threadListArray.add(threadObject);
        }

        jsonApiResponse.addPayload("threadListArray", threadListArray);

        //
        // Done, send response
        //
        this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    private void getInternalLog() throws InterruptedException {
        //
        // Start response to browser
        //
        JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[0]);
        jsonApiResponse.addPayload("action", "getInternalLog");
        jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());

        //
        // Return TimeZone which reflect timestamps in internal log
        //
        jsonApiResponse.addPayload("logTimeZone", Calendar.getInstance().getTimeZone().getID());

        //
        // Additional fields
        //
        jsonApiResponse.addPayload("maxLogLinesCapacity", this.serverContext.getMemoryLogAdapter().getMaxMemoryLinesCapacity());

        //
        // Send out the memory log buffer
        //
        JsonArray logLinesArray = new JsonArray();
        // Lines are copied in the order the memory log adapter returns them, and
        // maxLogLinesCapacity above gives the upper bound on how many there can be.
        for (String logLine : this.serverContext.getMemoryLogAdapter().getLog()) {
            logLinesArray.add(logLine);
        }

        jsonApiResponse.addPayload("logLinesArray", logLinesArray);

        //
        // Done, send response
        //
        this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    private void getAboutAgentController() throws InterruptedException, IOException {
        //
        // Start response to browser
        //
        JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[0]);
        jsonApiResponse.addPayload("action", "getAboutAgentController");
        jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());

        //
        // Additional fields
        //
        jsonApiResponse.addPayload("agentControllerProductVersion", ProductSettings.PRODUCT_VERSION);
        jsonApiResponse.addPayload("agentControllerReleaseDate", ProductSettings.PRODUCT_RELEASE_DATE);
        jsonApiResponse.addPayload("minRequiredMeasuringAgentProductVersion", ProductSettings.MIN_REQUIRED_MEASURING_AGENT_PRODUCT_VERSION);

        // Get lines of properties file
        String propertiesFile = System.getProperty("agentControllerProperties");
        // The path comes from the agentControllerProperties system property and the whole file is
        // read into memory as UTF-8. If the property is unset, new File(null) throws
        // NullPointerException, and an unreadable file throws IOException; processReceivedFrame
        // wraps both into an IOException for this action.
        List<String> agentControllerPropertiesFileLinesList = FileUtils.readLines(new File(propertiesFile), StandardCharsets.UTF_8);

        JsonArray agentControllerPropertiesFileLinesArray = new JsonArray();
        for (String  line: agentControllerPropertiesFileLinesList) {
            agentControllerPropertiesFileLinesArray.add(line);
        }

        jsonApiResponse.addPayload("agentControllerPropertiesFileLinesArray", agentControllerPropertiesFileLinesArray);
        
        //
        // Done, send response
        //
        this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }
}
