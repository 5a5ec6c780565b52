/*
 * Reads a data-dictionary XML file and writes one Java constants class per table element into a
 * package directory. main hands the parsed DOM from parseXML to generateJavaFiles. For each table,
 * generateJavaFiles builds a column-name-to-position map with getColumnIndices, renders the class
 * text with generateJavaCodeString and saves it with writeToFile. No state is shared between
 * tables, and each table's file is written before the next table is processed.
 */
package com.zoho.onprem.fw.dd;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DDToJavaGenTool {
    private static final Logger LOGGER = Logger.getLogger(DDToJavaGenTool.class
            .getName());

    public static void main(String[] args) {

        try {
            // Both paths are relative, so they resolve against the working directory the tool is
            // launched from.
            String xmlFilePath = "source/privatecloud/src/main/resources/conf/PC/data-dictionary.xml";
            String outputDirPath = "source/privatecloud/src/main/java/com/zoho/onprem/fw/pc/dd";

            Document document = parseXML(xmlFilePath);
            generateJavaFiles(document, outputDirPath);

            System.out.println("Java files generated successfully!");
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Any parse or write failure ends the run here, and class files already written for
            // earlier tables stay on disk.
            LOGGER.log(Level.SEVERE, "ERROR: ", e);
        }
    }

    private static Document parseXML(String xmlFilePath)
        throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external DTDs or entities
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
            false);
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities",
            false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities",
            false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        return dBuilder.parse(new File(xmlFilePath));
    }

    private static void generateJavaFiles(Document document,
                                          String outputDirPath)
        throws IOException {
        // This is a document-wide search, so table elements at any depth are found, in document
        // order.
        NodeList tableNodes = document.getElementsByTagName("table");

        for (int i = 0; i < tableNodes.getLength(); i++) {
            Element tableElement = (Element) tableNodes.item(i);
            String tableName = tableElement.getAttribute("name");
            Map<String, Integer> columnIndices = getColumnIndices(tableElement);

            StringBuilder javaCode = generateJavaCodeString(tableName,
                columnIndices);
            writeToFile(outputDirPath, tableName, javaCode);
        }
    }

    /**
     * Positions are 1-based and follow the document order of column elements anywhere under the
     * table; for example, columns ID then NAME give ID=1 and NAME=2. A repeated name keeps the
     * later position, because put overwrites the earlier entry.
     */
    private static Map<String, Integer> getColumnIndices(Element tableElement) {
        NodeList columnNodes = tableElement.getElementsByTagName("column");
        Map<String, Integer> columnIndices = new HashMap<>();

        for (int j = 0; j < columnNodes.getLength(); j++) {
            Element columnElement = (Element) columnNodes.item(j);
            String columnName = columnElement.getAttribute("name");
            columnIndices.put(columnName, j + 1);
        }
        return columnIndices;
    }

    private static StringBuilder generateJavaCodeString(String tableName,
                                                        Map<String, Integer> columnIndices) {
        StringBuilder javaCode = new StringBuilder();

        javaCode.append("//$Id$\n");
        javaCode.append("package com.zoho.onprem.fw.pc.dd;").append("\n\n");
        javaCode.append("//ignorei18n_start\n");
        // The class name is the upper-cased table name, and it must match the file name chosen in
        // writeToFile because the generated class is public.
        javaCode.append("public class ")
            .append(tableName.toUpperCase())
            .append("\n{\n\n");
        javaCode.append("\tpublic static final String TABLE = \"")
            .append(tableName)
            .append("\";\n\n");

        // The map is a HashMap, so the constants come out in hash order rather than column order;
        // the _IDX values still carry the original positions.
        for (String columnName : columnIndices.keySet()) {
            javaCode.append("\tpublic static final String ")
                .append(columnName.toUpperCase())
                .append(" = \"")
                .append(columnName)
                .append("\";\n");
        }
        javaCode.append("\n");

        // A second pass over the same keys emits int constants such as NAME_IDX = 2, formed by
        // adding _IDX to the upper-cased column name.
        for (String columnName : columnIndices.keySet()) {
            int idx = columnIndices.get(columnName);
            javaCode.append("\tpublic static final int ")
                .append(columnName.toUpperCase())
                .append("_IDX = ")
                .append(idx)
                .append(";\n");
        }
        javaCode.append("}\n");
        javaCode.append("//ignorei18n_end");
        return javaCode;
    }

    private static void writeToFile(String outputDirPath, String tableName,
                                    StringBuilder javaCode) throws IOException {
        Path outputDir = Paths.get(outputDirPath);
        // createDirectory makes only the last path element, so the parent package directories must
        // already exist.
        if (!Files.exists(outputDir)) {
            Files.createDirectory(outputDir);
        }
        String javaFilePath = outputDir.resolve(tableName.toUpperCase()
            + ".java")
            .toString();
        // Files.write with no options creates the file or truncates an existing one, and the bytes
        // use the platform default charset.
        Files.write(Paths.get(javaFilePath), javaCode.toString().getBytes());
    }
}
