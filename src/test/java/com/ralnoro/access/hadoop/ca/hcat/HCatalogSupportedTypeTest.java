package com.ralnoro.access.hadoop.ca.hcat;

import static org.junit.Assert.assertEquals;

import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;
import org.junit.Test;

public class HCatalogSupportedTypeTest {

  /** Both spellings of a Hive type resolve; a type the readers do not know is UNKNOWN, which they reject. */
  @Test
  public void hiveTypesMapToTheTypesTheReadersSwitchOn() {
    // The TypeInfo overload and the HCatFieldSchema.Type overload each resolve: BYTE here, TINYINT
    // on the next line.
    assertEquals(HCatalogSupportedType.BYTE, HCatalogSupportedType.fromSchemaType(TypeInfoFactory.byteTypeInfo));
    assertEquals(HCatalogSupportedType.TINYINT, HCatalogSupportedType.fromSchemaType(HCatFieldSchema.Type.TINYINT));
    assertEquals(HCatalogSupportedType.VARCHAR, HCatalogSupportedType.fromSchemaType(TypeInfoFactory.getVarcharTypeInfo(10)));
    // An interval type has no entry, so the lookup returns UNKNOWN rather than throwing.
    assertEquals(HCatalogSupportedType.UNKNOWN, HCatalogSupportedType.fromSchemaType(TypeInfoFactory.intervalDayTimeTypeInfo));
  }
}
