/*
 * Keeps every server setting as a field with a default value. Public setters change the non-final
 * fields, and the server and its parts read them through getters. Some settings are lists or sets
 * that add methods extend: listening ports, loadable class paths, request filters and SQL
 * adapters. The server constructor and run() read the port and SQL adapter lists. Several methods
 * test input against a setting instead of returning it: MIME type membership, the class path
 * prefix match, the request path charset and the status page session check. The server writes the
 * log adapter field once it has created the adapter.
 */
package com.belrora.qahttpd;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Configuration of a QAHTTPd server. Every value has a default; the server reads them while it
 * runs, so they must be set before the server is constructed.
 */
public class QAHTTPdProperties {

    private String serverName = "QAHTTPd";
    private String serverDNSName = null;

    /**
     * The default LOG_OFF level is what the log adapter gets unless setLogLevel is called before
     * the server starts.
     */
    private int logLevel = HTTPdLogAdapterInterface.LOG_OFF;
    /**
     * Loaded by name through reflection in the server constructor, so the class must exist and
     * have a no-argument constructor.
     */
    private String logAdapterClass = "com.belrora.qahttpd.HTTPdLogAdapter";
    /**
     * Stays null until the server constructor creates the adapter from logAdapterClass.
     */
    private HTTPdLogAdapterInterface logAdapter = null;

    // Starts with one plain HTTP adapter on port 80
    private final ArrayList<QAHTTPdIpPortAdapter> ipPortAdapterList = new ArrayList<>(Arrays.asList(
            new QAHTTPdIpPortAdapter("com.belrora.qahttpd.HTTPdPlainConnectionAdapter", null, null, 80, 80)));
    private int clientConnectionReadTimeoutSeconds = 30;
    private int clientSocketsSoLingerSeconds = -1;

    /**
     * The server constructor creates this many worker threads.
     */
    private int numWorkerThreads = 256;
    private int workerThreadBusyTimeoutSeconds = 60;
    private int workerThreadExecutionTimeoutSeconds = 60;
    /**
     * 3600 seconds, that is one hour.
     */
    private int maxWebSocketConnectTimeSeconds = 3600;

    /**
     * 3600 seconds, that is one hour.
     */
    private int staticContentMaxAgeSeconds = 3600;
    private final String defaultCharset = "UTF-8";
    /**
     * Also seeds the compression set. The HashSet copies the list, so the five types both get the
     * default charset and are compressed, while the two collections stay separate.
     */
    private final List<String> defaultCharsetMimeTypes = Arrays.asList("text/html", "text/plain", "text/css", "application/javascript", "application/json");
    private final HashSet<String> contentCompressionMimeTypes = new HashSet<>(defaultCharsetMimeTypes);
    /**
     * Only style, script and image types; any other MIME type answers false in
     * isAuthenticatedSessionCacheAllowedMimeType.
     */
    private final HashSet<String> authenticatedSessionCacheAllowedMimeTypes = new HashSet<>(Arrays.asList("text/css", "application/javascript", "image/png", "image/gif", "image/jpeg", "image/x-icon", "image/vnd.microsoft.icon", "image/svg+xml"));
    /**
     * Both sets start empty, so their is...MimeType checks return false for every type.
     */
    private final HashSet<String> serverSideIncludeFilesMimeTypes = new HashSet<>();
    private final HashSet<String> serverSideNashornScriptMimeTypes = new HashSet<>();
    private final ArrayList<QAHTTPdScriptingEngineExtension> scriptingEngineExtensions = new ArrayList<>();
    private final String diskDocumentRootDirectory = null;
    private final String directoryDefaultFile = "index.html";
    private final String fixedIncludeFileHomeDirectory = null;
    private final boolean serverStatusPageEnabled = false;

    /**
     * Holds prefixes, not patterns; addLoadableClassPath strips one trailing star before storing.
     */
    private final ArrayList<String> loadableClassPathList = new ArrayList<>();
    private final HTTPdRequestPathRewriteMap requestPathRewriteMap = new HTTPdRequestPathRewriteMap();
    private final ArrayList<HTTPdRequestFilterElement> requestFilterList = new ArrayList<>();
    private final ArrayList<HTTPdPreprocessRequestFilterElement> preprocessRequestFilterList = new ArrayList<>();
    /**
     * Read in insertion order by the server constructor, one pool per element.
     */
    private final ArrayList<HTTPdSQLConnectionAdapterElement> sqlConnectionAdapterList = new ArrayList<>();

    private boolean enableAnonymousSessions = false;
    private final String anonymousSessionCookieName = "QAHTTPdAnonymousSessionId";
    private final boolean anonymousSessionsSecureOnly = false;
    private boolean enableAuthenticatedSessions = false;
    private String authenticatedSessionCookieName = "QAHTTPdAuthenticatedSessionId";
    private final boolean authenticatedSessionsSecureOnly = false;
    /**
     * 1800 seconds is 30 minutes; the maximum below, 12 * 3600, is 43200 seconds or twelve hours.
     */
    private final int authenticatedSessionTimeoutSeconds = 1800;
    private final int authenticatedSessionMaxTimeSeconds = 12 * 3600;

    /**
     * The only characters isSecureRequestPath accepts. Percent, space, "?", ":", "#", "&", "*" and
     * backslash are all absent, so a path holding any of them is refused.
     */
    private final char[] securityRequestPathSaveCharset = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789/-_.~+,;=@!$()".toCharArray();
    /**
     * 16L * 1024 * 1024 = 16777216 bytes; the L keeps the product in long arithmetic.
     */
    private final long securityMaxRequestSize = 16L * 1024 * 1024;
    private final boolean securityIpBlacklistEnabled = true;
    /**
     * 1800 seconds, that is 30 minutes.
     */
    private int securityIpBlacklistBlockTime = 1800;
    /**
     * Compared with >= in the context's socket check, so 180 open connections per address are
     * already too many.
     */
    private int securityMaxConnectionsPerIpLimit = 180;
    /**
     * Long.MAX_VALUE as default means no practical per-connection traffic cap.
     */
    private long securityMaxInboundWebSocketTrafficPerConnection = Long.MAX_VALUE;
    /**
     * 1024L * 1024 = 1048576 bytes per frame.
     */
    private long securityMaxInboundWebSocketPayloadLengthPerFrame = 1024L * 1024;
    /**
     * 60000 frames per 60 seconds averages 1000 frames a second per address.
     */
    private int securityMaxInboundWebSocketFramesPerIpTimeFrame = 60;
    private int securityMaxInboundWebSocketFramesPerIpLimit = 60000;
    /**
     * Together with the limit below: 10 unwanted frames per 60 seconds per address; the
     * unauthorized access pair has the same 10 per 60.
     */
    private int securityMaxUnwantedWebSocketFramesPerIpTimeFrame = 60;
    private int securityMaxUnwantedWebSocketFramesPerIpLimit = 10;
    private int securityMaxUnauthorizedWebSocketAccessPerIpTimeFrame = 60;
    private int securityMaxUnauthorizedWebSocketAccessPerIpLimit = 10;
    private final int securityMaxAuthenticatedSessionsPerIpLimit = 100;
    private final int securityMaxIpsPerAuthenticatedSessionLimit = 8;
    private final int securityMaxUserAgentChangesPerAuthenticatedSessionLimit = 1;

    /**
     * One SQL connection adapter as added by addSQLConnectionAdapter.
     */
    static class HTTPdSQLConnectionAdapterElement {
        /**
         * Package-private final fields, read directly by the server constructor without getters.
         */
        final String nickname;
        final String adapterClassName;
        final String[] configArgs;
        final HTTPdSQLConnectionPoolSettings poolSettings;

        HTTPdSQLConnectionAdapterElement(String nickname, String adapterClassName, String[] configArgs, HTTPdSQLConnectionPoolSettings poolSettings) {
            this.nickname = nickname;
            this.adapterClassName = adapterClassName;
            this.configArgs = configArgs;
            this.poolSettings = poolSettings;
        }
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerDNSName(String serverDNSName) {
        this.serverDNSName = serverDNSName;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public int getLogLevel() {
        return logLevel;
    }

    /**
     * Class name of the log adapter that the server creates.
     */
    public void setLogAdapterClass(String logAdapterClass) {
        this.logAdapterClass = logAdapterClass;
    }

    String getLogAdapterClass() {
        return logAdapterClass;
    }

    /**
     * The log adapter created by the server, null before the server is constructed.
     */
    public HTTPdLogAdapterInterface getLogAdapter() {
        return logAdapter;
    }

    /**
     * Called by the server constructor right after it creates the adapter, before the adapter's
     * init.
     */
    void setLogAdapter(HTTPdLogAdapterInterface logAdapter) {
        this.logAdapter = logAdapter;
    }

    /**
     * Adds a listening port, served by the connection adapter class.
     *
     * @param bindAddress local address to listen on, null for all
     */
    public void addIpPortAdapter(String connectionAdapterClass, SSLServerSocketFactory sslServerSocketFactory, InetAddress bindAddress, int externalServerPort, int internalServerPort) {
        // Appended after the default port-80 entry, which this method does not remove; run()
        // creates one adapter and accept thread per entry in list order.
        ipPortAdapterList.add(new QAHTTPdIpPortAdapter(connectionAdapterClass, sslServerSocketFactory, bindAddress, externalServerPort, internalServerPort));
    }

    ArrayList<QAHTTPdIpPortAdapter> getIpPortAdapterList() {
        return ipPortAdapterList;
    }

    public int getClientConnectionReadTimeoutSeconds() {
        return clientConnectionReadTimeoutSeconds;
    }

    public int getClientSocketsSoLingerSeconds() {
        return clientSocketsSoLingerSeconds;
    }

    int getNumWorkerThreads() {
        return numWorkerThreads;
    }

    int getWorkerThreadBusyTimeoutSeconds() {
        return workerThreadBusyTimeoutSeconds;
    }

    int getWorkerThreadExecutionTimeoutSeconds() {
        return workerThreadExecutionTimeoutSeconds;
    }

    public void setMaxWebSocketConnectTimeSeconds(int maxWebSocketConnectTimeSeconds) {
        this.maxWebSocketConnectTimeSeconds = maxWebSocketConnectTimeSeconds;
    }

    public int getMaxWebSocketConnectTimeSeconds() {
        return maxWebSocketConnectTimeSeconds;
    }

    public void setStaticContentMaxAgeSeconds(int staticContentMaxAgeSeconds) {
        this.staticContentMaxAgeSeconds = staticContentMaxAgeSeconds;
    }

    public int getStaticContentMaxAgeSeconds() {
        return staticContentMaxAgeSeconds;
    }

    public String getDefaultCharset() {
        return defaultCharset;
    }

    public List<String> getDefaultCharsetMimeTypes() {
        return defaultCharsetMimeTypes;
    }

    /**
     * Exact, case-sensitive set lookup, so "text/html; charset=UTF-8" does not match "text/html".
     */
    public boolean isContentCompressionMimeType(String mimeType) {
        return contentCompressionMimeTypes.contains(mimeType);
    }

    /**
     * Same exact lookup as the compression check, against the cache set.
     */
    public boolean isAuthenticatedSessionCacheAllowedMimeType(String mimeType) {
        return authenticatedSessionCacheAllowedMimeTypes.contains(mimeType);
    }

    public boolean isServerSideIncludeFilesMimeType(String mimeType) {
        return serverSideIncludeFilesMimeTypes.contains(mimeType);
    }

    public boolean isServerSideNashornScriptMimeType(String mimeType) {
        return serverSideNashornScriptMimeTypes.contains(mimeType);
    }

    /**
     * Returns the live list, empty by default, so callers add extensions to it directly.
     */
    public List<QAHTTPdScriptingEngineExtension> getScriptingEngineExtensions() {
        return scriptingEngineExtensions;
    }

    public String getDiskDocumentRootDirectory() {
        return diskDocumentRootDirectory;
    }

    public String getDirectoryDefaultFile() {
        return directoryDefaultFile;
    }

    public String getFixedIncludeFileHomeDirectory() {
        return fixedIncludeFileHomeDirectory;
    }

    public boolean isServerStatusPageEnabled() {
        return serverStatusPageEnabled;
    }

    /**
     * The status pages are open to an authenticated session only.
     */
    public boolean isServerStatusPageEnabledIpOrAuthSession(String remoteAddress, HTTPdRequest request) {
        return request.getRequestHeader().hasAuthenticatedSession();
    }

    /**
     * Class path pattern such as "com/example/api/*": everything below that folder, subfolders
     * too, may be loaded and served.
     */
    public void addLoadableClassPath(String classPathPattern) {
        loadableClassPathList.add(classPathPattern.endsWith("*") ? classPathPattern.substring(0, classPathPattern.length() - 1) : classPathPattern);
    }

    /**
     * Checks prefixes in insertion order and returns on the first match; an empty list, the
     * default, matches nothing. A stored empty prefix from "*" matches every resource.
     */
    public boolean isLoadableClasspath(String classLoaderResource) {
        for (String classPathPrefix : loadableClassPathList) {
            if (classLoaderResource.startsWith(classPathPrefix)) {
                return true;
            }
        }
        return false;
    }

    public HTTPdRequestPathRewriteMap getRequestPathRewriteMap() {
        return requestPathRewriteMap;
    }

    /**
     * Kept in insertion order.
     */
    public void addRequestFilter(String requestFilterClassName, String[] configurationArgs, String description) {
        requestFilterList.add(new HTTPdRequestFilterElement(requestFilterClassName, configurationArgs, description));
    }

    public List<HTTPdRequestFilterElement> getRequestFilterList() {
        return requestFilterList;
    }

    /**
     * Returns the live list, empty by default.
     */
    public List<HTTPdPreprocessRequestFilterElement> getPreprocessRequestFilterList() {
        return preprocessRequestFilterList;
    }

    /**
     * Adds a pool of SQL connections, made by the adapter class, under a nickname.
     */
    public void addSQLConnectionAdapter(String nickname, String adapterClassName, String[] configArgs, HTTPdSQLConnectionPoolSettings poolSettings) {
        // Nicknames are not checked here; a repeated nickname makes the later pool replace the
        // earlier one in the context.
        sqlConnectionAdapterList.add(new HTTPdSQLConnectionAdapterElement(nickname, adapterClassName, configArgs, poolSettings));
    }

    ArrayList<HTTPdSQLConnectionAdapterElement> getSQLConnectionAdapterList() {
        return sqlConnectionAdapterList;
    }

    public void setEnableAnonymousSessions(boolean enableAnonymousSessions) {
        this.enableAnonymousSessions = enableAnonymousSessions;
    }

    public boolean isEnableAnonymousSessions() {
        return enableAnonymousSessions;
    }

    public boolean isAnonymousSessionsExcludePath(String requestPath) {
        // Exact match, so only the root "/favicon.ico" is excluded, not "/img/favicon.ico".
        return requestPath.equals("/favicon.ico");
    }

    public boolean isAnonymousSessionsSecureOnly() {
        return anonymousSessionsSecureOnly;
    }

    public String getAnonymousSessionCookieName() {
        return anonymousSessionCookieName;
    }

    public void setEnableAuthenticatedSessions(boolean enableAuthenticatedSessions) {
        this.enableAuthenticatedSessions = enableAuthenticatedSessions;
    }

    public boolean isEnableAuthenticatedSessions() {
        return enableAuthenticatedSessions;
    }

    public void setAuthenticatedSessionCookieName(String authenticatedSessionCookieName) {
        this.authenticatedSessionCookieName = authenticatedSessionCookieName;
    }

    public String getAuthenticatedSessionCookieName() {
        return authenticatedSessionCookieName;
    }

    public boolean isAuthenticatedSessionsSecureOnly() {
        return authenticatedSessionsSecureOnly;
    }

    public int getAuthenticatedSessionTimeoutSeconds() {
        return authenticatedSessionTimeoutSeconds;
    }

    public int getAuthenticatedSessionMaxTimeSeconds() {
        return authenticatedSessionMaxTimeSeconds;
    }

    public char[] getSecurityRequestPathSaveCharset() {
        return securityRequestPathSaveCharset;
    }

    /**
     * True when the path has only characters of the safe charset and no ".." segment.
     */
    public boolean isSecureRequestPath(String requestPath) {
        // Rebuilds the charset string on each call and tests every character with indexOf; an
        // empty path passes. contains finds ".." anywhere, so "/file..txt" is refused as well as
        // "/a/../b".
        String saveChars = new String(securityRequestPathSaveCharset);
        for (char c : requestPath.toCharArray()) {
            if (saveChars.indexOf(c) == -1) {
                return false;
            }
        }
        return !requestPath.contains("..");
    }

    public long getSecurityMaxRequestSize() {
        return securityMaxRequestSize;
    }

    public boolean isSecurityIpBlacklistEnabled() {
        return securityIpBlacklistEnabled;
    }

    public void setSecurityIpBlacklistBlockTime(int securityIpBlacklistBlockTime) {
        this.securityIpBlacklistBlockTime = securityIpBlacklistBlockTime;
    }

    public int getSecurityIpBlacklistBlockTime() {
        return securityIpBlacklistBlockTime;
    }

    public void setSecurityMaxConnectionsPerIpLimit(int securityMaxConnectionsPerIpLimit) {
        this.securityMaxConnectionsPerIpLimit = securityMaxConnectionsPerIpLimit;
    }

    /**
     * Package-private; read by the context's socket check.
     */
    int getSecurityMaxConnectionsPerIpLimit() {
        return securityMaxConnectionsPerIpLimit;
    }

    public void setSecurityMaxInboundWebSocketTrafficPerConnection(long securityMaxInboundWebSocketTrafficPerConnection) {
        this.securityMaxInboundWebSocketTrafficPerConnection = securityMaxInboundWebSocketTrafficPerConnection;
    }

    public long getSecurityMaxInboundWebSocketTrafficPerConnection() {
        return securityMaxInboundWebSocketTrafficPerConnection;
    }

    public void setSecurityMaxInboundWebSocketPayloadLengthPerFrame(long securityMaxInboundWebSocketPayloadLengthPerFrame) {
        this.securityMaxInboundWebSocketPayloadLengthPerFrame = securityMaxInboundWebSocketPayloadLengthPerFrame;
    }

    public long getSecurityMaxInboundWebSocketPayloadLengthPerFrame() {
        return securityMaxInboundWebSocketPayloadLengthPerFrame;
    }

    /**
     * The time frame is in seconds and is paired with the frame limit set below.
     */
    public void setSecurityMaxInboundWebSocketFramesPerIpTimeFrame(int seconds) {
        this.securityMaxInboundWebSocketFramesPerIpTimeFrame = seconds;
    }

    public int getSecurityMaxInboundWebSocketFramesPerIpTimeFrame() {
        return securityMaxInboundWebSocketFramesPerIpTimeFrame;
    }

    public void setSecurityMaxInboundWebSocketFramesPerIpLimit(int limit) {
        this.securityMaxInboundWebSocketFramesPerIpLimit = limit;
    }

    public int getSecurityMaxInboundWebSocketFramesPerIpLimit() {
        return securityMaxInboundWebSocketFramesPerIpLimit;
    }

    public void setSecurityMaxUnwantedWebSocketFramesPerIpTimeFrame(int seconds) {
        this.securityMaxUnwantedWebSocketFramesPerIpTimeFrame = seconds;
    }

    public int getSecurityMaxUnwantedWebSocketFramesPerIpTimeFrame() {
        return securityMaxUnwantedWebSocketFramesPerIpTimeFrame;
    }

    public void setSecurityMaxUnwantedWebSocketFramesPerIpLimit(int limit) {
        this.securityMaxUnwantedWebSocketFramesPerIpLimit = limit;
    }

    public int getSecurityMaxUnwantedWebSocketFramesPerIpLimit() {
        return securityMaxUnwantedWebSocketFramesPerIpLimit;
    }

    public void setSecurityMaxUnauthorizedWebSocketAccessPerIpTimeFrame(int seconds) {
        this.securityMaxUnauthorizedWebSocketAccessPerIpTimeFrame = seconds;
    }

    public int getSecurityMaxUnauthorizedWebSocketAccessPerIpTimeFrame() {
        return securityMaxUnauthorizedWebSocketAccessPerIpTimeFrame;
    }

    public void setSecurityMaxUnauthorizedWebSocketAccessPerIpLimit(int limit) {
        this.securityMaxUnauthorizedWebSocketAccessPerIpLimit = limit;
    }

    public int getSecurityMaxUnauthorizedWebSocketAccessPerIpLimit() {
        return securityMaxUnauthorizedWebSocketAccessPerIpLimit;
    }

    public int getSecurityMaxAuthenticatedSessionsPerIpLimit() {
        return securityMaxAuthenticatedSessionsPerIpLimit;
    }

    public int getSecurityMaxIpsPerAuthenticatedSessionLimit() {
        return securityMaxIpsPerAuthenticatedSessionLimit;
    }

    public int getSecurityMaxUserAgentChangesPerAuthenticatedSessionLimit() {
        return securityMaxUserAgentChangesPerAuthenticatedSessionLimit;
    }

}
