/*
 * Default public and private port numbers for the DseFs service.
 */
package com.datastax.bdp.fs

object DseFsConstants {

  val DefaultPublicDseFsPort = 5598
  val DefaultPrivateDseFsPort = 5599
}
