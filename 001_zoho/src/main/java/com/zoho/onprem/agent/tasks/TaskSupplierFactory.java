/*
 * Finds task classes at startup and hands them out by context type. The constructor reads the
 * comma-separated grpc.tasks.packages list from conf/PC/pc_global.properties, with a built-in impl
 * package as the default. It scans each package in directories or jars and keeps one instance of
 * each TaskMapping-annotated class, keyed by the context's simple name. getExecutableTask writes
 * the given context into that instance and returns it, so every call for one context type reuses
 * and overwrites the same task object.
 */
package com.zoho.onprem.agent.tasks;

import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;
import com.zoho.toolkit.conf.ConfigFormat;

import java.io.File;
import java.lang.reflect.Field;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class TaskSupplierFactory {

    private static final List<Class<? extends Task>> TASKS = new ArrayList<>();

    /**
     * Keys are simple class names only, so context classes with the same simple name in different
     * packages share one entry.
     */
    Map<String, Object> taskMap = new HashMap<>();

    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

    private static final Path PC_GLOBAL_CONF_PATH = SERVER_HOME.resolve("conf").resolve("PC").resolve("pc_global.properties");

    private TaskSupplierFactory() {
        loadTasks();
    }

    /**
     * This is declared after the static path fields so they are set before the constructor calls
     * loadTasks. Moved above them, PC_GLOBAL_CONF_PATH would still be null during loading.
     */
    private static final TaskSupplierFactory INSTANCE = new TaskSupplierFactory();

    public Optional<Task> getExecutableTask(TaskContext taskContext) {
        try {
            String className = taskContext.getClass().getSimpleName();

            if (taskMap.containsKey(className)) {
                Object task = taskMap.get(className);
                injectTaskContext(task, taskContext);
                return Optional.of((Task) task);
            }

            return Optional.empty();
        } catch (Exception ex) {
            throw new RuntimeException("Failed to get executable task", ex);
        }
    }

    // Sets the context on the first field of the task whose type is a TaskContext
    private void injectTaskContext(Object task, TaskContext context)
            throws IllegalAccessException {

        Class<?> clazz = task.getClass();

        // Only fields declared on the task class itself are searched, not inherited ones. If none
        // matches, the context is not set and no error is raised.
        for (Field field : clazz.getDeclaredFields()) {

            if (TaskContext.class.isAssignableFrom(field.getType())) {

                boolean isAccessible = field.canAccess(task);

                try {
                    field.setAccessible(true);
                    field.set(task, context);
                    return;
                } finally {
                    if (!isAccessible) {
                        field.setAccessible(false);
                    }
                }
            }
        }

    }

    private void loadTasks() {
        Config pcGlobalConfig = ConfigFactory.parseFile(PC_GLOBAL_CONF_PATH, ConfigFormat.PROPERTIES);
        // Entries are split on commas without trimming, so a space after a comma becomes part of
        // the package name.
        Arrays.stream(pcGlobalConfig.getString("grpc.tasks.packages", "com.zoho.onprem.agent.tasks.impl").split(",")).forEach(this::loadTasks);
    }

    private void loadTasks(String basePackage) {
        try {
            String path = basePackage.replace('.', '/');

            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> resources = classLoader.getResources(path);

            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();

                if (url.getProtocol().equals("file")) {
                    scanDirectory(basePackage, new File(url.toURI()));
                } else if (url.getProtocol().equals("jar")) {
                    scanJar(basePackage, url);
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException("Failed to load tasks", ex);
        }
    }

    private void scanDirectory(String basePackage, File dir) throws Exception {

        // listFiles returns null for an unreadable directory, and requireNonNull turns that into a
        // NullPointerException, which loadTasks wraps as a failure to load tasks.
        for (File file : Objects.requireNonNull(dir.listFiles())) {

            if (file.isDirectory()) {
                // Each subdirectory extends the package name; for example, base a.b with directory
                // c gives a.b.c.
                scanDirectory(basePackage + "." + file.getName(), file);
            } else if (file.getName().endsWith(".class")) {
                loadIfAnnotated(basePackage, file.getName());
            }
        }
    }

    private void scanJar(String basePackage, URL jarUrl) throws Exception {

        JarURLConnection conn = (JarURLConnection) jarUrl.openConnection();
        JarFile jarFile = conn.getJarFile();

        String path = basePackage.replace('.', '/') + "/";

        Enumeration<JarEntry> entries = jarFile.entries();

        while (entries.hasMoreElements()) {

            JarEntry entry = entries.nextElement();

            // Entries in nested packages match the prefix too, which gives the same reach as the
            // recursive directory scan.
            if (entry.getName().startsWith(path)
                    && entry.getName().endsWith(".class")) {

                String className = entry.getName()
                        .replace('/', '.')
                        .replace(".class", "");

                loadIfAnnotated(className);
            }
        }
    }

    /**
     * For C.class under a.b, cutting six characters gives a.b.C.
     */
    private void loadIfAnnotated(String basePackage, String fileName) throws Exception {

        // drop the ".class" suffix
        String className = basePackage + "."
                + fileName.substring(0, fileName.length() - 6);

        loadIfAnnotated(className);
    }

    private void loadIfAnnotated(String className) throws Exception {

        // Class.forName initializes every scanned class, annotated or not, and uses this class's
        // loader rather than the context loader that found the resources.
        Class<?> clazz = Class.forName(className);

        if (!clazz.isAnnotationPresent(TaskMapping.class)) {
            return;
        }

        TaskMapping mapping =
                clazz.getAnnotation(TaskMapping.class);

        String key =
                mapping.taskContext().getSimpleName();

        // Each mapped class needs a no-argument constructor that is accessible here; otherwise the
        // exception aborts the whole load.
        Object instance =
                clazz.getDeclaredConstructor().newInstance();

        // A later class mapped to the same context name replaces the earlier instance.
        taskMap.put(key, instance);
    }


    public static TaskSupplierFactory getINSTANCE() {
        return INSTANCE;
    }
}
