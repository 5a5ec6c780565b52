// Stand-in for the outside application container's resources (com.zoho.sas.container.AppResources): a
// property of the running application, here the JVM system property of that name (server.home is the
// only one the code asks for).
package com.zoho.sas.container;

public class AppResources {

    public static String getProperty(String key) {
        return System.getProperty(key);
    }
}
