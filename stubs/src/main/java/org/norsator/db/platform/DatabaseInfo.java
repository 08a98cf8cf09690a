/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform;

import java.util.HashMap;
import java.util.Map;

import org.norsator.db.model.TypeMap;

/**
 * What the DDL and DML of one database look like: native type names, default sizes, quoting and
 * the features it has. A type with no native mapping is written by its JDBC name.
 */
public class DatabaseInfo {

    private final Map<Integer, String> nativeTypes = new HashMap<>();

    private final Map<Integer, Integer> targetJdbcTypes = new HashMap<>();

    private final Map<Integer, Integer> defaultSizes = new HashMap<>();

    private final Map<Integer, Boolean> nullDefaults = new HashMap<>();

    private String delimiterToken = "\"";

    private final String catalogSeparator = ".";

    private final String schemaSeparator = ".";

    private String binaryQuoteStart = "'";

    private String binaryQuoteEnd = "'";

    private int maxIdentifierLength = -1;

    private boolean delimitedIdentifiersSupported = true;

    private boolean foreignKeysSupported = true;

    private boolean primaryKeyEmbedded = true;

    private boolean indicesSupported = true;

    private boolean uniqueEmbedded = true;

    private boolean autoIncrementUpdateAllowed = true;

    private boolean nonPKIdentityColumnsSupported = true;

    private boolean identityStatusReadingSupported = true;

    private boolean identityOverrideAllowed = true;

    private boolean defaultValueUsedForIdentitySpec = false;

    private boolean generatedColumnsSupported = true;

    private boolean triggersContainJava = false;

    private boolean defaultValuesForLongTypesSupported = true;

    private boolean nonBlankCharColumnSpacePadded = true;

    private boolean blankCharColumnSpacePadded = true;

    private boolean charColumnSpaceTrimmed = false;

    private boolean emptyStringNulled = false;

    private boolean requiresAutoCommitForDdl = false;

    private boolean dateOverridesToTimestamp = false;

    private boolean storesUpperCaseIdentifiers = false;

    private boolean canDeleteUsingExists = true;

    private boolean storesLowerCaseIdentifiers = false;

    public void addNativeTypeMapping(int jdbcTypeCode, String nativeType) {
        nativeTypes.put(jdbcTypeCode, nativeType);
    }

    /**
     * The native type, and the JDBC type that a column of it reads back as.
     */
    public void addNativeTypeMapping(int jdbcTypeCode, String nativeType, int targetJdbcTypeCode) {
        nativeTypes.put(jdbcTypeCode, nativeType);
        targetJdbcTypes.put(jdbcTypeCode, targetJdbcTypeCode);
    }

    /**
     * As above, by JDBC type names; a name that is no JDBC type is ignored.
     */
    public void addNativeTypeMapping(String jdbcTypeName, String nativeType, String targetJdbcTypeName) {
        Integer code = TypeMap.getJdbcTypeCode(jdbcTypeName);
        Integer target = TypeMap.getJdbcTypeCode(targetJdbcTypeName);
        if (code != null && target != null) {
            addNativeTypeMapping(code, nativeType, target);
        }
    }

    public String getNativeType(int jdbcTypeCode) {
        String nativeType = nativeTypes.get(jdbcTypeCode);
        return nativeType != null ? nativeType : TypeMap.getJdbcTypeName(jdbcTypeCode);
    }

    public int getTargetJdbcType(int jdbcTypeCode) {
        return targetJdbcTypes.getOrDefault(jdbcTypeCode, jdbcTypeCode);
    }

    public void setDefaultSize(int jdbcTypeCode, int size) {
        defaultSizes.put(jdbcTypeCode, size);
    }

    /**
     * The size written for a column of the type that has none; null when there is no default.
     */
    public Integer getDefaultSize(int jdbcTypeCode) {
        return defaultSizes.get(jdbcTypeCode);
    }

    public void setHasNullDefault(int jdbcTypeCode, boolean hasNullDefault) {
        nullDefaults.put(jdbcTypeCode, hasNullDefault);
    }

    public String getDelimiterToken() {
        return delimiterToken;
    }

    public void setDelimiterToken(String delimiterToken) {
        this.delimiterToken = delimiterToken;
    }

    public String getCatalogSeparator() {
        return catalogSeparator;
    }

    public String getSchemaSeparator() {
        return schemaSeparator;
    }

    public String getBinaryQuoteStart() {
        return binaryQuoteStart;
    }

    public void setBinaryQuoteStart(String binaryQuoteStart) {
        this.binaryQuoteStart = binaryQuoteStart;
    }

    public String getBinaryQuoteEnd() {
        return binaryQuoteEnd;
    }

    public void setBinaryQuoteEnd(String binaryQuoteEnd) {
        this.binaryQuoteEnd = binaryQuoteEnd;
    }

    public int getMaxIdentifierLength() {
        return maxIdentifierLength;
    }

    public void setMaxIdentifierLength(int maxIdentifierLength) {
        this.maxIdentifierLength = maxIdentifierLength;
    }

    public boolean isDelimitedIdentifiersSupported() {
        return delimitedIdentifiersSupported;
    }

    public void setDelimitedIdentifiersSupported(boolean delimitedIdentifiersSupported) {
        this.delimitedIdentifiersSupported = delimitedIdentifiersSupported;
    }

    public boolean isForeignKeysSupported() {
        return foreignKeysSupported;
    }

    public void setForeignKeysSupported(boolean foreignKeysSupported) {
        this.foreignKeysSupported = foreignKeysSupported;
    }

    public boolean isPrimaryKeyEmbedded() {
        return primaryKeyEmbedded;
    }

    public void setPrimaryKeyEmbedded(boolean primaryKeyEmbedded) {
        this.primaryKeyEmbedded = primaryKeyEmbedded;
    }

    public void setIndicesSupported(boolean indicesSupported) {
        this.indicesSupported = indicesSupported;
    }

    public void setUniqueEmbedded(boolean uniqueEmbedded) {
        this.uniqueEmbedded = uniqueEmbedded;
    }

    public void setAutoIncrementUpdateAllowed(boolean autoIncrementUpdateAllowed) {
        this.autoIncrementUpdateAllowed = autoIncrementUpdateAllowed;
    }

    public void setNonPKIdentityColumnsSupported(boolean nonPKIdentityColumnsSupported) {
        this.nonPKIdentityColumnsSupported = nonPKIdentityColumnsSupported;
    }

    public void setIdentityStatusReadingSupported(boolean identityStatusReadingSupported) {
        this.identityStatusReadingSupported = identityStatusReadingSupported;
    }

    public void setIdentityOverrideAllowed(boolean identityOverrideAllowed) {
        this.identityOverrideAllowed = identityOverrideAllowed;
    }

    public void setDefaultValueUsedForIdentitySpec(boolean defaultValueUsedForIdentitySpec) {
        this.defaultValueUsedForIdentitySpec = defaultValueUsedForIdentitySpec;
    }

    public void setGeneratedColumnsSupported(boolean generatedColumnsSupported) {
        this.generatedColumnsSupported = generatedColumnsSupported;
    }

    public void setTriggersContainJava(boolean triggersContainJava) {
        this.triggersContainJava = triggersContainJava;
    }

    public boolean isDefaultValuesForLongTypesSupported() {
        return defaultValuesForLongTypesSupported;
    }

    public void setDefaultValuesForLongTypesSupported(boolean defaultValuesForLongTypesSupported) {
        this.defaultValuesForLongTypesSupported = defaultValuesForLongTypesSupported;
    }

    public void setNonBlankCharColumnSpacePadded(boolean nonBlankCharColumnSpacePadded) {
        this.nonBlankCharColumnSpacePadded = nonBlankCharColumnSpacePadded;
    }

    public void setBlankCharColumnSpacePadded(boolean blankCharColumnSpacePadded) {
        this.blankCharColumnSpacePadded = blankCharColumnSpacePadded;
    }

    public void setCharColumnSpaceTrimmed(boolean charColumnSpaceTrimmed) {
        this.charColumnSpaceTrimmed = charColumnSpaceTrimmed;
    }

    public void setEmptyStringNulled(boolean emptyStringNulled) {
        this.emptyStringNulled = emptyStringNulled;
    }

    public void setRequiresAutoCommitForDdl(boolean requiresAutoCommitForDdl) {
        this.requiresAutoCommitForDdl = requiresAutoCommitForDdl;
    }

    public void setDateOverridesToTimestamp(boolean dateOverridesToTimestamp) {
        this.dateOverridesToTimestamp = dateOverridesToTimestamp;
    }

    public boolean isStoresUpperCaseIdentifiers() {
        return storesUpperCaseIdentifiers;
    }

    public void setStoresUpperCaseIdentifiers(boolean storesUpperCaseIdentifiers) {
        this.storesUpperCaseIdentifiers = storesUpperCaseIdentifiers;
    }

    public boolean isStoresLowerCaseIdentifiers() {
        return storesLowerCaseIdentifiers;
    }

    public void setStoresLowerCaseIdentifiers(boolean storesLowerCaseIdentifiers) {
        this.storesLowerCaseIdentifiers = storesLowerCaseIdentifiers;
    }

    /**
     * Whether a statement may use "not exists" on a subquery of the table it changes.
     */
    public boolean canDeleteUsingExists() {
        return canDeleteUsingExists;
    }

    public void setCanDeleteUsingExists(boolean canDeleteUsingExists) {
        this.canDeleteUsingExists = canDeleteUsingExists;
    }
}
