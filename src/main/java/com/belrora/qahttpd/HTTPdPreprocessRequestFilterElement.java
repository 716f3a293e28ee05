/*
 * Holds the class name and configuration arguments of a preprocess request filter, and creates
 * fresh filter objects from that name by reflection.
 */
package com.belrora.qahttpd;

/**
 * A preprocess request filter class with its configuration.
 */
public class HTTPdPreprocessRequestFilterElement {

    private final String preprocessFilterClassName;
    private final String[] configurationArgs;

    HTTPdPreprocessRequestFilterElement(String preprocessFilterClassName, String[] configurationArgs) {
        this.preprocessFilterClassName = preprocessFilterClassName;
        this.configurationArgs = configurationArgs;
    }

    public String getPreprocessFilterClassName() {
        return preprocessFilterClassName;
    }

    /**
     * Returns the stored array itself, so changes made by a caller are seen by every later reader.
     */
    public String[] getConfigurationArgs() {
        return configurationArgs;
    }

    /**
     * Each call loads the class and runs its no-argument constructor; a missing class or
     * constructor raises ReflectiveOperationException.
     */
    public HTTPdAbstractPreprocessRequestFilter newInstance() throws ReflectiveOperationException {
        return (HTTPdAbstractPreprocessRequestFilter) Class.forName(preprocessFilterClassName).getDeclaredConstructor().newInstance();
    }

}
