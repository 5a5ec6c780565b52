/*
 * Contract for node lifecycle operations, where addNode sends a request body and task list to a
 * named service over the given channel and returns a string map.
 */
package com.zoho.onprem.agent.deployment;

import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.util.ArrayList;
import java.util.Map;

public interface NodeDeploymentManager {

    Map<String,String> addNode(String userServiceName
            , Map<String,Object> body
            , ArrayList<TaskContext> taskInfoList
            , GrpcChannel channel)
            throws Exception;

    void upgradeNode();

    void deleteNode();
}
