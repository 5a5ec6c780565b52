/*
 * Reports whether an XML element has at least one descendant element with the given tag name.
 */
package com.zoho.onprem.fw.dd.parser;

import org.w3c.dom.Element;

public class DDParserUtil {

    public static Boolean isTagExists(Element element, String tagName) {
        return element.getElementsByTagName(tagName).getLength() > 0;
    }
}
