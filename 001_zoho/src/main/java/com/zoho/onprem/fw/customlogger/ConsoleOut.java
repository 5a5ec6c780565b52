package com.zoho.onprem.fw.customlogger;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Standard-out writer used for product-controlled console output paired with
 * {@link PCLogger#fileOnly(String)}.
 *
 * <p>Usage from integrators (same write shape for info/debug lines, banners, prompts):
 * <pre>
 *   PCLogger log = ...; log.fileOnly("diagnostic detail");
 *   com.zoho.onprem.fw.customlogger.ConsoleOut.println("One line for the user.");
 *   ConsoleOut.printf("Extension %s resolved.", name);
 *   ConsoleOut.print("prompt> ");   // optional; no implicit newline
 * </pre>
 * This mirrors {@code System.out} semantics without calling {@link System#out} by hand.
 */
public final class ConsoleOut {

    /**
     * Autoflush is on, and the stream writes straight to the standard-out descriptor in UTF-8, so
     * reassigning System.out does not redirect this output.
     */
    private static final PrintStream OUT = new PrintStream(
            new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    private ConsoleOut() {
    }

    public static void println(String line) {
        OUT.println(stripTrailingNewline(line));
    }

    public static void println() {
        OUT.println();
    }

    public static void printf(String format, Object... args) {
        OUT.println(stripTrailingNewline(String.format(format, args)));
    }

    /**
     * Autoflush only fires on println, so print flushes by hand to show a prompt before input is
     * read.
     */
    public static void print(String text) {
        OUT.print(text);
        OUT.flush();
    }

    /**
     * Null becomes "" so println prints a blank line; every trailing \n and \r is trimmed, so
     * "done\r\n" becomes "done" and println adds the only line break.
     */
    private static String stripTrailingNewline(String s) {
        if (s == null) {
            return "";
        }
        int end = s.length();
        while (end > 0) {
            char c = s.charAt(end - 1);
            if (c != '\n' && c != '\r') {
                break;
            }
            end--;
        }
        return end == s.length() ? s : s.substring(0, end);
    }
}
