/*
 * Command-line entry point that builds a 10-character password generator, swaps its private field
 * named "random" for a new SecureRandom via reflection, and prints one generated password.
 */
package com.zoho.onprem.agent.ear;

import com.zoho.onprem.fw.customlogger.ConsoleOut;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.toolkit.commons.password.generator.GeneratePasswordRules;

import java.lang.reflect.Field;
import java.security.SecureRandom;

public class PasswordGenerator {
    
    public static void main(String[] args) {
        GeneratePasswordRules passwordRules = GeneratePasswordRules.builder()
            .length(10)
            .build();

        com.zoho.toolkit.commons.password.generator.PasswordGenerator passwordGenerator = com.zoho.toolkit.commons.password.generator.PasswordGenerator.fromPasswordRules(passwordRules);

        // getDeclaredField throws the checked NoSuchFieldException, which this wrapper lets the
        // lambda throw without a throws clause on main.
        CodeBlockExecutor.runAsUnchecked(() -> {
            Field field = com.zoho.toolkit.commons.password.generator.PasswordGenerator.class.getDeclaredField("random");
            // Replacement happens before generatePassword, so the printed password comes from the
            // SecureRandom.
            ConverterUtils.setValue(field, passwordGenerator, new SecureRandom());
        });

        ConsoleOut.printf("Generated Password: %s", new String(passwordGenerator.generatePassword()));
        
    }
}
