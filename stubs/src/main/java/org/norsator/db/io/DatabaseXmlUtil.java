/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.io;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Reference;
import org.norsator.db.model.Table;
import org.norsator.db.platform.DdlException;

/**
 * Reads a model from schema XML:
 *
 * <pre>
 * &lt;database name="..."&gt;
 *   &lt;table name="..." description="..."&gt;
 *     &lt;column name="..." type="VARCHAR" size="50" primaryKey="true" required="true"
 *             autoIncrement="false" default="..." description="..."/&gt;
 *     &lt;foreign-key name="..." foreignTable="..."&gt;
 *       &lt;reference local="..." foreign="..."/&gt;
 *     &lt;/foreign-key&gt;
 *   &lt;/table&gt;
 * &lt;/database&gt;
 * </pre>
 *
 * The type is a JDBC type name; size is "size" or "size,scale". Other elements are skipped
 * when read.
 */
public final class DatabaseXmlUtil {

    private DatabaseXmlUtil() {
    }

    public static Database read(InputStream in) {
        return read(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public static Database read(Reader reader) {
        return read(reader, true);
    }

    /**
     * The XML is read without a schema either way; validate changes nothing.
     */
    public static Database read(Reader reader, boolean validate) {
        Database database = new Database();
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader xml = factory.createXMLStreamReader(reader);
            Table table = null;
            ForeignKey foreignKey = null;
            while (xml.hasNext()) {
                if (xml.next() != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }
                switch (xml.getLocalName()) {
                    case "database":
                        database.setName(xml.getAttributeValue(null, "name"));
                        break;
                    case "table":
                        table = new Table(null, null, xml.getAttributeValue(null, "name"));
                        table.setDescription(xml.getAttributeValue(null, "description"));
                        database.addTable(table);
                        break;
                    case "column":
                        table.addColumn(readColumn(xml));
                        break;
                    case "foreign-key":
                        foreignKey = new ForeignKey(xml.getAttributeValue(null, "name"));
                        foreignKey.setForeignTableName(xml.getAttributeValue(null, "foreignTable"));
                        table.addForeignKey(foreignKey);
                        break;
                    case "reference":
                        Reference reference = new Reference();
                        reference.setLocalColumnName(xml.getAttributeValue(null, "local"));
                        reference.setForeignColumnName(xml.getAttributeValue(null, "foreign"));
                        foreignKey.addReference(reference);
                        break;
                    default:
                        break;
                }
            }
        } catch (XMLStreamException e) {
            throw new DdlException("Could not read the schema XML: " + e.getMessage(), e);
        }
        database.initialize();
        return database;
    }

    /**
     * The model in the form that {@link #read(Reader)} reads.
     */
    public static String toXml(Database database) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<database");
        attribute(xml, "name", database.getName()).append(">\n");
        for (Table table : database.getTables()) {
            attribute(attribute(xml.append("    <table"), "name", table.getName()), "description", table.getDescription())
                    .append(">\n");
            for (Column column : table.getColumns()) {
                xml.append("        <column");
                attribute(xml, "name", column.getName());
                attribute(xml, "primaryKey", column.isPrimaryKey() ? "true" : null);
                attribute(xml, "required", column.isRequired() ? "true" : null);
                attribute(xml, "autoIncrement", column.isAutoIncrement() ? "true" : null);
                attribute(xml, "type", column.getMappedType());
                attribute(xml, "size", column.getSize() == null ? null
                        : column.getSize() + (column.getScale() > 0 ? "," + column.getScale() : ""));
                attribute(xml, "default", column.getDefaultValue());
                attribute(xml, "description", column.getDescription()).append("/>\n");
            }
            for (ForeignKey fk : table.getForeignKeys()) {
                attribute(attribute(xml.append("        <foreign-key"), "name", fk.getName()), "foreignTable",
                        fk.getForeignTableName()).append(">\n");
                for (Reference reference : fk.getReferences()) {
                    attribute(attribute(xml.append("            <reference"), "local", reference.getLocalColumnName()),
                            "foreign", reference.getForeignColumnName()).append("/>\n");
                }
                xml.append("        </foreign-key>\n");
            }
            xml.append("    </table>\n");
        }
        return xml.append("</database>\n").toString();
    }

    private static StringBuilder attribute(StringBuilder xml, String name, String value) {
        if (value != null) {
            xml.append(' ').append(name).append("=\"").append(value.replace("&", "&amp;").replace("\"", "&quot;")
                    .replace("<", "&lt;").replace(">", "&gt;")).append('"');
        }
        return xml;
    }

    private static Column readColumn(XMLStreamReader xml) {
        Column column = new Column(xml.getAttributeValue(null, "name"),
                Boolean.parseBoolean(xml.getAttributeValue(null, "primaryKey")));
        column.setRequired(Boolean.parseBoolean(xml.getAttributeValue(null, "required")));
        column.setAutoIncrement(Boolean.parseBoolean(xml.getAttributeValue(null, "autoIncrement")));
        String type = xml.getAttributeValue(null, "type");
        if (type != null) {
            column.setMappedType(type);
            column.setJdbcTypeCode(column.getMappedTypeCode());
        }
        column.setSize(xml.getAttributeValue(null, "size"));
        column.setDefaultValue(xml.getAttributeValue(null, "default"));
        column.setDescription(xml.getAttributeValue(null, "description"));
        return column;
    }
}
