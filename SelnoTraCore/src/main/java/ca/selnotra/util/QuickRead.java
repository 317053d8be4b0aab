package ca.selnotra.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Static helpers to read and write whole files and web resources.
 */
public class QuickRead {
    /**
     * This class's version
     */
    public static String Version = "SelnoTraCore QuickRead 1.0.0 2026-12-17";
    public static boolean debug = false;

    /**
     * @return the whole file as text, line breaks kept, or null on failure
     */
    public static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            if (debug) { System.out.println("QuickRead readFile " + path + " " + e); }
            return null;
        }
    }

    /**
     * Creates or overwrites the file with the text.
     * @return true when written
     */
    public static boolean writeFile(String path, String text) {
        try {
            Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            if (debug) { System.out.println("QuickRead writeFile " + path + " " + e); }
            return false;
        }
    }

    /**
     * HTTP(S) GET of the url with the request headers given as {{name,value},...}.
     * @return the body without its trailing line break, or null on failure
     */
    public static String readWeb(String url, String[][] headers) {
        byte[] B = getWeb(url, headers);
        if (B == null) { return null; }
        String res = new String(B, StandardCharsets.UTF_8);
        while (res.endsWith("\n") || res.endsWith("\r")) { res = res.substring(0, res.length() - 1); }
        return res;
    }

    /**
     * HTTP(S) GET of the url with the request headers given as {{name,value},...}.
     * @return the body bytes, or null on failure
     */
    public static int[] binRead(String url, String[][] headers) {
        byte[] B = getWeb(url, headers);
        if (B == null) { return null; }
        int[] res = new int[B.length];
        for (int i = 0; i < B.length; i++) { res[i] = B[i] & 0xFF; }
        return res;
    }

    static byte[] getWeb(String url, String[][] headers) {
        HttpURLConnection C = null;
        try {
            C = (HttpURLConnection) new URL(url).openConnection();
            C.setConnectTimeout(10000);
            C.setReadTimeout(30000);
            if (headers != null) {
                for (int i = 0; i < headers.length; i++) { C.setRequestProperty(headers[i][0], headers[i][1]); }
            }
            if (C.getResponseCode() >= 400) { return null; }
            try (InputStream in = C.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toByteArray();
            }
        } catch (Exception e) {
            if (debug) { System.out.println("QuickRead " + url + " " + e); }
            return null;
        } finally {
            if (C != null) { C.disconnect(); }
        }
    }
}
