/*
 * Loads pc_global.properties from conf/PC under the server.home system property into a shared
 * Config. It also offers small helpers for persistence, the task engine and password encryption.
 * The file is parsed once at class load. reload parses it again and swaps the static reference, so
 * a caller holding an earlier getConfig result keeps the old Config. SERVER_HOME is read once, and
 * if server.home is unset, Paths.get gets null and class initialisation fails.
 */
package com.zoho.onprem.fw.pc.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.taskengine.TaskContext;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.pc.common.ear.PCEnDecryptUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.toolkit.commons.password.generator.GeneratePasswordRules;
import com.zoho.toolkit.commons.password.generator.PasswordGenerator;
import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;
import com.zoho.toolkit.conf.ConfigFormat;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PCUtil
{
    private static final Logger LOGGER = Logger.getLogger(PCUtil.class.getName());
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    /**
     * Assigned only in the static block and in reload.
     */
    private static Config globalConfig;

    static
    {
        Path confPath = SERVER_HOME.resolve("conf").resolve("PC")
                .resolve("pc_global.properties");
        // If parsing throws here, class initialisation fails and every later use of PCUtil throws
        // NoClassDefFoundError.
        globalConfig = ConfigFactory.parseFile(confPath, ConfigFormat.PROPERTIES);
        LOGGER.log(Level.INFO, "[PC] Successfully loaded PC Configurations files.");
    }

    public static void reload()
    {
        LOGGER.log(Level.INFO, "[PC] Reloading PC Configurations files.");
        // Must build the same path as the static block, so the two change together.
        Path confPath = SERVER_HOME.resolve("conf").resolve("PC")
                .resolve("pc_global.properties");
        globalConfig = ConfigFactory.parseFile(confPath, ConfigFormat.PROPERTIES);
    }

    public static Config getConfig()
    {
        return globalConfig;
    }

    public static Path getServerHome()
    {
        return SERVER_HOME;
    }

    public static Path getPCConfPath()
    {
        // With server.home /opt/app this gives /opt/app/conf/PC, the folder holding
        // pc_global.properties.
        return getServerHome().resolve("conf").resolve("PC");
    }

    public static Path getConfPath()
    {
        return getServerHome().resolve("conf");
    }

    public static boolean isColdStart()
    {
        return PersistenceInitializer.isColdStart();
    }

    public static boolean isBundledDB(){
        return RelationalAPI.getInstance().getDBAdapter().isBundledDB();
    }

    public static String getPGSQLPattern(String str){
        // Doubles each backslash and leaves other characters alone, so a\b becomes a\\b.
        return str.replace("\\","\\\\");
    }

    public static TaskContext createDummyTaskContext() throws Exception {
        TaskContext taskCtx = new TaskContext(-1l);
        // taskID has no setter, so it is forced through reflection
        Field taskIdField = taskCtx.getClass().getDeclaredField("taskID");
        // getDeclaredField searches only TaskContext itself, not its superclasses, and throws
        // NoSuchFieldException if no taskID field is declared there.
        ConverterUtils.setValue(taskIdField,taskCtx,-1l);
        return taskCtx;
    }

    public static String generateAndGetEncryptedPassword() {
    	// Only minimum counts are set here: 1 lowercase, 2 digits, 1 special and 3 uppercase, 7
    	// characters at least. No length is set.
    	GeneratePasswordRules generatePasswordRules = GeneratePasswordRules.builder()
    		    .minNoOfLowerCase(1) 
    		    .minNoOfDigits(2)
    		    .minNoOfSpecialCharacters(1)
    		    .minNoOfUpperCase(3)
    		.build();
    	PasswordGenerator passwordGenerator = PasswordGenerator.fromPasswordRules(generatePasswordRules);
    	// swap the generator's random source for a SecureRandom
    	CodeBlockExecutor.runAsUnchecked(() -> {
    		// The name must match PasswordGenerator's declared field exactly, or this lookup
    		// fails.
    		Field field = PasswordGenerator.class.getDeclaredField("random");
    		ConverterUtils.setValue(field,passwordGenerator, new SecureRandom());    		
    	});
        // Runs after the swap above, so the password is drawn from the SecureRandom.
        char[] passwordAsCharArray = passwordGenerator.generatePassword();
        // The chars are joined as they are, so chars a, B, 7 are encrypted as "aB7".
        return PCEnDecryptUtil.getDefaultInstance().encrypt(new String(passwordAsCharArray));
    }

}
