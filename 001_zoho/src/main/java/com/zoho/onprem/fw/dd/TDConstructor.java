/*
 * Builds a TableDefinition for one named table by reading a data-dictionary XML file. A Lombok
 * builder supplies the table name and file path. constructTableDefinition then parses the file and
 * finds the first table element whose name attribute matches, ignoring case, and parseTable fills
 * the definition with columns, then the primary key, foreign keys and unique key. The parsed
 * document, the list of table elements and the matched table element are kept in fields that the
 * private helpers read, so those helpers work only after constructTableDefinition has set them.
 * Foreign-key columns are resolved by looking up column elements in other tables of the same
 * document.
 */
package com.zoho.onprem.fw.dd;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.zoho.onprem.fw.dd.parser.DDParserUtil;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.Builder;
import lombok.NonNull;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Builder
public class TDConstructor {

    @NonNull
    private String tableName;
    @NonNull
    private String ddFilePath;

    /**
     * parseTable fills this object in place. Unless the builder sets one, a fresh TableDefinition
     * from defaultTableDefinition is used, and repeated calls to constructTableDefinition add into
     * this same instance.
     */
    @Builder.Default
    private TableDefinition tableDefinition = defaultTableDefinition();
    /**
     * This is parse state set by constructTableDefinition and read by the helpers; tableElement
     * holds the matched table.
     */
    private Document document;
    private NodeList tableNodes;
    private Element tableElement;

    /**
     * Reparses the file on every call and returns null when no table element has a matching name.
     * Only the first match is used, compared ignoring case, so a name of employee finds a table
     * named Employee.
     */
    public TableDefinition constructTableDefinition()
        throws ParserConfigurationException, IOException, SAXException,
        MetaDataException {
        document = parseXmlDocument(ddFilePath);
        // getElementsByTagName searches all descendants, so table elements at any depth are
        // candidates.
        tableNodes = document.getDocumentElement()
            .getElementsByTagName("table");

        for (int i = 0; i < tableNodes.getLength(); i++) {
            Node currentNode = tableNodes.item(i);
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                tableElement = (Element) currentNode;
                if ((tableElement.getAttribute("name")).equalsIgnoreCase(tableName)) {
                    return parseTable();
                }
            }
        }
        return null;
    }

    private Document parseXmlDocument(String ddFilePath)
        throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
            false);
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities",
            false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities",
            false);
        DocumentBuilder builder = dbFactory.newDocumentBuilder();
        return builder.parse(new File(ddFilePath));
    }

    private TableDefinition parseTable()
        throws MetaDataException {

        // The name stored is the XML attribute's spelling, not the builder's tableName, which may
        // differ in case.
        tableDefinition.setTableName(tableElement.getAttribute("name"));

        parseColumnDefinitions(tableDefinition);

        parsePrimaryKey(tableElement);

        parseForeignKeys(tableElement);

        parseUniqueKeys(tableElement);

        return tableDefinition;
    }

    private void parseColumnDefinitions(TableDefinition tableDefinition)
        throws MetaDataException {
        NodeList columnNodes = tableElement.getElementsByTagName("column");
        for (int i = 0; i < columnNodes.getLength(); i++) {
            Element columnElement = (Element) columnNodes.item(i);
            ColumnDefinition columnDefinition = createColumnDefinition(columnElement,
                tableDefinition.getTableName());
            tableDefinition.addColumnDefinition(columnDefinition);
        }
    }

    /**
     * Looks up a column by name, ignoring case, in the named table and builds its definition,
     * returning null when the column is absent. For a table other than the current one it scans
     * tableNodes, and if no table matches, the search falls back to the current table element.
     */
    private ColumnDefinition createColumnDefinitionByName(String columnName,
                                                          String tableName)
        throws MetaDataException {

        Element tableElement = this.tableElement;
        if (!tableName.equalsIgnoreCase(this.tableName)) {
            for (int i = 0; i < tableNodes.getLength(); i++) {
                Node currentNode = tableNodes.item(i);
                if (currentNode.getNodeType() == Node.ELEMENT_NODE
                    && ((Element) currentNode).getAttribute("name").equalsIgnoreCase(tableName)) {
                    tableElement = (Element) currentNode;
                    break;
                }
            }
        }
        NodeList columnNodes = tableElement.getElementsByTagName("column");

        for (int i = 0; i < columnNodes.getLength(); i++) {
            Element columnElement = (Element) columnNodes.item(i);
            if (columnElement.getAttribute("name")
                .equalsIgnoreCase(columnName)) {
                // The table name passed on is the found element's attribute, so the definition
                // records the XML spelling.
                return createColumnDefinition(columnElement,
                    tableElement.getAttribute("name"));
            }
        }
        return null;
    }

    /**
     * Copies the column element's child tags into a new ColumnDefinition. The data-type tag is
     * required: without it item(0) is null and getTextContent throws NullPointerException. The
     * other tags are read only when DDParserUtil.isTagExists reports them.
     */
    private ColumnDefinition createColumnDefinition(Element columnElement,
                                                    String tableName)
        throws MetaDataException {
        ColumnDefinition columnDefinition = new ColumnDefinition();
        columnDefinition.setTableName(tableName);
        columnDefinition.setColumnName(columnElement.getAttribute("name"));
        columnDefinition.setDataType(columnElement.getElementsByTagName("data-type")
            .item(0)
            .getTextContent());

        if (DDParserUtil.isTagExists(columnElement, "max-size")) {
            String maxSize = columnElement.getElementsByTagName("max-size")
                .item(0)
                .getTextContent();
            // Non-numeric text makes Integer.parseInt throw NumberFormatException, which is
            // unchecked and passes out of constructTableDefinition.
            columnDefinition.setMaxLength(Integer.parseInt(maxSize));
        }

        if (DDParserUtil.isTagExists(columnElement, "nullable")) {
            String nullable = columnElement.getElementsByTagName("nullable")
                .item(0)
                .getTextContent();
            // Boolean.parseBoolean yields true only for the text true in any letter case; yes, 1
            // or padded text all give false.
            columnDefinition.setNullable(Boolean.parseBoolean(nullable));
        }

        if (DDParserUtil.isTagExists(columnElement, "default-value")) {
            String defaultValue = columnElement.getElementsByTagName("default-value")
                .item(0)
                .getTextContent();
            columnDefinition.setDefaultValue(defaultValue);
        }

        if (DDParserUtil.isTagExists(columnElement, "allowed-values")) {
            // The value search spans the whole column element, so every value element under the
            // column is collected, in document order.
            NodeList allowedValuesNode = columnElement.getElementsByTagName("value");
            AllowedValues allowedValues = new AllowedValues();
            for (int i = 0; i < allowedValuesNode.getLength(); i++) {
                allowedValues.addValue(allowedValuesNode.item(i)
                    .getTextContent());
            }
            columnDefinition.setAllowedValues(allowedValues);
        }

        if (DDParserUtil.isTagExists(columnElement, "uniquevalue-generation")) {
            // When the uniquevalue-generation tag is present, a generator-name tag is expected,
            // and its text becomes the generator name.
            String generatorName = columnElement.getElementsByTagName("generator-name")
                .item(0)
                .getTextContent();
            UniqueValueGeneration uniqueValueGeneration = new UniqueValueGeneration();
            uniqueValueGeneration.setGeneratorName(generatorName);
            columnDefinition.setUniqueValueGeneration(uniqueValueGeneration);
        }

        // The flag is checked against the primary key of the table that holds the column.
        columnDefinition.setKey(isKey(owningTable(columnElement), columnElement.getAttribute("name")));
        return columnDefinition;
    }

    /**
     * Walks up the parent chain to the nearest ancestor named table; for example, a column under
     * columns under table returns that table. If none is found, the walk ends at the document
     * node's null parent and the current tableElement is returned.
     */
    private Element owningTable(Element columnElement) {
        Node owner = columnElement.getParentNode();
        while (owner != null && !"table".equals(owner.getNodeName())) {
            owner = owner.getParentNode();
        }
        return owner instanceof Element ? (Element) owner : tableElement;
    }

    /**
     * Only the first primary-key element and its first primary-key-column are compared, ignoring
     * case, so with a composite key only that first column is flagged. A table with no primary-key
     * gives false.
     */
    private boolean isKey(Element tableElement, String columnName) {
        NodeList primaryKeyNodes = tableElement.getElementsByTagName("primary-key");
        if (primaryKeyNodes.getLength() > 0) {
            Element primaryKeyElement = (Element) primaryKeyNodes.item(0);
            String primaryKeyColumn = primaryKeyElement.getElementsByTagName("primary-key-column")
                .item(0)
                .getTextContent();
            return primaryKeyColumn.equalsIgnoreCase(columnName);
        }
        return false;
    }

    private void parsePrimaryKey(Element tableElement) {
        NodeList primaryKeyNodes = tableElement.getElementsByTagName("primary-key");
        // A missing primary-key leaves the definition without one, and only the first primary-key
        // element is used.
        if (primaryKeyNodes.getLength() > 0) {
            Element primaryKeyElement = (Element) primaryKeyNodes.item(0);
            PrimaryKeyDefinition primaryKeyDefinition = createPrimaryKeyDefinition(primaryKeyElement,
                tableElement.getAttribute("name"));
            tableDefinition.setPrimaryKey(primaryKeyDefinition);
        }
    }

    /**
     * Records only the first primary-key-column text as the key's column.
     */
    private PrimaryKeyDefinition createPrimaryKeyDefinition(Element primaryKeyElement,
                                                            String tableName) {
        PrimaryKeyDefinition primaryKeyDefinition = new PrimaryKeyDefinition();
        primaryKeyDefinition.setTableName(tableName);
        primaryKeyDefinition.setName(primaryKeyElement.getAttribute("name"));
        String primaryKeyColumn = primaryKeyElement.getElementsByTagName("primary-key-column")
            .item(0)
            .getTextContent();
        primaryKeyDefinition.addColumnName(primaryKeyColumn);
        return primaryKeyDefinition;
    }

    private void parseForeignKeys(Element tableElement)
        throws MetaDataException {
        // Each foreign-key element under the table, in document order, becomes one
        // ForeignKeyDefinition.
        NodeList foreignKeyNodes = tableElement.getElementsByTagName("foreign-key");
        for (int i = 0; i < foreignKeyNodes.getLength(); i++) {
            Element foreignKeyElement = (Element) foreignKeyNodes.item(i);
            ForeignKeyDefinition foreignKeyDefinition = createForeignKeyDefinition(tableElement,
                foreignKeyElement);
            tableDefinition.addForeignKey(foreignKeyDefinition);
        }
    }

    /**
     * Reads only the first unique-key and its first unique-key-column; the definition gets a name
     * and one column but no table name.
     */
    private void parseUniqueKeys(Element tableElement) {
        NodeList uniqueKeyNodes = tableElement.getElementsByTagName("unique-key");
        if (uniqueKeyNodes.getLength() > 0) {
            Element uniqueKeyElement = (Element) uniqueKeyNodes.item(0);
            UniqueKeyDefinition uniqueKeyDefinition = new UniqueKeyDefinition();
            uniqueKeyDefinition.setName(uniqueKeyElement.getAttribute("name"));
            uniqueKeyDefinition.addColumn(uniqueKeyElement.getElementsByTagName("unique-key-column")
                .item(0)
                .getTextContent());
            tableDefinition.addUniqueKey(uniqueKeyDefinition);
        }
    }

    /**
     * The table named in reference-table-name is the master and the current table is the slave.
     * Each fk-column pair is resolved to full column definitions through
     * createColumnDefinitionByName: the local column in the current table and the referenced
     * column in the master table. Either may be null when the name is not found.
     */
    private ForeignKeyDefinition createForeignKeyDefinition(Element tableElement,
                                                            Element foreignKeyElement)
        throws MetaDataException {
        ForeignKeyDefinition foreignKeyDefinition = new ForeignKeyDefinition();
        foreignKeyDefinition.setName(foreignKeyElement.getAttribute("name"));
        foreignKeyDefinition.setMasterTableName(foreignKeyElement.getAttribute("reference-table-name"));
        foreignKeyDefinition.setSlaveTableName(tableElement.getAttribute("name"));

        NodeList fkColumnNodes = foreignKeyElement.getElementsByTagName("fk-column");

        for (int i = 0; i < fkColumnNodes.getLength(); i++) {
            Element fkColumnElement = (Element) fkColumnNodes.item(i);
            String localColumn = fkColumnElement.getElementsByTagName("fk-local-column")
                .item(0)
                .getTextContent();
            String referenceColumn = fkColumnElement.getElementsByTagName("fk-reference-column")
                .item(0)
                .getTextContent();

            ForeignKeyColumnDefinition fkColumnDefinition = new ForeignKeyColumnDefinition();
            ColumnDefinition localColumnDefinition = createColumnDefinitionByName(localColumn,
                tableElement.getAttribute("name"));
            ColumnDefinition referenceColumnDefinition = createColumnDefinitionByName(referenceColumn,
                foreignKeyElement.getAttribute("reference-table-name"));
            fkColumnDefinition.setLocalColumnDefinition(localColumnDefinition);
            fkColumnDefinition.setReferencedColumnDefinition(referenceColumnDefinition);
            foreignKeyDefinition.addForeignKeyColumns(fkColumnDefinition);
        }

        parseForeignKeyConstraints(foreignKeyElement, foreignKeyDefinition);

        return foreignKeyDefinition;
    }

    private void parseForeignKeyConstraints(Element foreignKeyElement,
                                            ForeignKeyDefinition foreignKeyDefinition) {
        NodeList constraintsNodes = foreignKeyElement.getElementsByTagName("fk-constraints");
        // The value -1 marks no recognised rule, so setConstraints is skipped and the definition
        // keeps whatever default it has.
        int constraint = -1;
        if (constraintsNodes.getLength() > 0) {
            // Map the on-delete rule name to its numeric constraint code
            switch (constraintsNodes.item(0)
                .getTextContent()) {
                case "ON-DELETE-CASCADE":
                    constraint = 1;
                    break;
                case "ON-DELETE-RESTRICT":
                    constraint = 0;
                    break;
                case "ON-DELETE-SET-NULL":
                    constraint = 2;
                    break;
                case "ON-DELETE-SET-DEFAULT":
                    constraint = 3;
                    break;
                // Matching is exact and case-sensitive with no trimming, so on-delete-cascade, or
                // text with surrounding whitespace, falls here and leaves constraint at -1.
                default:
                    break;
            }

        }

        if (constraint != -1) {
            foreignKeyDefinition.setConstraints(constraint);
        }
    }

    private static TableDefinition defaultTableDefinition() {
        return new TableDefinition();
    }

}
