/*
 * Fetches the body at a URL, decodes it as UTF-8 and parses it as one JSON object; readJsonFromUrl
 * opens the stream, readAll drains it, and the finally block closes the stream whether parsing
 * succeeds or throws.
 */
package com.obbevel.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigJsonReader {

    /**
     * Reads one char at a time until -1; an empty body gives an empty text, which the JSONObject
     * constructor rejects with JSONException.
     */
    static private String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    static public JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
        InputStream is = new URL(url).openStream();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            String jsonText = readAll(rd);
            return new JSONObject(jsonText);
        } finally {
            is.close();
        }
    }
}
