/*
 * Expands include markers in a class path resource held in memory. The constructor derives the
 * folder of the including resource; execute scans the input bytes for start and end markers and
 * copies the text between markers and each included resource into a growing buffer.
 * getDocumentOutputData then returns that buffer. Included content is copied as it is and never
 * scanned for further markers.
 */
package com.belrora.qahttpd;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Server-side includes for class path resources: each "&lt;!--$include name $--&gt;" marker is
 * replaced by the class path resource of that name, looked up in the folder of the including
 * resource unless the name holds a "/".
 */
public class HTTPdClassLoaderIncludeFilesEngine {

    private static final byte[] STARTING_PATTERN_BYTES = HTTPdIncludeFilesEngine.STARTING_PATTERN.getBytes(StandardCharsets.US_ASCII);
    private static final byte[] ENDING_PATTERN_BYTES = HTTPdIncludeFilesEngine.ENDING_PATTERN.getBytes(StandardCharsets.US_ASCII);

    private final HTTPdRequest request;
    private final HTTPdLogAdapterInterface log;
    private final String resourceFolder;
    private final byte[] documentInputData;
    private ByteArrayOutputStream bout = null;

    public HTTPdClassLoaderIncludeFilesEngine(HTTPdRequest request, QAHTTPdContext httpdContext, String classLoaderResource, byte[] documentInputData) {
        this.request = request;
        this.log = httpdContext.getLogAdapter();
        // Keeps everything up to and including the last '/', e.g. "web/pages/index.html" gives
        // "web/pages/". A name without '/' gives -1 + 1 = 0 and so an empty folder.
        this.resourceFolder = classLoaderResource.substring(0, classLoaderResource.lastIndexOf('/') + 1);
        this.documentInputData = documentInputData;
    }

    /**
     * @return false if the document holds no include marker
     */
    public boolean execute() throws IOException {
        int startingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentInputData, 0, STARTING_PATTERN_BYTES);
        if (startingPatternIndex == -1) {
            return false;
        }
        // Twice the input size is only an initial capacity; the stream grows if the includes are
        // larger.
        bout = new ByteArrayOutputStream(documentInputData.length * 2);
        int lastEndingPatternIndex = 0;
        while (startingPatternIndex != -1) {
            // The end marker is searched from the start marker on, so an end marker before it is
            // never matched.
            int endingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentInputData, startingPatternIndex, ENDING_PATTERN_BYTES);
            if (endingPatternIndex == -1) {
                throw new IOException("Missing end of include file marker '" + HTTPdIncludeFilesEngine.ENDING_PATTERN + "'");
            }
            String includeName = new String(Arrays.copyOfRange(documentInputData, startingPatternIndex + STARTING_PATTERN_BYTES.length, endingPatternIndex), StandardCharsets.UTF_8).trim();
            // A name with '/' is taken from the class path root with one leading '/' stripped,
            // e.g. "/common/head.html" gives "common/head.html". "menu.html" gives
            // "web/pages/menu.html".
            String includeResource = includeName.contains("/") ? includeName.replaceFirst("^/", "") : resourceFolder + includeName;
            log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "Processing include resource " + includeResource + " for request path " + request.getPath());
            try (InputStream in = ClassLoader.getSystemClassLoader().getResourceAsStream(includeResource)) {
                if (in == null) {
                    throw new FileNotFoundException("Include resource does not exist: " + includeResource);
                }
                // Writes the document text between the previous marker's end and this marker's
                // start; a missing resource throws before anything of this marker is written.
                bout.write(documentInputData, lastEndingPatternIndex, startingPatternIndex - lastEndingPatternIndex);
                bout.write(in.readAllBytes());
            }
            lastEndingPatternIndex = endingPatternIndex + ENDING_PATTERN_BYTES.length;
            startingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentInputData, lastEndingPatternIndex, STARTING_PATTERN_BYTES);
        }
        // Copies the tail after the last marker, or nothing if the document ends with a marker.
        bout.write(documentInputData, lastEndingPatternIndex, documentInputData.length - lastEndingPatternIndex);
        return true;
    }

    /**
     * Call only after execute returned true; otherwise bout is still null.
     */
    public byte[] getDocumentOutputData() {
        return bout.toByteArray();
    }

}
