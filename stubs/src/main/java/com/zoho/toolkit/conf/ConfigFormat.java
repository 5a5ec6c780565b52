// Stand-in for the outside toolkit's configuration file formats (com.zoho.toolkit.conf.ConfigFormat).
package com.zoho.toolkit.conf;

public enum ConfigFormat {
    JSON,
    PROPERTIES
}
