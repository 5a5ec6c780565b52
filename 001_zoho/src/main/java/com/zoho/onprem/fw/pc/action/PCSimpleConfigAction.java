/*
 * Gives SimpleConfigAction subclasses the same "deploy" action as PCConfigAction, but with no
 * validate check. The converted entity goes straight to its DeployStrategy and is added through
 * entityManager only when the strategy reports DEPLOY_AND_REGISTER. Every other action name is
 * passed to handlePCAction.
 */
package com.zoho.onprem.fw.pc.action;

import com.zoho.onprem.fw.action.HttpResponse;
import com.zoho.onprem.fw.action.RequestContext;
import com.zoho.onprem.fw.action.config.SimpleConfigAction;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.errorcode.impl.CommonErrorCodes;
import com.zoho.onprem.fw.pc.deployment.DeployStrategy;
import com.zoho.onprem.fw.pc.deployment.RegisterContext;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

public abstract class PCSimpleConfigAction<ID, E extends Entity<ID>, RC extends RequestContext> extends SimpleConfigAction<ID, E, RC> {
    protected final HttpResponse handleAction(HttpServletRequest request, String action) throws Exception {
        switch (action) {
            case "deploy": {
                E entity = convertAndGet(request);
                // No validation happens before deploy here, unlike the config-action variant, so
                // any entity that converts is deployed.
                DeployStrategy deployStrategy = getDeployStrategy(entity);
                deployStrategy.deploy();
                // Reached only if deploy did not throw, so a failed deploy never stores the
                // entity.
                if (Objects.equals(deployStrategy.getNodeRegisterInfo().getDeployType(),
                        DeployStrategy.DeployType.DEPLOY_AND_REGISTER)) {
                    entityManager().add(entity);
                }
                return HttpResponse.ok();
            }
            default:
                return handlePCAction(request, action);
        }
    }

    /**
     * Override to accept more actions; otherwise it throws REQUEST_INVALID_ACTION for any name
     * other than deploy.
     */
    protected HttpResponse handlePCAction(HttpServletRequest request, String action) throws Exception {
        throw CommonErrorCodes.REQUEST_INVALID_ACTION.getError("Unsupported PC Action");
    }

    /**
     * The default strategy does nothing on deploy or validate; subclasses override it per entity.
     */
    protected DeployStrategy getDeployStrategy(E entity){
      return new DeployStrategy() {
          @Override
          public void deploy() throws Exception {
          }

          @Override
          public void validate() throws Exception {
          }

          @Override
          public RegisterContext getNodeRegisterInfo() {
              return null;
          }
      };
    }

}
