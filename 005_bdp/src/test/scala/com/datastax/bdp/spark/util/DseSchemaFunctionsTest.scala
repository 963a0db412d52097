/*
 * Checks which keyspaces and tables count as user ones in a connector Schema, and how Cassandra
 * marshal types map to connector column types.
 */
package com.datastax.bdp.spark.util

import com.datastax.bdp.spark.util.DseSchemaFunctions._
import com.datastax.spark.connector.cql.{KeyspaceDef, Schema, TableDef}
import com.datastax.spark.connector.types._
import org.apache.cassandra.db.marshal
import org.junit.Assert._
import org.junit.Test

class DseSchemaFunctionsTest {

  @Test
  def userKeyspacesAndTables(): Unit = {
    val items = TableDef("shop", "items")
    // system and system_auth are expected to be filtered out as system keyspaces.
    val schema = Schema(Set(KeyspaceDef("system", Set(TableDef("system", "local"))), KeyspaceDef("system_auth", Set()),
      KeyspaceDef("shop", Set(items)), KeyspaceDef("System", Set())))
    // Matching is case-sensitive, so "System" is a user keyspace.
    assertEquals(Set("shop", "System"), schema.userKeyspaces.map(_.keyspaceName))
    // Only the tables of user keyspaces are listed; system.local is excluded.
    assertEquals(Set(items), schema.userTables)
  }

  @Test
  def columnTypesFromCassandraTypes(): Unit = {
    // The reversed clustering order on the map value is unwrapped to plain TextType, and the
    // frozen flag leaves no trace in the result.
    assertEquals(ListType(MapType(IntType, TextType)), toColumnType(marshal.ListType.getInstance(
      marshal.MapType.getInstance(marshal.Int32Type.instance, marshal.ReversedType.getInstance(marshal.UTF8Type.instance), true), true)))
    // CQL varint (IntegerType) maps to VarIntType, not IntType.
    assertEquals(SetType(VarIntType), toColumnType(marshal.SetType.getInstance(marshal.IntegerType.instance, false)))
    assertEquals(TimestampType, toColumnType(marshal.DateType.instance))
    // duration has no connector type here and is expected to fall back to BlobType.
    assertEquals(BlobType, toColumnType(marshal.DurationType.instance))
  }
}
