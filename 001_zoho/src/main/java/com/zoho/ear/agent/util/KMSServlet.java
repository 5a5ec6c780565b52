/*
 * Serves key lookups over HTTP POST, with the request URI choosing between a single-key path
 * backed by KeyManagementCache and a bulk path backed by RemoteKeyManagement. Both are given the
 * refresh token from EARInternalConfiguration and the request parameters as received. The
 * resulting JSON is printed as the response body; handled failures become status "failed" with
 * err_msg.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARInternalConfiguration;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KMSServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(KMSServlet.class.getName());

	/**
	 * GET requests do nothing, so the response body is empty.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		response.setContentType("application/json");
		response.setHeader("Content-Disposition", "attachment; filename=test.txt;");
		response.setHeader("X-Download-Options", "noopen");

		JSONObject responseJson = new JSONObject();

		String uri = request.getRequestURI();		
		LOGGER.log(Level.INFO, "Request Details -------- Service Name:, Remote_Address:"+request.getRemoteAddr()+", Remote_Host:"+request.getRemoteHost()+", Remote_Port:"+request.getRemotePort()+", Remote_User:"+request.getRemoteUser()+" --------");
		
		// Any other URI leaves responseJson as the empty object, so the client gets {}.
		switch (uri) {
		case "/kms/getDEK":
			LOGGER.log(Level.INFO, "KMS Module::::KEY MANAGEMENT SERVLET CALLED(/kms/getDEK)::::");
			String keyToken=request.getParameter("keytoken");
			String orgId=request.getParameter("org_id");
			// operation must be an integer string; a missing or non-numeric value throws
			// NumberFormatException here, outside the try, so no failure JSON is built.
			int operation = Integer.parseInt(request.getParameter("operation"));
			String sourceId=request.getParameter("sourceId");			
			try {			
				// The returned object replaces responseJson and then gets status "success".
				responseJson = KeyManagementCache.getKMSModuleDEK(keyToken, orgId, operation, EARInternalConfiguration.getEARRefreshToken(), sourceId);
				responseJson.put("status", "success");
			}
			catch (JSONException | EARException | InterruptedException ex1) {
				LOGGER.log(Level.SEVERE, ":::KMS Module:::Exception while fetching key from local KMS Module::::", ex1);
				try {
					responseJson.put("status", "failed");
					responseJson.put("err_msg", ex1.getMessage());
				}
				catch (JSONException ex2) {
					LOGGER.log(Level.SEVERE, ":::::::::::JSONException While constructing failure JSON for getDEK from Docs Server:::::::::::::::", ex2);
				}
			}
			break;
		case "/kms/bulk/getDEK":
			LOGGER.log(Level.INFO, "KMS Module::::KEY MANAGEMENT SERVLET CALLED(/kms/bulk/getDEK)::::");
				
				// keytokenlist must be a JSON array string such as ["a","b"]; it is parsed outside
				// the try, so malformed input throws out of doPost.
				JSONArray keyTokenJson = new JSONArray(request.getParameter("keytokenlist"));
				String _orgId=request.getParameter("org_id");
				String _sourceId=request.getParameter("sourceId");			
				try {
					// Each element becomes its string form, and JSON nulls become Java null, not
					// the text "null".
					List<String> keytokenList = keyTokenJson.toList().stream()
                .map(item -> Objects.toString(item, null)) // Handle null values
                .collect(Collectors.toList());
					// No status field is added on success; the result is sent as returned.
					responseJson = RemoteKeyManagement.getBulkDEKs(_orgId, keytokenList, EARInternalConfiguration.getEARRefreshToken(), _sourceId);
				}
				catch (Exception ex1) {
					LOGGER.log(Level.SEVERE, ":::KMS Module:::Excdepion while fetching bulk keys from local KMS Module::::", ex1);
					responseJson.put("status", "failed");
					responseJson.put("err_msg", ex1.getMessage());
				}
				break;
		}

		// print writes the JSON object's string form as the body.
		response.getWriter().print(responseJson);
	}
}
