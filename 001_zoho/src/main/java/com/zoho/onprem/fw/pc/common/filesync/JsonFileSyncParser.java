/*
 * Reads a JSON sync configuration into FileSyncInfo entries. Folder entries come first, marked as
 * folders and given the critical-file list as exclusions. File entries follow, marked as files,
 * with any critical file dropped.
 */
package com.zoho.onprem.fw.pc.common.filesync;

import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.filesync.interfaces.Parser;
import com.zoho.onprem.fw.pc.common.filesync.jacksonparser.JSONFileSyncInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class JsonFileSyncParser implements Parser {

    /**
     * 
     *  Parses a JSON file to return a List of FileSyncInfo object
     * 
     * @param file File to be parsed
     * @return List of FileSyncInfo Object
     * @throws Exception if the file cannot be read or parsed
     */
    @Override
    public List<FileSyncInfo> parseFile(File file) throws Exception {
        
        List<FileSyncInfo> syncInfoList = new ArrayList<>();
        
        // The whole file is read into memory and decoded with the platform default charset.
        String content = new String(Files.readAllBytes(file.toPath()));

        JSONObject rootJSONData = new JSONObject(content);
        // The "criticalFiles", "folders" and "files" arrays are all required; getJSONArray throws
        // if any one is missing, which fails the whole parse.
        List<String> criticalFilesRelativePath = loadCriticalFiles(rootJSONData);

        JSONArray folderEntries = rootJSONData.getJSONArray("folders");
        for(int i=0; i<folderEntries.length(); i++) {
            JSONObject folderEntryData = folderEntries.getJSONObject(i);
            JSONFileSyncInfo folderInfo = JSONFileSyncInfo.fromJsonObject(folderEntryData);
            folderInfo.setIsFolder(true);
            // Within folders, critical files are excluded rather than dropping the folder, so the
            // folder still syncs its other contents.
            folderInfo.addToExcludeList(criticalFilesRelativePath);
            syncInfoList.add(folderInfo);
        }

        JSONArray fileEntries = rootJSONData.getJSONArray("files");
        for(int i=0; i<fileEntries.length(); i++) {
            JSONObject fileEntryData = fileEntries.getJSONObject(i);
            fileEntryData.optString("name", "");
            // Empty objects and entries whose name exactly equals a criticalFiles string are
            // skipped, and an entry without a name is kept. For example, with criticalFiles
            // ["conf/key.dat"], {"name":"conf/key.dat"} is skipped but "conf\key.dat" is not.
            if (fileEntryData.isEmpty() || criticalFilesRelativePath.contains(fileEntryData.optString("name", null))) {
                continue;
            }
            JSONFileSyncInfo fileInfo = JSONFileSyncInfo.fromJsonObject(fileEntryData);
            fileInfo.setIsFolder(false);
            syncInfoList.add(fileInfo);
        }

        return syncInfoList;
    }

    /**
     * Collects the criticalFiles strings in order; getString throws if an element is not a string.
     */
    private List<String> loadCriticalFiles(JSONObject rootObj) {
        List<String> criticalFilesRelativePath = new ArrayList<>();
        JSONArray criticalFilesArr = rootObj.getJSONArray("criticalFiles");
        for(int i=0; i<criticalFilesArr.length(); i++) {
            criticalFilesRelativePath.add(criticalFilesArr.getString(i));
        }
        return criticalFilesRelativePath;
    }
    
}
