/*
 * Typed read access by ordinal for Spark's internal data: primitive getters, plus getters for
 * decimals, strings, binary, intervals, structs, arrays and maps. Primitive returns cannot signal
 * null, so isNullAt is the check for a missing value. getDecimal takes the precision and scale,
 * getStruct takes the field count, and get takes a DataType to read any type.
 */
package org.apache.spark.sql.catalyst.expressions;

import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.types.ArrayData;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.Decimal;
import org.apache.spark.sql.types.MapData;
import org.apache.spark.unsafe.types.CalendarInterval;
import org.apache.spark.unsafe.types.UTF8String;

/**
 * A getter interface which exposes specialized methods for the primitive type data.
 */
public interface SpecializedGetters {
  boolean isNullAt(int ordinal);
  boolean getBoolean(int ordinal);
  byte getByte(int ordinal);
  short getShort(int ordinal);
  int getInt(int ordinal);
  long getLong(int ordinal);
  float getFloat(int ordinal);
  double getDouble(int ordinal);
  Decimal getDecimal(int ordinal, int precision, int scale);
  UTF8String getUTF8String(int ordinal);
  byte[] getBinary(int ordinal);
  CalendarInterval getInterval(int ordinal);
  InternalRow getStruct(int ordinal, int numFields);
  ArrayData getArray(int ordinal);
  MapData getMap(int ordinal);
  Object get(int ordinal, DataType dataType);
}
