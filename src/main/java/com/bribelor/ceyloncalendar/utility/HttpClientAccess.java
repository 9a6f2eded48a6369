/*
 * Sends a string as the request body to a URL and returns the reply body as text. One method opens
 * the connection, writes the body, then reads the reply line by line, and it logs failures through
 * Util.logException rather than throwing them.
 */
package com.bribelor.ceyloncalendar.utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Posts data to a url and returns the response body
 */
public class HttpClientAccess {


    /**
     * Returns an empty string on failure, because result is replaced only after the whole reply
     * has been read. Each reply line, the last included, gets a trailing newline.
     */
    public String getJson(String accessUrl, String data) throws UnsupportedEncodingException {
        String result = "";
        BufferedReader rd = null;
        try {
            // Send data
            URL url = new URL(accessUrl);
            URLConnection conn = url.openConnection();
            // Enabling output makes an HTTP connection send the body as a POST.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();
            // Get the response
            rd = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = rd.readLine()) != null) {
                sb.append(line + "\n");
            }
            result = sb.toString();
        } catch (Exception e) {
            Util.logException("HttpClient",e.toString());
        } finally {
            try {rd.close();} catch (Exception e) {Util.logException("HttpClientFinal",e.toString());}
        }
        return result;
    }




}
