// Stand-in for the outside security filter's settings (com.adventnet.iam.security.SecurityFilterProperties):
// the service name this application runs as, from the setting "service.name" (null when unset). It must not
// throw, since EARInternalConfiguration reads it while its class initialises.
package com.adventnet.iam.security;

import com.zoho.conf.Configuration;

public class SecurityFilterProperties {

    public static String getServiceName() {
        return Configuration.getString("service.name");
    }
}
