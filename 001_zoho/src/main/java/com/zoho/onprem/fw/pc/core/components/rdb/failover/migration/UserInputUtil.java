package com.zoho.onprem.fw.pc.core.components.rdb.failover.migration;

import com.zoho.onprem.fw.customlogger.PCLogger;

import java.io.Console;
import java.util.Comparator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every prompt reads through one shared Scanner on System.in. Separate scanners could each buffer
 * input and lose lines typed for the next prompt.
 */
public class UserInputUtil {

    private static final Scanner SCANNER = new Scanner(System.in);

    /**
     * Prompts user for input with optional options map and exit functionality.
     *
     * @param message                Prompt to display
     * @param options                Map of numeric keys to option values
     * @param enableExit             Whether to allow 'X' or 'x' to exit
     * @param inputValidationFunction Validation function for free-form input
     * @param validationErrorMsg     Error message for invalid input
     * @return Selected option key or free-form input
     */
    public static String promptUser(
            String message,
            Map<String, String> options,
            boolean enableExit,
            Predicate<String> inputValidationFunction,
            String validationErrorMsg,
            Logger logger) {
        return promptUser(message, options, enableExit, inputValidationFunction,
                validationErrorMsg, logger, null, false);
    }

    /**
     * Extended promptUser with sensitive data support.
     * When pcLogger is given, free-form sensitive input is marked sensitive in it.
     * Uses Console.readPassword() for hidden input when sensitive=true and a console is available.
     *
     * @param sensitive If true, uses hidden password input and marks the entered value as sensitive
     */
    public static String promptUser(
            String message,
            Map<String, String> options,
            boolean enableExit,
            Predicate<String> inputValidationFunction,
            String validationErrorMsg,
            Logger logger,
            PCLogger pcLogger,
            boolean sensitive) {
        // Repeats until the input passes validation. End of input is rethrown as
        // NoSuchElementException; any other exception is logged as a warning and the prompt is
        // shown again.
        while (true) {
            try {
                logger.log(Level.INFO, "\n{0}", message);

                // When options are given, the result is a listed key, or X in either case if exit
                // is enabled. The validation function is ignored on this path.
                if (options != null && !options.isEmpty()) {
                    displayOptions(options, enableExit, logger);
                    String input = getInput("Enter your choice: ", logger, sensitive);
                    if (isValidOption(input, options, enableExit, logger)) {
                        // An option choice is never marked sensitive, even when sensitive is true.
                        return input;
                    }
                } else {
                    if (enableExit) logger.log(Level.INFO, "(Type X to exit)");
                    String input = getInput("Enter value: ", logger, sensitive);
                    if (isValidInput(input, enableExit, inputValidationFunction, validationErrorMsg, logger)) {
                        // Marking happens only after validation and only when pcLogger is given.
                        // An accepted X exit answer is marked as well.
                        if (sensitive && pcLogger != null) {
                            pcLogger.markSensitive(input);
                        }
                        return input;
                    }
                }
            } catch (NoSuchElementException e) {
                throw e;
            } catch (Exception e) {
                logger.log(Level.WARNING, "Unexpected error: {0}", e.getMessage());
            }
        }
    }

    private static void displayOptions(Map<String, String> options, boolean enableExit, Logger logger) {
        // Keys are sorted as integers, so "2" comes before "10". A non-numeric key makes parseLong
        // throw NumberFormatException. Keys such as "1" and "01" compare equal, so only one of
        // them is shown.
        Map<String, String> sortedOptions = new TreeMap<>(Comparator.comparingLong(Long::parseLong));
        sortedOptions.putAll(options);

        logger.log(Level.INFO, "----------------------------------");
        sortedOptions.forEach((k, v) -> logger.log(Level.INFO, "{0} -> {1}", new Object[]{k, v}));
        if (enableExit) {
            logger.log(Level.INFO, "X -> Exit");
        }
    }

    private static String getInput(String prompt, Logger logger, boolean sensitive) {
        logger.log(Level.INFO, prompt);
        if (sensitive) {
            // System.console() is null when there is no console device, e.g. with redirected
            // input. Sensitive input then falls back to visible Scanner reading.
            Console console = System.console();
            if (console != null) {
                char[] chars = console.readPassword();
                // readPassword returns null at end of stream, which ends the prompt like the
                // Scanner's end of input.
                if (chars == null) {
                    throw new NoSuchElementException("No line found");
                }
                return new String(chars).trim();
            }
        }
        return SCANNER.nextLine().trim();
    }

    private static boolean isValidOption(String input, Map<String, String> options, boolean enableExit, Logger logger) {
        if (input.isEmpty()) {
            logger.log(Level.INFO, "Input cannot be empty. Try again.");
            return false;
        }
        // X is accepted in either case and returned as typed, so callers must compare it
        // case-insensitively.
        if (enableExit && input.equalsIgnoreCase("X")) {
            return true;
        }
        if (options.containsKey(input)) {
            return true;
        }
        logger.log(Level.INFO, "Invalid option \"{0}\". Try again.", input);
        return false;
    }

    private static boolean isValidInput(String input, boolean enableExit, Predicate<String> validationFunction,
                                       String errorMsg, Logger logger) {
        if (input.isEmpty()) {
            logger.log(Level.INFO, "Input cannot be empty. Try again.");
            return false;
        }

        if (enableExit && input.equalsIgnoreCase("X")) {
            return true;
        }

        // Without a validation function, any non-empty input is accepted.
        if (validationFunction != null && !validationFunction.test(input)) {
            logger.log(Level.INFO, errorMsg);
            return false;
        }

        return true;
    }
}
