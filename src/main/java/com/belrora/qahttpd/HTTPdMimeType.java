/*
 * Maps file names and resource paths to MIME types by their last extension, using a static table
 * keyed by lowercase extension with its leading dot. Both getMimeType overloads lowercase the
 * name, take the text from the last '.' onward and look it up, falling back to
 * application/octet-stream when there is no dot or no entry. getFileExtensionOfMimeType runs the
 * table the other way. The map is public and mutable, so entries other code adds or removes change
 * all three lookups.
 */
package com.belrora.qahttpd;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class HTTPdMimeType {

    /**
     * Keys must be lowercase and include the dot, since lookups build ".ext" from a lowercased
     * name; a key such as "PNG" would never match.
     */
    public final static HashMap<String, String> mimeTypeMap ;
    
    static {
        mimeTypeMap = new HashMap<String, String>() ;
        mimeTypeMap.put(".aac",  "audio/aac") ;
        mimeTypeMap.put(".abw",  "application/x-abiword") ;
        mimeTypeMap.put(".apk",  "application/vnd.android.package-archive") ;
        mimeTypeMap.put(".arc",  "application/octet-stream") ;
        mimeTypeMap.put(".avi",  "video/x-msvideo") ; 
        mimeTypeMap.put(".azw",  "application/vnd.amazon.ebook") ;
        mimeTypeMap.put(".bin",  "application/octet-stream") ;
        mimeTypeMap.put(".bz",   "application/x-bzip") ;
        mimeTypeMap.put(".bz2",  "application/x-bzip2") ;
        mimeTypeMap.put(".csh",  "application/x-csh") ;
        mimeTypeMap.put(".css",  "text/css") ;
        mimeTypeMap.put(".csv",  "text/csv") ;
        mimeTypeMap.put(".doc",  "application/msword") ;
        mimeTypeMap.put(".eot",  "application/vnd.ms-fontobject") ;
        mimeTypeMap.put(".epub", "application/epub+zip") ;
        mimeTypeMap.put(".gif",  "image/gif") ;
        mimeTypeMap.put(".htm",  "text/html") ;
        mimeTypeMap.put(".html", "text/html") ;
        mimeTypeMap.put(".ico",  "image/x-icon") ;
        mimeTypeMap.put(".ics",  "text/calendar") ;
        mimeTypeMap.put(".java", "text/plain") ;
        mimeTypeMap.put(".jar",  "application/java-archive")  ;
        mimeTypeMap.put(".jpeg", "image/jpeg") ;
        mimeTypeMap.put(".jpg",  "image/jpeg") ;
        mimeTypeMap.put(".js",   "application/javascript") ;
        mimeTypeMap.put(".json", "application/json") ;
        mimeTypeMap.put(".log",  "text/plain") ;
        mimeTypeMap.put(".mid",  "audio/midi") ;
        mimeTypeMap.put(".midi", "audio/midi") ;
        mimeTypeMap.put(".mpeg", "video/mpeg") ;
        mimeTypeMap.put(".mpkg", "application/vnd.apple.installer+xml") ;
        mimeTypeMap.put(".odp",  "application/vnd.oasis.opendocument.presentation") ;
        mimeTypeMap.put(".ods",  "application/vnd.oasis.opendocument.spreadsheet") ;
        mimeTypeMap.put(".odt",  "application/vnd.oasis.opendocument.text") ;
        mimeTypeMap.put(".oga",  "audio/ogg") ;
        mimeTypeMap.put(".ogv",  "video/ogg") ;
        mimeTypeMap.put(".ogx",  "application/ogg") ;
        mimeTypeMap.put(".otf",  "font/otf") ;
        mimeTypeMap.put(".png",  "image/png") ;
        mimeTypeMap.put(".pdf",  "application/pdf") ;
        mimeTypeMap.put(".ppt",  "application/vnd.ms-powerpoint") ;
        mimeTypeMap.put(".rar",  "application/x-rar-compressed") ;
        mimeTypeMap.put(".rtf",  "application/rtf") ;
        mimeTypeMap.put(".sh",   "application/x-sh") ;
        mimeTypeMap.put(".svg",  "image/svg+xml") ;
        mimeTypeMap.put(".swf",  "application/x-shockwave-flash") ;
        mimeTypeMap.put(".tar",  "application/x-tar") ;
        mimeTypeMap.put(".tif",  "image/tiff") ;
        mimeTypeMap.put(".tiff", "image/tiff") ;
        mimeTypeMap.put(".ts",   "application/typescript") ;
        mimeTypeMap.put(".ttf",  "font/ttf") ;
        mimeTypeMap.put(".txt",  "text/plain") ;
        mimeTypeMap.put(".vsd",  "application/vnd.visio") ;
        mimeTypeMap.put(".wav",  "audio/x-wav") ;
        mimeTypeMap.put(".weba", "audio/webm") ;
        mimeTypeMap.put(".webm", "video/webm") ;
        mimeTypeMap.put(".webp", "image/webp") ;
        mimeTypeMap.put(".woff", "font/woff") ;
        mimeTypeMap.put(".woff2", "font/woff2") ;
        mimeTypeMap.put(".xhtml", "application/xhtml+xml") ;
        mimeTypeMap.put(".xls", "application/vnd.ms-excel") ;
        mimeTypeMap.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") ;
        mimeTypeMap.put(".xml", "application/xml") ;
        mimeTypeMap.put(".xul", "application/vnd.mozilla.xul+xml") ;
        mimeTypeMap.put(".zip", "application/zip") ;
        mimeTypeMap.put(".3gp", "video/3gpp") ;
        mimeTypeMap.put(".3g2", "video/3gpp2") ;
        mimeTypeMap.put(".7z", "application/x-7z-compressed") ;

    }

    /**
     * Only f.getName() is examined, so dots in parent directories never count. "Archive.TAR.GZ"
     * gives ".gz", which has no entry, so the result is application/octet-stream; "Makefile" has
     * no dot and gets the same default.
     */
    public static String getMimeType(File f) {
        
        String fileName  = f.getName().toLowerCase() ;
        String mimeType      = null ;
        int lastPointIndex     = fileName.lastIndexOf(".") ;
        if (lastPointIndex != -1) {
            String fileExtension  = fileName.substring(lastPointIndex) ;
            mimeType  = mimeTypeMap.get(fileExtension) ;
        }
        
        if (mimeType == null) {
            // A name ending in '.' yields the key "." and also lands here.
            mimeType = "application/octet-stream";
        }

        return mimeType;
    }

    /**
     * The whole path string is scanned, not just its last segment: "conf.d/readme" yields the key
     * ".d/readme", finds nothing and falls back to the default.
     */
    public static String getMimeType(String classpathResourcePathName) {

        String resourceName = classpathResourcePathName.toLowerCase() ;
        String mimeType     = null ;
        int lastPointIndex  = resourceName.lastIndexOf(".") ;
        
        if (lastPointIndex != -1) {
            String fileExtension  = resourceName.substring(lastPointIndex) ;
            mimeType  = mimeTypeMap.get(fileExtension) ;
        }
        
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        return mimeType;
    }

    /**
     * Linear scan comparing types case-insensitively. Several extensions share a type, such as
     * ".htm" and ".html", or ".txt", ".log" and ".java", and HashMap iteration order is
     * unspecified, so which one comes back is not fixed. An unknown or null type returns the empty
     * string.
     */
    public static String getFileExtensionOfMimeType(String mimeType) {
        
        for (Map.Entry<String, String> entry : mimeTypeMap.entrySet()) {
            String key = entry.getKey(); 
            String value = entry.getValue(); 

            if (value.equalsIgnoreCase(mimeType)) {
                return key; 
            }
        }

        return "";
    }

    
}
