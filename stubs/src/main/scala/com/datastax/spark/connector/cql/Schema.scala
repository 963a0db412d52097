// Stand-in of the Spark connector's schema classes (see README): keyspaces and their tables, read
// from the driver stand-in's Metadata.
package com.datastax.spark.connector.cql

import scala.collection.JavaConverters._

case class TableDef(keyspaceName: String, tableName: String)

case class KeyspaceDef(keyspaceName: String, tables: Set[TableDef])

case class Schema(keyspaces: Set[KeyspaceDef]) {
  lazy val keyspaceByName: Map[String, KeyspaceDef] = keyspaces.map(k => k.keyspaceName -> k).toMap
  lazy val tables: Set[TableDef] = keyspaces.flatMap(_.tables)
}

object Schema {
  def fromCassandra(connector: CassandraConnector): Schema = connector.withSessionDo { session =>
    Schema(session.getCluster.getMetadata.getKeyspaces.asScala.map(keyspace =>
      KeyspaceDef(keyspace.getName, keyspace.getTables.asScala.map(table => TableDef(keyspace.getName, table.getName)).toSet)).toSet)
  }
}
