/*
 * Holds one scripting engine extension: its class name, its instance and its execution order, all
 * fixed at construction and read back through getters only.
 */
package com.belrora.qahttpd;

/**
 * A scripting engine extension class, with the order in which the server-side scripts see it.
 */
public class QAHTTPdScriptingEngineExtension {

    private final String scriptingEngineExtensionClassName;
    private final HTTPdScriptingEngineExtensionInterface instance;
    private final int executionOrder;

    /**
     * Package-private, so only code in this package creates entries; no argument is checked, so a
     * null name or instance is stored as given.
     */
    QAHTTPdScriptingEngineExtension(String scriptingEngineExtensionClassName, HTTPdScriptingEngineExtensionInterface instance, int executionOrder) {
        this.scriptingEngineExtensionClassName = scriptingEngineExtensionClassName;
        this.instance = instance;
        this.executionOrder = executionOrder;
    }

    public String getScriptingEngineExtensionClassName() {
        return scriptingEngineExtensionClassName;
    }

    public HTTPdScriptingEngineExtensionInterface getInstance() {
        return instance;
    }

    public int getExecutionOrder() {
        return executionOrder;
    }

}
