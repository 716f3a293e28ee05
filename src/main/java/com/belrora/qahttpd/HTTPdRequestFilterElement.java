/*
 * Holds a request filter's class name, configuration arguments and description, and creates new
 * filter objects from that name by reflection.
 */
package com.belrora.qahttpd;

/**
 * A request filter class with its configuration, as added by QAHTTPdProperties.addRequestFilter.
 */
public class HTTPdRequestFilterElement {

    private final String requestFilterClassName;
    private final String[] configurationArgs;
    private final String description;

    HTTPdRequestFilterElement(String requestFilterClassName, String[] configurationArgs, String description) {
        this.requestFilterClassName = requestFilterClassName;
        this.configurationArgs = configurationArgs;
        this.description = description;
    }

    public String getRequestFilterClassName() {
        return requestFilterClassName;
    }

    /**
     * Returns the stored array itself, so changes made by a caller are seen by later readers.
     */
    public String[] getConfigurationArgs() {
        return configurationArgs;
    }

    /**
     * Each call loads the class and builds a new object with its no-argument constructor; a class
     * of another type fails the cast.
     */
    public HTTPdAbstractRequestFilter newInstance() throws ReflectiveOperationException {
        return (HTTPdAbstractRequestFilter) Class.forName(requestFilterClassName).getDeclaredConstructor().newInstance();
    }

}
