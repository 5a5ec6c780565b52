package com.zoho.onprem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.onprem.agent.ear.PasswordGenerator;
import com.zoho.onprem.fw.dd.DDToJavaGenTool;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line programs run as their start commands run them: a JVM of their own in the working folder they
 * expect, with the test's class path.
 */
class CommandLineProgramsTest {

    @TempDir
    Path work;

    @Test
    void passwordGeneratorPrintsARandomPasswordOfTenCharacters() throws Exception {
        Run first = run(work, PasswordGenerator.class);
        Run second = run(work, PasswordGenerator.class);
        Matcher matcher = Pattern.compile("Generated Password: (\\S{10})\\R").matcher(first.output);
        assertTrue(matcher.find(), first.output);
        assertTrue(second.output.startsWith("Generated Password: "), second.output);
        assertTrue(!second.output.contains(matcher.group(1)), "two runs gave the same password");
    }

    @Test
    void ddToJavaGenToolWritesOneConstantsClassPerTable() throws Exception {
        Run missing = run(work, DDToJavaGenTool.class);
        assertTrue(missing.output.contains("FileNotFoundException"), missing.output);

        Path dictionary = work.resolve("source/privatecloud/src/main/resources/conf/PC/data-dictionary.xml");
        Files.createDirectories(dictionary.getParent());
        Files.createDirectories(work.resolve("source/privatecloud/src/main/java/com/zoho/onprem/fw/pc"));
        Files.copy(Paths.get("server/conf/PC/data-dictionary.xml"), dictionary);
        Run generated = run(work, DDToJavaGenTool.class);
        assertTrue(generated.output.contains("Java files generated successfully!"), generated.output);

        String dd = Files.readString(dictionary);
        long tables = Pattern.compile("<table ").matcher(dd).results().count();
        Path out = work.resolve("source/privatecloud/src/main/java/com/zoho/onprem/fw/pc/dd");
        try (var files = Files.list(out)) {
            assertEquals(tables, files.count());
        }
        String details = Files.readString(out.resolve("COLDBCONNECTIONDETAILS.java"));
        assertTrue(details.contains("public static final String TABLE = \"ColDBConnectionDetails\";"), details);
        assertTrue(details.contains("public static final int NODE_ID_IDX = 1;"), details);
    }

    private static Run run(Path directory, Class<?> main, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + Paths.get("server").toAbsolutePath(),
                main.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        return new Run(process.exitValue(), new String(output, StandardCharsets.UTF_8));
    }

    private record Run(int exitCode, String output) {
    }
}
