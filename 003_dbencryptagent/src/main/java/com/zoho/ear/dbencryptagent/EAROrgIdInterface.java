package com.zoho.ear.dbencryptagent;

public interface EAROrgIdInterface 
{
	/**
	 * Interface to be implemented by Dev Team to fetch OrgId
	 * @return OrgId from Context
	 */
	public long getOrgId();
}
