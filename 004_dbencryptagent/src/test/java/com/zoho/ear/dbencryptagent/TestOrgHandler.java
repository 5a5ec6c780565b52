package com.zoho.ear.dbencryptagent;

import com.zoho.ear.agent.util.EARHandler;
import com.zoho.ear.common.util.AgentConstants;

/** The host's org-id handler in tests: answers ORGIDFORDBENCRYPTION with whatever org holds (a Long or EARDBOrgData). */
public class TestOrgHandler implements EARHandler {

  static volatile Object org;

  @Override
  public Object getValue(AgentConstants.EARHandleraction action, Object value) {
    return action == AgentConstants.EARHandleraction.ORGIDFORDBENCRYPTION ? org : null;
  }
}
