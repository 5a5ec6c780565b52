/*
 * Contract for node deployment: validate checks preconditions, deploy performs the work, and the
 * register context's DeployType chooses the deployment path.
 */
package com.zoho.onprem.fw.pc.deployment;

public interface DeployStrategy {

    void deploy() throws Exception;

    void validate() throws Exception;

    RegisterContext getNodeRegisterInfo();

    enum DeployType{
        DEPLOY(1),
        DEPLOY_AND_REGISTER(2),
        DEPLOY_AND_AUTOREGISTER(3);

        /**
         * The numeric code sent to the agent as DEPLOY_TYPE.
         */
        private final Integer type;

        DeployType(int type) {
            this.type = type;
        }

        public Integer getType() {
            return type;
        }
    }
}
