/*
 * Collects jar files, either by walking a folder tree or from a given list, and wraps them in a
 * URLClassLoader whose parent is this class's own loader. Every class in those jars is loaded
 * eagerly during construction into a map keyed by name. Callers then look classes up by binary
 * name, may instantiate one reflectively and run its upgrade method, and finally call close to
 * release the jars. Classes that fail to load are logged and left out of the map rather than
 * failing construction.
 */
package com.zoho.onprem.fw.update.installer.commons;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PCClassLoader {
    private static final Logger LOGGER = Logger.getLogger(PCClassLoader.class.getName());

    private final URLClassLoader classLoader;
    /**
     * Filled only during construction, and holds only the classes that loaded without an exception
     * or error.
     */
    private final Map<String, Class<?>> loadedClasses = new HashMap<>();

    /**
     * Failures while building the URLs or the loader are rethrown unchecked, but failures inside
     * individual jars or classes are only logged. A missing or non-directory path yields an empty
     * loader.
     */
    public PCClassLoader(String jarFolderPath) {
        try {
            List<File> jarFiles = getJarsFromPath(jarFolderPath);
            URL[] urls = new URL[jarFiles.size()];
            for (int i = 0; i < jarFiles.size(); i++) {
                urls[i] = jarFiles.get(i).toURI().toURL();
            }
            this.classLoader = new URLClassLoader(urls, getClass().getClassLoader());
            loadAllClassesFromJars(urls);
        } catch (Exception e) {

            throw new RuntimeException(e);
        }

    }

    public PCClassLoader(List<File> jarFiles) {
        try {
            URL[] urls = new URL[jarFiles.size()];
            for (int i = 0; i < jarFiles.size(); i++) {
                urls[i] = jarFiles.get(i).toURI().toURL();
            }
            this.classLoader = new URLClassLoader(urls, getClass().getClassLoader());
            loadAllClassesFromJars(urls);
        } catch (Exception e) {

            throw new RuntimeException(e);
        }

    }

    private List<File> getJarsFromPath(String folderPath) {
        List<File> jarFiles = new ArrayList<>();
        File folder = new File(folderPath);
        findJarFiles(folder, jarFiles);
        return jarFiles;
    }

    /**
     * Recurses into subdirectories, so jars at any depth are picked up; a null result from
     * listFiles is treated as an empty folder.
     */
    private void findJarFiles(File folder, List<File> jarFiles) {
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        findJarFiles(file, jarFiles);
                    } else if (file.getName().endsWith(".jar")) {
                        jarFiles.add(file);
                    }
                }
            }
        }

    }



    /**
     * A failure converting one URL ends the loop for the remaining jars, but a jar that cannot be
     * read does not, because loadClassesFromJar catches its own errors.
     */
    private void loadAllClassesFromJars(URL[] urls) {
        try {
            for (URL url : urls) {
                File jarFile = new File(url.toURI());
                loadClassesFromJar(jarFile);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "[PC][UPGRADE] Exception while loading all classes from jar {0}", e);
        }
    }


    private void loadClassesFromJar(File jarFile) {
        try (JarFile jar = new JarFile(jarFile)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.getName().endsWith(".class") && !entry.getName().equals("module-info.class")) {
                    // Converts an entry path to a binary name, for example com/a/Foo$Bar.class
                    // becomes com.a.Foo$Bar.
                    String className = entry.getName().replace('/', '.').replace(".class", "");
                    loadClass(className);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "[PC][UPGRADE] Exception while loading classes from jar {0}", e);
        }
    }

    /**
     * Catching Error as well means a class with an unresolvable dependency, which fails with a
     * linkage error, does not stop the scan of the rest of the jar.
     */
    private void loadClass(String className) {
        if (!loadedClasses.containsKey(className)) {
            try {
                Class<?> clazz = classLoader.loadClass(className);
                loadedClasses.put(className, clazz);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "[PC][UPGRADE] Class loader exception {0}", e);
            } catch (Error e) {
                LOGGER.log(Level.INFO, "[PC][UPGRADE] class loader error {0}. EX : {1}", new Object[] { className, e });
            }
        }
    }

    public Class<?> getLoadedClass(String className) {
        return loadedClasses.get(className);
    }

    // Instantiates the class with a (Path, String) constructor and calls its upgrade() method
    public void invokeMethod(String className, String methodName, Class<?>[] parameterTypes, Object[] parameterValues) {
        try {
            Class<?> loadedClass = getLoadedClass(className);
            if (loadedClass != null) {
                Constructor<?> constructor = loadedClass.getConstructor(Path.class,String.class);
                Method method = loadedClass.getMethod("upgrade");
                // parameterValues must hold at least two entries, a Path then a String, to match
                // the constructor looked up above. A wrong count or type surfaces as an exception
                // that is logged and rethrown unchecked.
                Object instance = constructor.newInstance(parameterValues[0],parameterValues[1]);
                method.invoke(instance);
            } else {
                LOGGER.log(Level.INFO, "[PC][UPGRADE] Class {0} not loaded", className);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[PC] Exception while invoking method " + methodName, e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Closes the underlying loader so its jar files are released. Classes already in the map stay
     * reachable, but no further classes or resources can be loaded through it.
     */
    public void close() throws Exception {
        classLoader.close();
    }
}
