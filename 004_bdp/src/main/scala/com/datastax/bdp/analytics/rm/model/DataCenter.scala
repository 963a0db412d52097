/*
 * Case-insensitive data center name: equality, hashing and printing all use the lower-cased name,
 * so "DC1" equals "dc1".
 */
package com.datastax.bdp.analytics.rm.model

case class DataCenter(val name: String) {
  lazy val lowerCasedName = name.toLowerCase

  override def equals(obj: scala.Any): Boolean = obj match {
    case dc: DataCenter => this.lowerCasedName == dc.lowerCasedName
    case _ => false
  }

  override def hashCode(): Int = lowerCasedName.hashCode

  override def toString(): String = lowerCasedName
}
