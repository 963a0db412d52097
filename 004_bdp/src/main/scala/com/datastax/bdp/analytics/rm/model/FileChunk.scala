/*
 * Carries a chunk of file bytes along with its from, to and size values.
 */
package com.datastax.bdp.analytics.rm.model

case class FileChunk(from: Long, to: Long, size: Long, content: Array[Byte])
