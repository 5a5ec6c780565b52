/*
 * Defines callbacks run before a deployment task, after it, and when it fails. Two ready-made
 * implementations are provided: a dummy one that ignores failures and DefaultHandler, which passes
 * them back to the caller.
 */
package com.zoho.onprem.fw.pc.deployment.handler;

import com.zoho.onprem.agent.errorcode.AgentException;
import com.zoho.onprem.agent.errorcode.AgentRuntimeException;

public interface DeploymentHandler {

    public void beforeTask();

    public void afterTask();

    public void onFail(Exception ex) throws Exception;

    /**
     * onFail here is empty, so any failure reported to this handler is swallowed.
     */
    public static DeploymentHandler getDummyHandler() {

        return new DeploymentHandler() {
            @Override
            public void beforeTask() {}

            @Override
            public void afterTask() {}

            @Override
            public void onFail(Exception ex) throws Exception {}
        };
    }

    public static class DefaultHandler implements DeploymentHandler {
        public void beforeTask() {}

        public void afterTask() {}

        /**
         * Rethrows the failure, so the deployment caller still receives it.
         */
        public void onFail(Exception ex) throws Exception {
            if ((ex instanceof AgentException) || (ex instanceof AgentRuntimeException)) {

                throw ex;
            }
            throw ex;
        }
    }
}
