/*
 * Separates user keyspaces and tables from system ones in a Spark Cassandra connector schema, and
 * converts Cassandra marshal types into connector column types. The filters only compare keyspace
 * names against a fixed set. Importing the companion's implicit conversion lets a plain Schema
 * call these filters directly. Type conversion recurses through collection and reversed types
 * until it reaches a class lookup.
 */
package com.datastax.bdp.spark.util

import org.apache.cassandra.db.marshal
import org.apache.cassandra.db.marshal.AbstractType

import com.datastax.spark.connector.cql.{Schema, KeyspaceDef, TableDef}
import com.datastax.spark.connector.types._

class DseSchemaFunctions(schema: Schema) {

  /**
   * Names must match exactly, including case, to count as system keyspaces.
   */
  private val systemKeyspaces: Set[String] = Set(
    "system", "system_traces", "dse_system", "dse_security", "cfs", "cfs_archive", "system_auth")

  def isSystemKeyspace(keyspaceName: String): Boolean =
    systemKeyspaces.contains(keyspaceName)

  def isSystemKeyspace(keyspace: KeyspaceDef): Boolean =
    systemKeyspaces.contains(keyspace.keyspaceName)

  /**
   * Lazy members are computed once, on first access, from the schema given to the constructor.
   */
  lazy val userKeyspaces: Set[KeyspaceDef] =
    schema.keyspaces.filterNot(isSystemKeyspace)

  lazy val userKeyspaceByName: Map[String, KeyspaceDef] =
    schema.keyspaceByName.filterKeys(!isSystemKeyspace(_))

  lazy val userTables: Set[TableDef] =
    // Tables are judged by their keyspace name, so every table in "cfs" is excluded.
    schema.tables.filterNot(t => isSystemKeyspace(t.keyspaceName))

}

object DseSchemaFunctions {
  /**
   * With this imported, schema.userTables compiles on a plain Schema.
   */
  implicit def dseSchemaFunctions(schema: Schema) = new DseSchemaFunctions(schema)

  private[spark] def toColumnType(cassandraType: AbstractType[_]): ColumnType[_] = {
    cassandraType match {
      // Element types are converted recursively, so a list of UTF8Type becomes ListType(TextType).
      case listType: marshal.ListType[_] => ListType(toColumnType(listType.getElementsType))
      case setType: marshal.SetType[_] => SetType(toColumnType(setType.getElementsType))
      case mapType: marshal.MapType[_, _] => MapType(toColumnType(mapType.getKeysType), toColumnType(mapType.getValuesType))
      // Reversed types used for descending clustering are unwrapped and mapped as their base type.
      case reversed: marshal.ReversedType[_] => toColumnType(reversed.baseType)
      // The lookup uses the exact runtime class, so an unlisted subclass gets the default.
      case other => primitiveTypeMap(other.getClass)
    }
  }

  // Types not listed here map to BlobType
  private val primitiveTypeMap = Map[Class[_], ColumnType[_]](
    classOf[marshal.UTF8Type] -> TextType,
    classOf[marshal.AsciiType] -> AsciiType,
    classOf[marshal.Int32Type] -> IntType,
    classOf[marshal.LongType] -> BigIntType,
    classOf[marshal.FloatType] -> FloatType,
    classOf[marshal.DoubleType] -> DoubleType,
    classOf[marshal.BooleanType] -> BooleanType,
    classOf[marshal.IntegerType] -> VarIntType,
    classOf[marshal.DecimalType] -> DecimalType,
    classOf[marshal.DateType] -> TimestampType,
    classOf[marshal.TimestampType] -> TimestampType,
    classOf[marshal.InetAddressType] -> InetType,
    classOf[marshal.UUIDType] -> UUIDType,
    classOf[marshal.BytesType] -> BlobType,
    classOf[marshal.CounterColumnType] -> CounterType,
    classOf[marshal.TimeUUIDType] -> TimeUUIDType
  ).withDefaultValue(BlobType)
}
