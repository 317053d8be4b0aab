package ca.selnotra.http;

import java.net.FileNameMap;
import java.net.URLConnection;

/**
 * MIME type of a file extension (lower case, no dot): the JDK's table, plus the web types it lacks.
 */
public class MimeMap
{
public static String Version="SelnoTra MimeMap 0.1.0 2024-05-01";
public static boolean debug=false;

static FileNameMap FNM=URLConnection.getFileNameMap();
static String[][] Extra={{"ico","image/x-icon"},{"woff","font/woff"},{"woff2","font/woff2"},
 {"ttf","font/ttf"},{"otf","font/otf"},{"wasm","application/wasm"},{"mjs","text/javascript"},
 {"map","application/json"},{"webmanifest","application/manifest+json"}};

/** Null when unknown. */
public static String getMime(String ext)
{
 if(ext==null) return null;
 for(int i=0;i<Extra.length;i++) if(Extra[i][0].equals(ext)) return Extra[i][1];
 return FNM.getContentTypeFor("f."+ext);
}
}
