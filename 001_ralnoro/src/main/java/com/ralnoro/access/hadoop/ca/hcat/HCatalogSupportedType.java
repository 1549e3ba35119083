package com.ralnoro.access.hadoop.ca.hcat;

import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;

/**
 * The column types of an HCatalog table, as the readers and writers switch on them. Hive 0.13 and
 * later describe a primitive column by its primitive category (BYTE, SHORT, LONG, ...); Hive 0.12
 * by its HCatFieldSchema type (TINYINT, SMALLINT, BIGINT, ...), so both spellings are constants.
 * Any type not listed here is UNKNOWN.
 */
public enum HCatalogSupportedType {
    /**
     * Names must match Hive's enum names exactly, since fromName looks them up with valueOf.
     */
    ARRAY, BIGINT, BINARY, BOOLEAN, BYTE, CHAR, DATE, DECIMAL, DOUBLE, FLOAT, INT, LONG, MAP, REAL,
    SHORT, SMALLINT, STRING, STRUCT, TIME, TIMESTAMP, TINYINT, UNKNOWN, VARCHAR, VOID;

    /**
     * Type of a Hive 0.13+ column. A column without primitive type information (a complex type)
     * is UNKNOWN.
     */
    public static HCatalogSupportedType fromSchemaType(PrimitiveTypeInfo typeInfo) {
        // Hive 0.13 tinyint has category BYTE, so it maps to BYTE, not TINYINT.
        return (typeInfo == null) ? UNKNOWN : fromName(typeInfo.getPrimitiveCategory().name());
    }

    /** Type of a Hive 0.12 column. */
    public static HCatalogSupportedType fromSchemaType(HCatFieldSchema.Type type) {
        return (type == null) ? UNKNOWN : fromName(type.name());
    }

    private static HCatalogSupportedType fromName(String name) {
        try {
            // valueOf is case sensitive and throws for an unlisted name, which is caught below.
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            // e.g. TIMESTAMPLOCALTZ or the interval types
            return UNKNOWN;
        }
    }
}
