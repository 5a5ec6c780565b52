/*
 * Sends a signed HTTP request to a remote server and returns the body of a successful reply as a
 * JSON object, turning each failure into an EARException with its own error code. getHTTPResponse
 * sends the parameters in one of two forms. It either sends the JSONObject as raw JSON text, or
 * uses getParams to turn it into URL-encoded key=value pairs. It then opens the connection with
 * the shared static timeouts. Any status other than 200 is logged and thrown as a code, and the
 * finally block closes the streams and disconnects.
 */
package com.zoho.ear.keystoreagent.util;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARException.EARErrorCode;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyStoreHttpHandler {
    static final Logger LOGGER = Logger.getLogger(KeyStoreHttpHandler.class.getName());
    
    /**
     * Connect timeout in milliseconds; being public, static and non-final, a value set elsewhere
     * applies to all later requests.
     */
    public static int connectionTimeOut = 5000;
    /**
     * Read timeout in milliseconds (60 seconds) used while waiting for the reply.
     */
    public static int readTimeOut = 60000;
    

    /**
     * Returns a non-null parsed reply only for HTTP 200. In non-JSON mode the signature and agent
     * flag are put into params itself, so the caller's object is changed.
     */
    public static JSONObject getHTTPResponse(String url, JSONObject params, String method, boolean paramTypeJSON) throws EARException, Exception {
        HttpURLConnection con = null;
        DataOutputStream wr = null;
        BufferedReader in = null;
        JSONObject responseJson = null;
        // Keeps the URL as passed, so log lines never show the signature or parameters appended
        // later.
        String displayurl = url;
        String urlParameters = null;
        try {

            if(paramTypeJSON){
                urlParameters = params.toString();
                url = url + "?iscsignature=" + SecurityUtil.sign() + "&agent=true";                
            } else {
                params.put("iscsignature", SecurityUtil.sign());
                params.put("agent", "true");
                urlParameters = getParams(params);
            }

            LOGGER.log(Level.INFO, "::::Contacting Remote Server({0})::::::", displayurl);

            // GET and DELETE carry the parameters in the query string, while POST writes them as
            // the body.
            if ("GET".equals(method) || "DELETE".equals(method)) {
                url = url + "?" + urlParameters;
            }
            URL obj = new URL(url);
            con = (HttpURLConnection) obj.openConnection();

            con.setRequestMethod(method);
            con.setConnectTimeout(connectionTimeOut);
            con.setReadTimeout(readTimeOut);
            if ("POST".equals(method)) {
                // Send post request
                con.setDoOutput(true);
                wr = new DataOutputStream(con.getOutputStream());
                // writeBytes keeps only the low eight bits of each char, which matches the ASCII
                // text that URL encoding produces.
                wr.writeBytes(urlParameters);
            }
            // getResponseCode sends the request and waits up to readTimeOut for the status line.
            switch (con.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    LOGGER.log(Level.INFO, "Success:::Response from Remote Server({0}):::: <HTTP_OK>", displayurl);
                    in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();
                    // Lines are joined without separators, which does not change the JSON since
                    // line breaks are only whitespace there.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    responseJson = new JSONObject(response.toString());
                    con.disconnect();
                    break;
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                    LOGGER.log(Level.SEVERE, "Failure:::Response from Remote Server({0}):::: <HTTP_GATEWAY_TIMEOUT>", displayurl);
                    throw new EARException(EARErrorCode.AHT02);
                case HttpURLConnection.HTTP_UNAVAILABLE:
                    LOGGER.log(Level.SEVERE, "Failure:::Response from Remote Server({0}):::: <HTTP_UNAVAILABLE>", displayurl);
                    throw new EARException(EARErrorCode.AHT03);
                default:
                    // AHT02 and AHT03 mark gateway timeout and unavailable; every other status,
                    // such as 404 or 500, maps to AHT06.
                    LOGGER.log(Level.SEVERE, ":::Response from Remote Server({0})::: Connection returned {1} as response.", new Object[]{displayurl, con.getResponseCode()});
                    throw new EARException(EARErrorCode.AHT06);
            }
        } catch (MalformedURLException ex) {
            LOGGER.log(Level.SEVERE, "::::Exception while contacting Remote Server({0})::::Invalid URL:::{1}", new Object[]{displayurl, ex});
            throw new EARException(ex, EARErrorCode.AHT07);
        } catch (ConnectException ex) {
            LOGGER.log(Level.SEVERE, "::::Exception while contacting Remote Server({0})::::KMS Server is not responding:::{1}", new Object[]{displayurl, ex});
            throw new EARException(ex, EARErrorCode.AHT08);
        } catch (ProtocolException ex) {
            LOGGER.log(Level.SEVERE, "::::Exception while contacting Remote Server({0})::::Protocol Exception::::{1}", new Object[]{displayurl, ex});
            throw new EARException(ex,EARErrorCode.AHT09);
        } catch(JSONException jex){
        	LOGGER.log(Level.SEVERE, "KMS::::JSONException while Forming url params:::", jex);
            throw new EARException(jex,EARErrorCode.AHT10);
        }catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "::::IOException while contacting Remote Server({0}):::{1}", new Object[]{displayurl, ex});
            throw new EARException(ex,EARErrorCode.AHT11);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, "KMS:::Exception while closing HTTPHandler streams::::");
                }
            }
            if (wr != null) {
                try {
                    wr.flush();
                    wr.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, "KMS:::Exception while closing HTTPHandler streams::::");
                    // An exception thrown here replaces any exception already leaving the try
                    // block.
                    throw new EARException(ex, EARErrorCode.AHT12);
                } finally {
                    con.disconnect();
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
        return responseJson;
    }

    /**
     * Joins key=value pairs with "&", URL-encoding only the values in UTF-8, so
     * {"agent":"true","id":"a b"} gives agent=true&id=a+b in the object's key order.
     */
    private static String getParams(JSONObject params) throws JSONException, UnsupportedEncodingException {
        Iterator keys = params.keys();
        StringBuilder urlParams = new StringBuilder();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            urlParams.append(key).append("=").append(URLEncoder.encode(params.getString(key), "UTF-8")).append("&");
        }
        // Drops the trailing "&"; an empty object yields an empty string.
        if (urlParams.length() > 0) {
            urlParams.deleteCharAt(urlParams.length() - 1);
        }
        return urlParams.toString();
    }
}
