/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.model;

import java.io.Serializable;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A column of a table. The mapped type code is the JDBC type the model means; the JDBC type code
 * and name are what the database reported when the column was read from it.
 */
public class Column implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private boolean primaryKey;

    private int primaryKeySequence;

    private boolean required;

    private boolean autoIncrement;

    private int mappedTypeCode = Types.VARCHAR;

    private int jdbcTypeCode;

    private String jdbcTypeName;

    private String size;

    private int sizeAsInt;

    private int scale;

    private int precisionRadix;

    private String defaultValue;

    private String description;

    private Map<String, PlatformColumn> platformColumns = new LinkedHashMap<>();

    public Column() {
    }

    public Column(String name) {
        this.name = name;
    }

    public Column(String name, boolean primaryKey) {
        this.name = name;
        this.primaryKey = primaryKey;
    }

    public Column(String name, boolean primaryKey, int typeCode, int size, int scale) {
        this(name, primaryKey);
        setMappedTypeCode(typeCode);
        if (size > 0) {
            setSizeAndScale(size, scale);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * The position of the column in the primary key, from 1; 0 when unknown.
     */
    public int getPrimaryKeySequence() {
        return primaryKeySequence;
    }

    public void setPrimaryKeySequence(int primaryKeySequence) {
        this.primaryKeySequence = primaryKeySequence;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    public int getMappedTypeCode() {
        return mappedTypeCode;
    }

    public void setMappedTypeCode(int mappedTypeCode) {
        this.mappedTypeCode = mappedTypeCode;
    }

    /**
     * The JDBC name of the mapped type, e.g. "VARCHAR".
     */
    public String getMappedType() {
        return TypeMap.getJdbcTypeName(mappedTypeCode);
    }

    /**
     * Sets the mapped type by its JDBC name; an unknown name leaves it unchanged.
     */
    public void setMappedType(String type) {
        Integer code = TypeMap.getJdbcTypeCode(type);
        if (code != null) {
            mappedTypeCode = code;
        }
    }

    public void setTypeCode(int typeCode) {
        setMappedTypeCode(typeCode);
    }

    public int getJdbcTypeCode() {
        return jdbcTypeCode;
    }

    public void setJdbcTypeCode(int jdbcTypeCode) {
        this.jdbcTypeCode = jdbcTypeCode;
    }

    public String getJdbcTypeName() {
        return jdbcTypeName;
    }

    public void setJdbcTypeName(String jdbcTypeName) {
        this.jdbcTypeName = jdbcTypeName;
    }

    public String getSize() {
        return size;
    }

    /**
     * Takes "size" or "size,scale"; null or blank clears the size.
     */
    public void setSize(String size) {
        if (size == null || size.isBlank()) {
            this.size = null;
            this.sizeAsInt = 0;
        } else {
            int comma = size.indexOf(',');
            if (comma > 0) {
                scale = Integer.parseInt(size.substring(comma + 1).trim());
                size = size.substring(0, comma);
            }
            this.size = size.trim();
            this.sizeAsInt = Integer.parseInt(this.size);
        }
    }

    public int getSizeAsInt() {
        return sizeAsInt;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setSizeAndScale(int size, int scale) {
        this.size = String.valueOf(size);
        this.sizeAsInt = size;
        this.scale = scale;
    }

    public int getPrecisionRadix() {
        return precisionRadix;
    }

    public void setPrecisionRadix(int precisionRadix) {
        this.precisionRadix = precisionRadix;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * By platform name.
     */
    public Map<String, PlatformColumn> getPlatformColumns() {
        return platformColumns;
    }

    public void addPlatformColumn(String platformName, PlatformColumn platformColumn) {
        platformColumns.put(platformName, platformColumn);
    }

    public boolean isOfBinaryType() {
        return TypeMap.isBinaryType(mappedTypeCode);
    }

    public boolean isOfTextType() {
        return TypeMap.isTextType(mappedTypeCode);
    }

    public boolean isOfNumericType() {
        return TypeMap.isNumericType(mappedTypeCode);
    }

    @Override
    public Column clone() {
        try {
            Column copy = (Column) super.clone();
            copy.platformColumns = new LinkedHashMap<>();
            platformColumns.forEach((k, v) -> copy.platformColumns.put(k, v.clone()));
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name + " " + getMappedType() + (size != null ? "(" + size + (scale > 0 ? "," + scale : "") + ")" : "");
    }
}
