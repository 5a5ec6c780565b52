// Stand-in for the outside persistence framework's DataDictionaryParser: reads a data-dictionary
// XML file (data-dictionary > table > columns > column, primary-key, foreign-keys, unique-keys)
// into TableDefinitions.
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every primary-key-column and unique-key-column is read, so keys may span columns. A foreign key
 * may refer to a table of the same file or of a dictionary added before. fk-constraints is one of
 * ON-DELETE-RESTRICT (the default), ON-DELETE-CASCADE, ON-DELETE-SET-NULL, ON-DELETE-SET-DEFAULT.
 */
public final class DataDictionaryParser {

    private static final List<String> ON_DELETE_RULES =
        List.of("ON-DELETE-RESTRICT", "ON-DELETE-CASCADE", "ON-DELETE-SET-NULL", "ON-DELETE-SET-DEFAULT");

    private DataDictionaryParser() {
    }

    public static DataDictionary getDataDictionary(URL url) throws MetaDataException {
        Document document;
        try (InputStream in = url.openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            document = factory.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new MetaDataException("Cannot read the data dictionary " + url + ": " + e.getMessage(), e);
        }
        List<Element> tableElements = elements(document.getDocumentElement(), "table");
        List<TableDefinition> tables = new ArrayList<>();
        for (Element tableElement : tableElements) {
            tables.add(table(tableElement));
        }
        for (int i = 0; i < tables.size(); i++) {
            foreignKeys(tableElements.get(i), tables.get(i), tables);
        }
        // <initial-data><row table="T" COLUMN="value" .../></initial-data>: rows written when the table is created
        Map<String, List<Map<String, String>>> initialData = new LinkedHashMap<>();
        for (Element row : elements(document.getDocumentElement(), "row")) {
            String table = row.getAttribute("table");
            if (tables.stream().noneMatch(td -> td.getTableName().equals(table))) {
                throw new MetaDataException("Initial data for the unknown table " + table);
            }
            Map<String, String> values = new LinkedHashMap<>();
            for (int i = 0; i < row.getAttributes().getLength(); i++) {
                org.w3c.dom.Node attribute = row.getAttributes().item(i);
                if (!"table".equals(attribute.getNodeName())) {
                    values.put(attribute.getNodeName(), attribute.getNodeValue());
                }
            }
            initialData.computeIfAbsent(table, t -> new ArrayList<>()).add(values);
        }
        return new DataDictionary(tables, initialData);
    }

    private static TableDefinition table(Element tableElement) throws MetaDataException {
        TableDefinition td = new TableDefinition();
        td.setTableName(tableElement.getAttribute("name"));
        if (td.getTableName().isEmpty()) {
            throw new MetaDataException("A table has no name");
        }
        Element pkElement = first(tableElement, "primary-key");
        List<String> pkColumns = pkElement == null ? List.of() : texts(pkElement, "primary-key-column");
        for (Element columnElement : elements(tableElement, "column")) {
            ColumnDefinition cd = new ColumnDefinition();
            cd.setTableName(td.getTableName());
            cd.setColumnName(columnElement.getAttribute("name"));
            String dataType = text(columnElement, "data-type");
            if (dataType == null) {
                throw new MetaDataException("No data-type for " + td.getTableName() + "." + cd.getColumnName());
            }
            cd.setDataType(dataType);
            String maxSize = text(columnElement, "max-size");
            if (maxSize != null) {
                try {
                    cd.setMaxLength(Integer.parseInt(maxSize));
                } catch (NumberFormatException e) {
                    throw new MetaDataException("Bad max-size " + maxSize + " for " + td.getTableName() + "." + cd.getColumnName());
                }
            }
            String nullable = text(columnElement, "nullable");
            if (nullable != null) {
                cd.setNullable(Boolean.parseBoolean(nullable));
            }
            cd.setDefaultValue(text(columnElement, "default-value"));
            Element allowed = first(columnElement, "allowed-values");
            if (allowed != null) {
                AllowedValues values = new AllowedValues();
                texts(allowed, "value").forEach(values::addValue);
                cd.setAllowedValues(values);
            }
            Element generation = first(columnElement, "uniquevalue-generation");
            if (generation != null) {
                UniqueValueGeneration uvg = new UniqueValueGeneration();
                uvg.setGeneratorName(text(generation, "generator-name"));
                cd.setUniqueValueGeneration(uvg);
            }
            cd.setKey(pkColumns.stream().anyMatch(cd.getColumnName()::equalsIgnoreCase));
            td.addColumnDefinition(cd);
        }
        if (pkElement != null) {
            PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
            pk.setTableName(td.getTableName());
            pk.setName(pkElement.getAttribute("name"));
            for (String column : pkColumns) {
                pk.addColumnName(column(td, column).getColumnName());
            }
            td.setPrimaryKey(pk);
        }
        for (Element ukElement : elements(tableElement, "unique-key")) {
            UniqueKeyDefinition uk = new UniqueKeyDefinition();
            uk.setName(ukElement.getAttribute("name"));
            for (String column : texts(ukElement, "unique-key-column")) {
                uk.addColumn(column(td, column).getColumnName());
            }
            td.addUniqueKey(uk);
        }
        return td;
    }

    private static void foreignKeys(Element tableElement, TableDefinition td, List<TableDefinition> tables)
        throws MetaDataException {
        for (Element fkElement : elements(tableElement, "foreign-key")) {
            String masterName = fkElement.getAttribute("reference-table-name");
            TableDefinition master = tables.stream().filter(t -> t.getTableName().equalsIgnoreCase(masterName))
                .findFirst().orElse(MetaDataUtil.getTableDefinitionByName(masterName));
            if (master == null) {
                throw new MetaDataException("Foreign key of " + td.getTableName() + " refers to unknown table " + masterName);
            }
            ForeignKeyDefinition fk = new ForeignKeyDefinition();
            fk.setName(fkElement.getAttribute("name"));
            fk.setMasterTableName(master.getTableName());
            fk.setSlaveTableName(td.getTableName());
            for (Element fkColumn : elements(fkElement, "fk-column")) {
                ForeignKeyColumnDefinition column = new ForeignKeyColumnDefinition();
                column.setLocalColumnDefinition(column(td, text(fkColumn, "fk-local-column")));
                column.setReferencedColumnDefinition(column(master, text(fkColumn, "fk-reference-column")));
                fk.addForeignKeyColumns(column);
            }
            String rule = text(fkElement, "fk-constraints");
            if (rule != null) {
                if (!ON_DELETE_RULES.contains(rule)) {
                    throw new MetaDataException("Unknown fk-constraints " + rule + " in " + td.getTableName());
                }
                fk.setConstraints(ON_DELETE_RULES.indexOf(rule));
            }
            td.addForeignKey(fk);
        }
    }

    private static ColumnDefinition column(TableDefinition td, String name) throws MetaDataException {
        ColumnDefinition cd = name == null ? null : td.getColumnDefinitionByName(name);
        if (cd == null) {
            throw new MetaDataException("No column " + name + " in " + td.getTableName());
        }
        return cd;
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static Element first(Element parent, String tag) {
        List<Element> list = elements(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element parent, String tag) {
        Element e = first(parent, tag);
        return e == null ? null : e.getTextContent().trim();
    }

    private static List<String> texts(Element parent, String tag) {
        List<String> list = new ArrayList<>();
        elements(parent, tag).forEach(e -> list.add(e.getTextContent().trim()));
        return list;
    }
}
