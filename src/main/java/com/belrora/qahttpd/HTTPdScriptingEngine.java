/*
 * Expands scripts embedded in a byte document between the markers "<!--$$" and "$$-->". execute
 * runs each block in one Nashorn engine, which is seeded with the connection, request, request
 * header and context objects and then handed to each configured extension. It captures what each
 * block writes and builds the output from the raw bytes between blocks and each block's trimmed
 * output. Callers use documentInputContainsScripts as a quick test, call execute, and read the
 * result from getDocumentOutputData only after execute has returned true.
 */
package com.belrora.qahttpd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class HTTPdScriptingEngine {
    
    public static final String STARTING_PATTERN = "<!--$$";
    public static final String ENDING_PATTERN = "$$-->";
    /**
     * getBytes() here uses the platform default charset, while script bodies and outputs are
     * handled as UTF-8.
     */
    private static final byte[] STARTING_PATTERN_BYTES = STARTING_PATTERN.getBytes();
    private static final byte[] ENDING_PATTERN_BYTES = ENDING_PATTERN.getBytes();
    
    private HTTPdConnection connection;
    private HTTPdRequest request;
    private QAHTTPdContext httpdContext;
    private HTTPdLogAdapterInterface log;
    private byte[] documentInputData;
    private ByteArrayOutputStream bout;
    
    public HTTPdScriptingEngine(
            HTTPdConnection connection,
            HTTPdRequest request,
            QAHTTPdContext httpdContext,
            byte[] documentInputData) {
        
        this.connection = connection;
        this.request = request;
        this.httpdContext = httpdContext;
        this.log = httpdContext.getProperties().getLogAdapter();
        this.documentInputData = documentInputData;
        
    }
    
    /**
     * A scan for the opening marker only; it does not check that a closing marker exists.
     */
    public static boolean documentInputContainsScripts(
            byte[] documentInputData)
    {
        
        int startingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentInputData, 0, STARTING_PATTERN_BYTES);
        return (startingPatternIndex != -1);
        
    }
    
    /**
     * Returns false without creating the output buffer when the document has no opening marker, so
     * getDocumentOutputData must not be called in that case.
     */
    public boolean execute()
        throws ScriptException
    {        
        int startingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentInputData, 0, STARTING_PATTERN_BYTES);
        if (startingPatternIndex == -1) {
            return false;
        }
        
        try {

            // A new engine is created on every call, so variables defined by one block can be seen
            // by later blocks in the same document, but not by other documents.
            ScriptEngineManager factory = new ScriptEngineManager();
            ScriptEngine scriptEngine = factory.getEngineByName("nashorn");
            scriptEngine.put("HTTPdConnection", connection);
            scriptEngine.put("HTTPdRequest", request);
            scriptEngine.put("HTTPdRequestHeader", request.getRequestHeader());
            scriptEngine.put("QAHTTPdContext", httpdContext);
            // init extensions
            for (QAHTTPdScriptingEngineExtension scriptingEngineExtension : httpdContext.getProperties().getScriptingEngineExtensions()) {
                try {
                    scriptingEngineExtension.getInstance().initScriptEngine(
                            scriptEngine,
                            request,
                            httpdContext,
                            documentInputData,
                            scriptingEngineExtension.getExecutionOrder()
                    );
                } catch (Exception ex) {
                    throw new RuntimeException("Internal error in scripting extension " + scriptingEngineExtension.getScriptingEngineExtensionClassName(), ex);
                }
            }

            // The initial capacity is only a sizing hint; the stream grows as needed.
            bout = new ByteArrayOutputStream(documentInputData.length/2);

            int lastEndingPatternIndex = 0;
            while (startingPatternIndex != -1) {

                // find ending pattern
                int endingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentInputData, startingPatternIndex, ENDING_PATTERN_BYTES);
                if (endingPatternIndex == -1) {
                    throw new RuntimeException("Missing end of script marker '" + new String(ENDING_PATTERN_BYTES) + "'");
                }
                // check sanity
                if (endingPatternIndex - startingPatternIndex < STARTING_PATTERN_BYTES.length) {
                    throw new RuntimeException("Internal error");
                }

                byte[] scriptingBytes = Arrays.copyOfRange(documentInputData,
                        startingPatternIndex + STARTING_PATTERN_BYTES.length,
                        endingPatternIndex);

                String script = new String(scriptingBytes, "UTF-8");
                StringWriter scriptWriter = null;
                try {
                    scriptWriter = new StringWriter();
                    // Each block gets its own writer, so a block's output holds only what that
                    // block printed.
                    scriptEngine.getContext().setWriter(scriptWriter);
                    log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "Executing script: " + script);
                    scriptEngine.eval(script);

                } finally {
                    // close script writer
                    if (scriptWriter != null) {
                        scriptWriter.close();
                    }
                }
                String scriptOutput = scriptWriter.toString();
                // trim trailing '\r' and '\n' from script output
                while (scriptOutput.endsWith("\r") || scriptOutput.endsWith("\n")) {
                    scriptOutput = scriptOutput.substring(0, scriptOutput.length() - 1);
                }
                
                // add (raw content between last script end and current script start) plus script output
                log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "Script Output = " + scriptOutput);
                // Copies the raw bytes from the end of the previous closing marker up to this
                // opening marker; the markers themselves never reach the output.
                bout.write(Arrays.copyOfRange(documentInputData, lastEndingPatternIndex, startingPatternIndex));
                bout.write(scriptOutput.getBytes("UTF-8"));
                               
                lastEndingPatternIndex = endingPatternIndex + ENDING_PATTERN_BYTES.length;
                // The next search starts at the current closing marker, so a document with no
                // further opening marker leaves the loop.
                startingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentInputData, endingPatternIndex, STARTING_PATTERN_BYTES);
            } // next script
            
            // add last not scripting chars
            bout.write(Arrays.copyOfRange(documentInputData, lastEndingPatternIndex, documentInputData.length));

        } catch (IOException ie) {
            throw new RuntimeException("Internal error", ie);
        } finally {
            // Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray still
            // works afterwards.
            try {
                if (bout != null) {
                    bout.close();
                }
            } catch (IOException ie) {
                throw new RuntimeException("Internal error", ie);
            }
        }
        
        return true;
        
    }
    
    public byte[] getDocumentOutputData() {
        return bout.toByteArray();
    }
    
    
}
