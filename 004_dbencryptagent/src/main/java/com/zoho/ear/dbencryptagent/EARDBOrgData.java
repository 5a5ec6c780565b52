/*
 * Pairs an org id with its refresh token; KeyTokenGenerator rejects an instance whose token is
 * null.
 */
package com.zoho.ear.dbencryptagent;

public class EARDBOrgData {

	private long orgId;
	private String refreshToken;
	
	public EARDBOrgData(long orgId, String refreshToken) {
		
		this.orgId        = orgId;
		this.refreshToken = refreshToken;
	}

	public long getOrgId() {
		return orgId;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

}
