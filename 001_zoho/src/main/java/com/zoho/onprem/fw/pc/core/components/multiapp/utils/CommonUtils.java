/*
 * Static helpers for server maintenance: resetting local RocksDB data folders, reading a Connector
 * attribute from an XML file, copying a backup tree into a target folder, and reading database
 * settings through the persistence layer. The file-system helpers build their paths from the
 * shared SERVER_HOME root.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.QueryConstructor;
import com.zoho.onprem.fw.pc.core.components.multiapp.errorcode.AppErrorCodes;
import com.zoho.onprem.fw.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CommonUtils {

    /**
     * Resolved once when the class loads; if the server.home property is unset, Paths.get receives
     * null and throws, so the class fails to initialize.
     */
    private static final String SERVER_HOME = Paths.get(System.getProperty("server.home")).toString();

    /**
     * Deletes and then recreates both data folders, leaving them empty. Failures are only logged,
     * and one try block covers all four steps, so a failed delete skips every later step.
     */
    public static void deleteRocksDBDirectories(Logger logger) {
        try {
            logger.log(Level.INFO, "[PC][LEADERELECTION] Deleting rocksdb cache");
            FileUtils.deleteDirectory(Paths.get(SERVER_HOME, "rocksdb", "data"));
            FileUtils.deleteDirectory(Paths.get(SERVER_HOME,"ColDB","rocksdb", "data"));
            Files.createDirectories(Paths.get(SERVER_HOME, "rocksdb", "data"));
            Files.createDirectories(Paths.get(SERVER_HOME,"ColDB","rocksdb", "data"));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "[PC][LEADERELECTION] Failed to delete rocksdb directory. Error: {0}", ex.getMessage());
        }
    }

    /**
     * Connector elements are matched at any depth under the root. The attribute is read from the
     * first one whose scheme equals the argument; for example, with an http Connector followed by
     * an https one, asking for https reads the second. getAttribute returns an empty string for a
     * missing attribute, so an empty result can mean either no matching Connector or no such
     * attribute.
     */
    public static String getPropertyFromServerXMLFile(String key, String scheme, String fileName) throws IOException, SAXException {
        File f = new File(fileName);
        DocumentBuilder dBuilder = SecurityUtil.getDocumentBuilder();
        Document doc = dBuilder.parse(f);
        Element doc_Ele = doc.getDocumentElement();
        NodeList l_nodes = doc_Ele.getElementsByTagName("Connector");
        for (int i = 0; i < l_nodes.getLength(); i++) {
            Element el = (Element) l_nodes.item(i);
            String sch = el.getAttribute("scheme");
            if(sch.equals(scheme))
            {
                return el.getAttribute(key);
            }
        }

        return "";
    }

    /**
     * Directories are created in preVisitDirectory, before their files are visited, so each copy
     * has a parent to land in. relativize maps paths: with backup /b, the file /b/x/y.txt goes to
     * targetDir/x/y.txt. Existing files are overwritten, while extra files already in the target
     * are left in place. An IOException is rethrown as an application runtime error, and files
     * copied before the failure stay.
     */
    public static void restoreFromBackup(Path backupDir , Path targetDir) {
        try {
            Files.walkFileTree(backupDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    Path targetPath = targetDir.resolve(backupDir.relativize(dir));
                    if (!Files.exists(targetPath)) {
                        Files.createDirectory(targetPath);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.copy(file, targetDir.resolve(backupDir.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw AppErrorCodes.UNABLE_TO_RESTORE_FILES_FROM_BACKUP.getRuntimeError(e, "Unable to restore files from backup");
        }
    }

    /**
     * Selects the DBCredentialsAudit row whose USERNAME equals postgres and returns its first
     * PASSWORD value as a string.
     */
    public static String getSuperUserPass() throws DataAccessException {
        return DataAccess.get(QueryConstructor.get("DBCredentialsAudit", new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL), new String[]{"USERNAME", "PASSWORD"})).getFirstValue("DBCredentialsAudit", "PASSWORD").toString();
    }

    /**
     * parseBoolean returns true only for "true" in any letter case; any other value, including
     * null, gives false. Parser errors are rethrown unchecked.
     */
    public static boolean isBundledDB(){
        try {
            ConfigurationParser cp = new ConfigurationParser(Paths.get(SERVER_HOME,"conf", "Persistence", "persistence-configurations.xml").toString());
            return Boolean.parseBoolean(cp.getConfigurationValue("StartDBServer"));
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }
}
