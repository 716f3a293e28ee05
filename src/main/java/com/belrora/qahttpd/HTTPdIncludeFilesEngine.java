/*
 * Expands include markers in a document's bytes: the text between each STARTING_PATTERN and
 * ENDING_PATTERN is read as a file name, resolved against the include directory, and replaced by
 * that file's raw bytes. Construct the engine, call execute, then read getIncludeFileList and,
 * only after a run without parseOnly that returned true, getDocumentOutputData. With parseOnly
 * set, execute only checks that each file exists and records it. Included bytes are copied as they
 * are and are not scanned for further markers.
 */
package com.belrora.qahttpd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

public class HTTPdIncludeFilesEngine
{
    public static final String
                         STARTING_PATTERN = "<!--$include";
    public static final String ENDING_PATTERN = "$-->";
    
    private static final byte[] STARTING_PATTERN_BYTES = STARTING_PATTERN.getBytes();
    private static final byte[] ENDING_PATTERN_BYTES = ENDING_PATTERN.getBytes();
    
    private HTTPdRequest request;
    private QAHTTPdContext httpdContext;
    private HTTPdLogAdapterInterface log;
    
    private byte[] documentInputData;
    private String includeDefaultDir;
    
    /**
     * Files found by execute, in document order; a file included twice appears twice.
     */
    private ArrayList<File> includeFileList = new ArrayList<File>();
    /**
     * Stays null when execute ran with parseOnly or found no marker, so getDocumentOutputData
     * would throw NullPointerException in those cases.
     */
    private ByteArrayOutputStream bout = null; 
    
    public HTTPdIncludeFilesEngine(HTTPdRequest request, QAHTTPdContext httpdContext, byte[] documentInputData, String includeDefaultDir)
    {
        this.request = request;
        this.httpdContext = httpdContext;
        this.log = httpdContext.getProperties().getLogAdapter();
        this.documentInputData = documentInputData;
        this.includeDefaultDir = includeDefaultDir;
        
        // Possible fixed include directory?
        if (httpdContext.getProperties().getFixedIncludeFileHomeDirectory() != null) 
        {
        	this.includeDefaultDir =  httpdContext.getProperties().getFixedIncludeFileHomeDirectory();
        }
    }
    
    public static boolean documentInputContainsIncludeFiles(byte[] documentInputData)
    {
        int startingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentInputData, 0, STARTING_PATTERN_BYTES);
        
        return (startingPatternIndex != -1);
    }
    
    public boolean execute(boolean parseOnly) throws IOException
    {
        int startingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentInputData, 0, STARTING_PATTERN_BYTES);
        
        // Returning false tells the caller that no marker exists, and leaves bout null.
        if (startingPatternIndex == -1) return false;
        
        try 
        {
            if (parseOnly == false)
            {
                // Sized to the input as a first guess; ByteArrayOutputStream grows if the included
                // files make the output longer.
                bout = new ByteArrayOutputStream(documentInputData.length);
            }
            
            int lastEndingPatternIndex = 0;
            int endingPatternIndex;
            
            while (startingPatternIndex != -1)
            {
                // The search starts at the start marker, so an end marker earlier in the document
                // is not matched.
                endingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentInputData, startingPatternIndex, ENDING_PATTERN_BYTES);
                if (endingPatternIndex == -1) 
                {
                    throw new RuntimeException("Missing end of include file marker '" + new String(ENDING_PATTERN_BYTES) + "'");
                }
                
                // Guards the copyOfRange below, which needs the end marker to lie at or after the
                // end of the start marker text.
                if ((endingPatternIndex - startingPatternIndex) < STARTING_PATTERN_BYTES.length)
                {
                    throw new RuntimeException("Internal error");
                }
                        
                byte[] parsedIncludeFileBytes = Arrays.copyOfRange(documentInputData, 
                                                                   startingPatternIndex + STARTING_PATTERN_BYTES.length, 
                                                                   endingPatternIndex);
                
                // Example: '<!--$include header.html $-->' yields 'header.html' once the
                // surrounding spaces are trimmed.
                String parsedIncludeFile = new String(parsedIncludeFileBytes, "UTF-8").trim();          
                
                // Make the "include file" a complete path with parent directory 
                
                String includeFilePath;
                
                // A bare name such as 'header.html' becomes includeDefaultDir + separator +
                // 'header.html'; names containing a slash or a backslash go to the branches below.
                if ((parsedIncludeFile.indexOf('/') == -1) && (parsedIncludeFile.indexOf('\\') == -1)) 
                {
                    includeFilePath = includeDefaultDir + File.separator + parsedIncludeFile;
                }
                else if (parsedIncludeFile.startsWith(".."))
                {
                    // A relative path which starts with .. is resolved against the include directory
                    
                    includeFilePath = includeDefaultDir + File.separator + parsedIncludeFile;
                }
                else 
                {
                    // Any other path is used as given
                    
                    includeFilePath =  parsedIncludeFile;
                }
                
                log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "Processing include file " + includeFilePath + " for request path " + request.getPath());
                
                File f = new File(includeFilePath);
                if (f.exists() == false) 
                {
                    throw new FileNotFoundException("Include file does not exists: " + includeFilePath);
                }
                
                // Recorded in both modes, before any bytes are copied.
                includeFileList.add(f);
                
                if (parseOnly == false)
                {      
                    // Add the bytes from the last ending pattern index up to the staring pattern index
                    
                    bout.write(Arrays.copyOfRange(documentInputData, lastEndingPatternIndex, startingPatternIndex));
                    
                    // Add the bytes from the included file i.e. read it from the file system            
                    
                    bout.write(Files.readAllBytes(Paths.get(includeFilePath)));
                }
                
                // Example: an end marker at index 40 makes the next literal copy start at 44, just
                // past '$-->'.
                lastEndingPatternIndex = endingPatternIndex + ENDING_PATTERN_BYTES.length;
                // The search resumes from the end marker just found, so markers are processed left
                // to right without overlapping.
                startingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentInputData, endingPatternIndex, STARTING_PATTERN_BYTES);
            }
            
            // Add the remaining part of the file (AFTER the ending pattern)
            
            if (parseOnly == false)
            {
                // Copies the tail after the last end marker; for a document that ends with a
                // marker, this is an empty range.
                bout.write(Arrays.copyOfRange(documentInputData, lastEndingPatternIndex, documentInputData.length));  
            }
        }   
        finally
        {
            // Closing a ByteArrayOutputStream does not discard its contents, so toByteArray still
            // works afterwards.
            if (bout != null) bout.close();
        }
        
        return true;
    }

    public ArrayList<File> getIncludeFileList()
    {
        return includeFileList;
    }
    
    public byte[] getDocumentOutputData()
    {
        return bout.toByteArray();
    }
}
