// Stand-in of the Spark connector's column types (see README): the CQL types a column can have.
package com.datastax.spark.connector.types

import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.{Date, UUID}

/**
 * Unlike the connector's ColumnType, this declares no members, and there are no date, time,
 * smallint or tinyint types.
 */
trait ColumnType[T]

case object TextType extends ColumnType[String]
case object AsciiType extends ColumnType[String]
case object IntType extends ColumnType[Int]
case object BigIntType extends ColumnType[Long]
case object VarIntType extends ColumnType[BigInt]
case object CounterType extends ColumnType[Long]
case object FloatType extends ColumnType[Float]
case object DoubleType extends ColumnType[Double]
case object BooleanType extends ColumnType[Boolean]
case object DecimalType extends ColumnType[BigDecimal]
case object TimestampType extends ColumnType[Date]
case object InetType extends ColumnType[InetAddress]
case object UUIDType extends ColumnType[UUID]
case object TimeUUIDType extends ColumnType[UUID]
case object BlobType extends ColumnType[ByteBuffer]

case class ListType[T](elemType: ColumnType[T]) extends ColumnType[Vector[T]]
case class SetType[T](elemType: ColumnType[T]) extends ColumnType[Set[T]]
case class MapType[K, V](keyType: ColumnType[K], valueType: ColumnType[V]) extends ColumnType[Map[K, V]]
