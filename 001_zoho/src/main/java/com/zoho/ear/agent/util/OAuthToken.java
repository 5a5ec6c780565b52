/*
 * Holds an access token and its creation time, both set once in the protected constructor and read
 * only through protected getters.
 */
package com.zoho.ear.agent.util;

/**
 * The Structure to store the AccessToken details.
 */
public class OAuthToken {

    private String accessToken = null;
    private long tokenCreatedTime;

    protected OAuthToken(String accessToken, long tokenCreatedTime) {
        this.accessToken = accessToken;
        this.tokenCreatedTime = tokenCreatedTime;
    }

    protected String getAccessToken() {
        return accessToken;
    }

    protected long getTokenCreatedTime() {
        return tokenCreatedTime;
    }
}
