/*
 * Sends a request to a remote server and turns the reply into a JSONObject or an EARException.
 * getHTTPResponse encodes params with getParams. It puts them in the query string for GET, DELETE
 * and PUT, or in the body for POST, and authenticates with either an OAuth access token or a
 * signed system header. A 200 body is parsed and returned. 400 and 500 bodies are parsed for an
 * errorCode and message, which become the thrown exception. Other statuses and I/O failures map to
 * fixed AHT codes, and nothing is sent unless OAuthUtilLite reports an EAR domain.
 */
package com.zoho.ear.agent.util;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARInternalConfiguration;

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

public class HttpHandler {

    static final Logger LOGGER = Logger.getLogger(HttpHandler.class.getName());

    /**
     * params must be non-null: it is iterated by getParams and, for agent initialisation, written
     * to.
     */
    public static JSONObject getHTTPResponse(String url, JSONObject params, String method, boolean oAuth, String refreshToken, String publicKey) throws EARException {

        DataOutputStream wr = null;
        JSONObject responseJson = null;
		  // Keeps the URL without the query string for log messages, because url may get the
		  // parameters appended below.
		  String displayurl = url;
		  StringBuilder jsonResponseBuilder = new StringBuilder();
        BufferedReader reader = null;
		  JSONObject errorResponse = null;

        if (OAuthUtilLite.getEARDomain() != null) {
            try {
               LOGGER.log(Level.INFO, "::::Contacting Remote Server({0})::::::", displayurl);

               // Agent initialisation requests also carry a signature as a parameter; it is added
               // before encoding so it travels with the other parameters.
               if(url.contains("/kms/initagent")) {
                   try {
                      params.put("iscsignature", SecurityUtil.sign());
                   }
                   catch (Exception e) {
                      LOGGER.log(Level.SEVERE, "::::Exception while generating ISC signature::::");
							 throw new EARException(EARException.EARErrorCode.AHT13);
                   }
               }
               // For example, {"a":"x y","b":"1"} becomes "a=x+y&b=1", with keys in the order
               // JSONObject yields them.
               String urlParameters =  getParams(params);

						//Params are sent in the URL itself for GET, DELETE and PUT
						if("GET".equals(method) || "DELETE".equals(method) || "PUT".equals(method)) {
							// The "?" is appended even when params is empty, leaving a URL that
							// ends in "?".
							url = url + "?" + urlParameters;							
						}

               URL obj = new URL(url);
               HttpURLConnection con = (HttpURLConnection) obj.openConnection();
               con.setRequestMethod(method);
				   con.setConnectTimeout(EARInternalConfiguration.connectionTimeOut);
					con.setReadTimeout(EARInternalConfiguration.readTimeOut);

					if (publicKey != null) {
						// Public key is sent as a header param
						con.setRequestProperty("publicKey", publicKey);
               }
               if(oAuth) {
                  // The access token is obtained from the given refresh token; without OAuth, a
                  // system signature is sent instead.
                  con.addRequestProperty("Authorization", "Zoho-oauthtoken " + OAuthUtilLite.getAccessToken(refreshToken));
               }
               else {
                  try {
                     con.addRequestProperty("Authorization", "SystemAuth " + SecurityUtil.sign());
                  }
						catch (Exception e) {
                     LOGGER.log(Level.SEVERE, "::::Exception while generating ISC signature::::");
                     throw new EARException(EARException.EARErrorCode.AHT13);
                  }
               }
					// Only POST carries a body; it holds the same encoded string the other methods
					// put in the URL.
					if ("POST".equals(method)) {
						con.setDoOutput(true);
						wr = new DataOutputStream(con.getOutputStream());
						wr.writeBytes(urlParameters);
					}

					// Reading the response code sends the request if it has not been sent yet.
					switch (con.getResponseCode()) {
						case HttpURLConnection.HTTP_OK:
							LOGGER.log(Level.INFO, "Success:::Response from Remote Server({0}):::: <HTTP_OK>", displayurl);
							BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
							String inputLine;
							StringBuffer response = new StringBuffer();

							try {
								while ((inputLine = in.readLine()) != null) {
									response.append(inputLine);
								}
							} finally {
								in.close();
								con.disconnect();
							}

							// Lines are joined without newlines; a body that is not a JSON object
							// throws JSONException, which the catch below reports as AHT10.
							responseJson = new JSONObject(response.toString());
							con.disconnect();
							return responseJson;
						case HttpURLConnection.HTTP_BAD_REQUEST:
							LOGGER.log(Level.SEVERE, "Failure:::Response from Remote Server({0}):::: <HTTP_BAD_REQUEST>", displayurl);
							try {
								// The error body is read from the error stream; any failure to
								// read or parse it is reported as AHT04, and the server's detail
								// is lost.
								reader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
								jsonResponseBuilder = new StringBuilder();

								String line;
								while ((line = reader.readLine()) != null) {
									jsonResponseBuilder.append(line);
								}
								reader.close();
								errorResponse = new JSONObject(jsonResponseBuilder.toString());
							} catch (Exception e) {
								throw new EARException(EARException.EARErrorCode.AHT04);
							}
							// A reply without errorCode or message makes getString throw
							// JSONException, which the catch below turns into AHT10.
							throw new EARException(errorResponse.getString("errorCode"), errorResponse.getString("message"));
						case HttpURLConnection.HTTP_INTERNAL_ERROR:
							LOGGER.log(Level.SEVERE, "Failure:::Response from Remote Server({0}):::: <HTTP_INTERNAL_ERROR>", displayurl);
							try {
								reader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
								jsonResponseBuilder = new StringBuilder();
								String line;
								while ((line = reader.readLine()) != null) {
									jsonResponseBuilder.append(line);
								}
								reader.close();
								errorResponse = new JSONObject(jsonResponseBuilder.toString());
							} catch (Exception e) {
								// Same handling as a 400 reply, but a failure to read or parse is
								// reported as AHT05.
								throw new EARException(EARException.EARErrorCode.AHT05);
							}
							throw new EARException(errorResponse.getString("errorCode"), errorResponse.getString("message"));
						case HttpURLConnection.HTTP_UNAVAILABLE:
							LOGGER.log(Level.SEVERE, "Failure:::Response from Remote Server({0}):::: <HTTP_UNAVAILABLE>", displayurl);
							// 503 and 504 replies map straight to AHT03 and AHT02 without reading
							// a body.
							throw new EARException(EARException.EARErrorCode.AHT03);
						case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
							LOGGER.log(Level.SEVERE, "Failure:::Response from Remote Server({0}):::: <HTTP_GATEWAY_TIMEOUT>", displayurl);
							throw new EARException(EARException.EARErrorCode.AHT02);
						default:
							// Any other status, such as 401, becomes AHT06.
							LOGGER.log(Level.SEVERE, ":::Response from Remote Server({0})::: Connection returned {1} as response.", new Object[]{displayurl, con.getResponseCode()});
							throw new EARException(EARException.EARErrorCode.AHT06);
					}
				}
				catch (MalformedURLException e) {
					LOGGER.log(Level.SEVERE, "::::Exception while contacting Remote Server({0})::::Invalid URL:::{1}", new Object[]{displayurl, e});
					throw new EARException(e, EARException.EARErrorCode.AHT07);
				}
				catch (ConnectException e) {
					LOGGER.log(Level.SEVERE, "::::Exception while contacting Remote Server({0})::::KMS Server is not responding:::{1}", new Object[] { displayurl, e });
					throw new EARException(e, EARException.EARErrorCode.AHT08);
				}
				catch (ProtocolException e) {
					LOGGER.log(Level.SEVERE, "::::Exception while contacting Remote Server({0})::::Protocol Exception::::{1}", new Object[]{displayurl, e});
					throw new EARException(e, EARException.EARErrorCode.AHT09);
				}
				catch (JSONException e) {
					LOGGER.log(Level.SEVERE, "KMS::::JSONException while Forming url params:::", e);
					throw new EARException(e, EARException.EARErrorCode.AHT10);
				}
				catch (UnsupportedEncodingException e) {
					LOGGER.log(Level.SEVERE, ":::KMS:::Exception while encoding url params::::", e);
					throw new EARException(EARException.EARErrorCode.AHT14);
				}
				catch (IOException e) {
					LOGGER.log(Level.SEVERE, "::::IOException while contacting Remote Server({0}):::{1}", new Object[]{displayurl, e});
					throw new EARException(e, EARException.EARErrorCode.AHT11);
				} finally {
					// Closing an already closed reader again is harmless, and this also covers
					// paths where the body read threw.
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							LOGGER.log(Level.SEVERE, "KMS:::Exception while closing HTTPHandler streams::::");
						}
					}
					// An exception thrown here replaces whatever this method was returning or
					// throwing, so a failure closing the output stream surfaces as AHT12.
					if (wr != null) {
						try {
							wr.flush();
							wr.close();
						} catch (IOException e) {
							LOGGER.log(Level.SEVERE, "KMS:::Exception while closing HTTPHandler streams::::");
							throw new EARException(e, EARException.EARErrorCode.AHT12);
						}
					}
				}
			}
			else {
				// Without a domain, the method fails with AZA04 before making any network call.
				throw new EARException(EARException.EARErrorCode.AZA04);
			}
		}

		/**
		 * Joins each key and its URL-encoded value as key=value pairs separated by "&"; an empty
		 * object gives an empty string.
		 */
		private static String getParams(JSONObject params) throws JSONException, UnsupportedEncodingException {

			String key;
			Iterator keys = params.keys();
			StringBuilder urlParams = new StringBuilder();

			while (keys.hasNext()) {
				key = keys.next().toString();
				urlParams.append(key).append("=").append(URLEncoder.encode(params.getString(key), "UTF-8")).append("&");
			}
			// Drops the trailing "&" left by the loop; the length check covers an empty params
			// object.
			if(urlParams.length() > 0) {
				urlParams.deleteCharAt(urlParams.length() - 1);
			}
			return urlParams.toString();
	}
}
