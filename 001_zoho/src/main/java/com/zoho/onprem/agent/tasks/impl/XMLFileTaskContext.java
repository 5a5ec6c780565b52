package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.onprem.agent.tasks.TaskNames;

import java.util.HashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Builder
@Getter
public class XMLFileTaskContext implements TaskContext {
    String filePath;
    /**
     * The elements with this tag whose attributes hold every entry of matchingAttributeMap get the
     * attributes of keyValueMap.
     */
    String elementTag;
    @Builder.Default
    Map<String, String> matchingAttributeMap = new HashMap<>();
    @Builder.Default
    Map<String, String> keyValueMap = new HashMap<>();

    @NonNull
    @Override
    public TaskNames getTaskName() {
        return TaskNames.XML_FILE_TASK;
    }
}
