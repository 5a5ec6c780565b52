// Stand-in for the outside persistence framework's configuration file reader
// (com.adventnet.persistence.ConfigurationParser): the value attribute of each <configuration name=".." value=".."/>
// of an XML file.
package com.adventnet.persistence;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationParser {

    private final Map<String, String> values = new HashMap<>();

    /** A file that is missing or no well-formed XML throws. */
    public ConfigurationParser(String file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList nodes = factory.newDocumentBuilder().parse(new File(file)).getElementsByTagName("configuration");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            values.put(element.getAttribute("name"), element.getAttribute("value"));
        }
    }

    /** The value of the named configuration, or null. */
    public String getConfigurationValue(String name) {
        return values.get(name);
    }
}
