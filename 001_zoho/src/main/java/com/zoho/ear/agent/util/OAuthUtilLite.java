package com.zoho.ear.agent.util;

import com.zoho.conf.Configuration;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARInternalConfiguration;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthUtilLite {
	
	static final Logger LOGGER = Logger.getLogger(OAuthUtilLite.class.getName());
	
	/**
	 * Keyed by refresh token; each entry pairs the access token with the millisecond time it was
	 * fetched. A ConcurrentHashMap lets getAccessToken read without the class lock while writers
	 * hold it.
	 */
	private static Map<String, OAuthToken> tokenMap = new ConcurrentHashMap<String, OAuthToken>();
	
	/**
	 * 3,300,000 ms is 55 minutes: a token fetched at t=0 is reused for a call at t=3,300,000 and
	 * refetched for a call at t=3,300,001. JSON failures while fetching come back as EARException
	 * with AOA01.
	 */
	public static String getAccessToken(String refreshToken) throws EARException {
		if(tokenMap == null || !(tokenMap.containsKey(refreshToken)) || System.currentTimeMillis() - tokenMap.get(refreshToken).getTokenCreatedTime() > 3300000) {
			generateAccessToken(refreshToken);
		}
		return tokenMap.get(refreshToken).getAccessToken();
	}

	/**
	 * Synchronized on the class, so at most one token request runs at a time across all refresh
	 * tokens. The repeated checks let a thread that waited for the lock skip the request when
	 * another thread already stored a fresh token.
	 */
	private static synchronized void generateAccessToken(String refreshToken) throws EARException {
		try {
			if(tokenMap == null || !(tokenMap.containsKey(refreshToken))) {
				// Only the last five characters of the refresh token go into the log.
				LOGGER.log(Level.INFO, "KMS::::LITE:::Access Token is null:::Creating AccessToken for the first time:::" + refreshToken.substring((refreshToken.length() - 5)));
				tokenMap.put(refreshToken, new OAuthToken(getAccessTokenFromIAM(refreshToken), System.currentTimeMillis()));
				LOGGER.log(Level.INFO, "KMS::::LITE:::Access Token created for the first time:::");
			}
			else if(System.currentTimeMillis() - tokenMap.get(refreshToken).getTokenCreatedTime() > 3300000) {
				LOGGER.log(Level.INFO, "KMS::::Access Token Validity expired::::Regenerating access token::::" + refreshToken.substring((refreshToken.length() - 5)));
				tokenMap.put(refreshToken, new OAuthToken(getAccessTokenFromIAM(refreshToken), System.currentTimeMillis()));
				LOGGER.log(Level.INFO, "KMS:::LITE::::Access Token Regenerated:::");
			}
		} 
		catch (JSONException e) {
			LOGGER.log(Level.SEVERE,"::::LITE:::JSONException while generating access token via http call:::",e);
			throw new EARException(e,EARException.EARErrorCode.AOA01);
		}
	}
	
	/**
	 * Throws EARException with AOA01 when the response has no access_token. The refresh token is
	 * passed to HttpHandler as well as inside the params.
	 */
	private static String getAccessTokenFromIAM(String refreshToken) throws JSONException, EARException {
		JSONObject params = new JSONObject();
		params.put("refresh_token", refreshToken);
		params.put("client_id", EARInternalConfiguration.getKMSClientId());
		params.put("client_secret", EARInternalConfiguration.getKMSClientSecret());
		params.put("grant_type", "refresh_token");
		params.put("redirect_uri", "ear://");
		JSONObject response = HttpHandler.getHTTPResponse(getIAMDomain() + "/oauth/v2/internal/token", params, "POST", false, refreshToken, null);
		if (response.has("access_token")) {
			return response.getString("access_token");
		}
		LOGGER.log(Level.SEVERE, "KMS::::LITE:::Access Token Generation Failed:::Response from IAM has no accesstoken::" + response);
		throw new EARException(EARException.EARErrorCode.AOA01);
	}
	 
	private static String getIAMDomain() throws EARException {
		String iamDomain = null;
		LOGGER.log(Level.FINE, "KMS::::Fetching IAM Domain from ZAC Configuration:::");
		iamDomain = Configuration.getString("kms.iam.domain");
		if (iamDomain != null && !iamDomain.isEmpty()) {
			iamDomain = "https://" + iamDomain;
			LOGGER.log(Level.FINE, "KMS::::IAM Domain Fetched from ZAC::::::{0}",iamDomain);
			return iamDomain;
		}
		LOGGER.log(Level.INFO, "KMS::::IAM Domain Fetched from ZAC is NULL:::Check configuration.properties File:::{0}",iamDomain);
		throw new EARException(EARException.EARErrorCode.AZC02);
	}
	
	/**
	 * Same pattern as getIAMDomain for kms.encryption.domain, failing with AZC01.
	 */
	public static String getEARDomain() throws EARException {
		String earDomain = null;
		LOGGER.log(Level.FINE, "KMS::::::Fetching KMS Domain from ZAC Configuration:::");
		earDomain = Configuration.getString("kms.encryption.domain");
		if (earDomain != null && !earDomain.isEmpty()) {
			earDomain = "https://" + earDomain;
			LOGGER.log(Level.FINE, "KMS::::KMS Domain Fetched from ZAC::::::{0}",earDomain);
			return earDomain;
		}
		LOGGER.log(Level.INFO, "KMS::::KMS Domain Fetched from ZAC is NULL:::Check configuration.properties File:::{0}",earDomain);
		throw new EARException(EARException.EARErrorCode.AZC01);
	}
	
	/**
	 * Same pattern for keystore.encryption.internal.domain, failing with AKS01.
	 */
	public static String getKeyStoreDomain() throws EARException {
		String keystoreDomain = null;
		LOGGER.log(Level.FINE, "KMS::::::Fetching KMS KeyStore Domain from ZAC Configuration:::");
		keystoreDomain = Configuration.getString("keystore.encryption.internal.domain");
		if (keystoreDomain != null && !keystoreDomain.isEmpty()) {
			keystoreDomain = "https://" + keystoreDomain;
			LOGGER.log(Level.FINE, "KMS::::KMS KeyStore Domain Fetched from ZAC::::::{0}",keystoreDomain);
			return keystoreDomain;
		}
		LOGGER.log(Level.INFO, "KMS::::KMS KeyStore Domain Fetched from ZAC is NULL:::Check configuration.properties File:::{0}",keystoreDomain);
		throw new EARException(EARException.EARErrorCode.AKS01);
	}

}
