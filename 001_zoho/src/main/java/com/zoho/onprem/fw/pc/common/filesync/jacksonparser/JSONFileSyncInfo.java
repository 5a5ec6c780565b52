/*
 * Holds one file sync entry read from JSON: its canonical relative path, include and exclude
 * lists, merge rules, a shared flag, and a mirror flag that selects the transfer option.
 * fromJsonObject fills these fields. isFolder is not read from the JSON and stays null until
 * setIsFolder is called, while addToExcludeList can widen the exclude list afterwards.
 * FileMergeUtil reads the merge rules to choose between replacing and merging a synced file.
 */
package com.zoho.onprem.fw.pc.common.filesync.jacksonparser;

import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.filesync.FileSyncPathUtil;
import com.zoho.toolkit.grpc.filesync.constants.TransferOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONFileSyncInfo implements FileSyncInfo {

    private String relativeFileName;
    /**
     * Starting as empty collections keeps the getters from returning an empty Optional even when
     * the JSON lacks these keys.
     */
    private List<String> include = new ArrayList<>();
    private List<String> exclude = new ArrayList<>();
    private Map<String, List<String>> mergeRules = new HashMap<>();
    private Boolean isShared = Boolean.FALSE;
    private Boolean isMirror = Boolean.FALSE;
    /**
     * Null until setIsFolder runs, so isFolder() may return null.
     */
    public Boolean isFolder;

    public static JSONFileSyncInfo fromJsonObject(JSONObject jsonObject) {
        JSONFileSyncInfo jsonFileSyncInfo = new JSONFileSyncInfo();
        // A missing "name" passes null to toCanonicalRelativePath.
        jsonFileSyncInfo.relativeFileName = FileSyncPathUtil.toCanonicalRelativePath(jsonObject.optString("name", null));
        jsonFileSyncInfo.isShared = jsonObject.optBoolean("shared", false);
        jsonFileSyncInfo.isMirror = jsonObject.optBoolean("mirror", false);

        // An absent or non-array "include" keeps the default empty list; "exclude" below behaves
        // the same way.
        JSONArray includeArr = jsonObject.optJSONArray("include");
        if (includeArr != null) {
            jsonFileSyncInfo.include = new ArrayList<>();
            for (int i = 0; i < includeArr.length(); i++) {
                jsonFileSyncInfo.include.add(includeArr.getString(i));
            }
        }
        JSONArray excludeArr = jsonObject.optJSONArray("exclude");
        if (excludeArr != null) {
            jsonFileSyncInfo.exclude = new ArrayList<>();
            for (int i = 0; i < excludeArr.length(); i++) {
                jsonFileSyncInfo.exclude.add(excludeArr.getString(i));
            }
        }
        JSONObject mergeObj = jsonObject.optJSONObject("mergeRules");
        if (mergeObj != null) {
            jsonFileSyncInfo.mergeRules = new HashMap<>();
            for (String key : mergeObj.keySet()) {
                // Every merge rule value must be an array, or getJSONArray throws JSONException;
                // e.g. {"include":["a"],"exclude":["all"]} yields two string lists.
                JSONArray arr = mergeObj.getJSONArray(key);
                List<String> list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    list.add(arr.getString(i));
                }
                jsonFileSyncInfo.mergeRules.put(key, list);
            }
        }
        return jsonFileSyncInfo;
    }


    @Override
    public String getRelativeFile() {
        return relativeFileName;
    }

    public Optional<List<String>> getIncludeList() {
        return Optional.of(include);
    }

    @Override
    public Optional<List<String>> getExcludeList() {
        return Optional.ofNullable(exclude);
    }

    @Override
    public Optional<Map<String, List<String>>> getMergeRules() {
        return Optional.of(mergeRules);
    }

    @Override
    public Boolean isFolder() {
        return isFolder;
    }

    @Override
    public Boolean isShared() {
        return isShared;
    }

    @Override
    public TransferOption getTransferOption() {
        // Safe to unbox because both the field default and optBoolean give a value; an absent
        // "mirror" means COPY.
        if (isMirror) {
            return TransferOption.MIRROR;
        }
        else {
            return TransferOption.COPY;
        }
    }

    /**
     * Appends without removing duplicates.
     */
    public void addToExcludeList(List<String> relativePaths) {
        exclude.addAll(relativePaths);
    }

    @Override
    public String toString() {
        return "JSONFileSyncInfo{" + "relativeFileName='" + relativeFileName + '\'' + ", include=" + include + ", exclude=" + exclude + ", mergeRules=" + mergeRules + ", isFolder=" + isFolder + '}';
    }
    public void setIsFolder(Boolean isFolder){
        this.isFolder  = isFolder;
    }
}
