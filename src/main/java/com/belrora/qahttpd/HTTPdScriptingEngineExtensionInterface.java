/*
 * Declares the two callbacks a scripting extension implements: one-time setup with arguments and
 * the server context, and per-document preparation of the script engine before any block runs.
 */
package com.belrora.qahttpd;

import javax.script.ScriptEngine;

public interface HTTPdScriptingEngineExtensionInterface {
    public void initExtension(String[] args, QAHTTPdContext httpdContext) throws Exception;
    public void initScriptEngine(
            ScriptEngine scriptEngine,
            HTTPdRequest httpdRequest,
            QAHTTPdContext httpdContext,
            byte[] documentInputData,
            int executionOrder
    ) throws Exception;
}
