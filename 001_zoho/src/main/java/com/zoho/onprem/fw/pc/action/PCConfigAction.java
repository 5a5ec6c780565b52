/*
 * Config action base that adds a "deploy" action. It converts the request to an entity and checks
 * it with validate for CREATE. It then runs the DeployStrategy from getDeployStrategy and stores
 * the entity only when the strategy's register info reports DEPLOY_AND_REGISTER. Any other action
 * name goes to handlePCAction, which rejects it unless a subclass overrides it.
 */
package com.zoho.onprem.fw.pc.action;

import com.zoho.onprem.fw.action.HttpResponse;
import com.zoho.onprem.fw.action.RequestContext;
import com.zoho.onprem.fw.action.config.ConfigAction;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.errorcode.impl.CommonErrorCodes;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.deployment.DeployStrategy;
import com.zoho.onprem.fw.pc.deployment.RegisterContext;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

public abstract class PCConfigAction<ID, E extends Entity<ID>, RC extends RequestContext> extends ConfigAction<ID, E, RC> {

    protected final HttpResponse handleAction(HttpServletRequest request, String action) throws Exception {
        switch (action) {
            case "deploy": {
                E entity = convertAndGet(request);
                // A failed validation is reported as a license violation, and nothing is deployed.
                if (!validate(entity, ActionType.CREATE)) {
                    throw PCCommonErrorCodes.LICENSE_VIOLATED.getRuntimeError("License Violated");
                }
                DeployStrategy deployStrategy = getDeployStrategy(entity);
                deployStrategy.deploy();
                // deploy runs before this check, so the entity is added only after deploy returns
                // without throwing; other deploy types leave it unsaved.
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
     * Hook for subclasses that accept more action names; by default every name other than deploy
     * gets REQUEST_INVALID_ACTION.
     */
    protected HttpResponse handlePCAction(HttpServletRequest request, String action) throws Exception {
        throw CommonErrorCodes.REQUEST_INVALID_ACTION.getError("Unsupported PC Action");
    }

    /**
     * The default strategy's deploy and validate do nothing; subclasses override this method to
     * supply the real deployment for their entity.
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
