package com.zoho.onprem.agent.deployment;

/**
 * Each value equals its own constant name. TASKS_KEY_NAME is the reqBody key under which
 * AgentDeployManager packs the task list.
 */
public interface AgentConstants {

    String DEFAULT_DEPLOY_PROCESSOR = "DEFAULT_DEPLOY_PROCESSOR";
    String APP_NODE_DEPLOY_PROCESSOR = "APP_NODE_DEPLOY_PROCESSOR";
    String DATABASE_DEPLOY_PROCESSOR = "DATABASE_DEPLOY_PROCESSOR";
    String DFS_DEPLOY_PROCESSOR = "DFS_DEPLOY_PROCESSOR";

    // PreProcessors
    String REMOTE_FILE_PROCESSOR = "REMOTE_FILE_PROCESSOR";
    String SYSTEM_INFO_PROCESSOR = "SYSTEM_INFO_PROCESSOR";
    String PORT_VALIDATOR = "PORT_VALIDATOR";
    String PING_PROCESSOR = "PING_PROCESSOR";

    // Task Keys
    String TASKS_KEY_NAME = "tasks"; //key name for list of tasks to be executed on the agent

}
