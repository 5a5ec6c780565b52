// Stand-in for the outside tools' console writer (com.adventnet.tools.prevalent.ConsoleOut): writes to System.out.
package com.adventnet.tools.prevalent;

public final class ConsoleOut {

    private ConsoleOut() {
    }

    public static void print(String text) {
        System.out.print(text);
    }

    public static void println(String text) {
        System.out.println(text);
    }

    public static void printf(String format, Object... args) {
        System.out.printf(format, args);
    }
}
