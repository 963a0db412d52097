/*
 * Runs each ConfigImporter found by ServiceLoaderUtil against a client configuration and logs each
 * run. A non-fatal exception is logged and counts as false. The companion returns true only if no
 * importer reported failure, and also returns true when none are found.
 */
package com.datastax.bdp.analytics.rm.util

import com.datastax.bdp.config.ClientConfiguration
import com.datastax.bdp.util.SystemContext
import com.typesafe.scalalogging.StrictLogging

import scala.util.control.NonFatal

trait ConfigImporter {
  def importConfiguration(source: ClientConfiguration)(implicit ctx: SystemContext): Unit
}

object ConfigImporter extends StrictLogging {

  def importConfiguration(source: ClientConfiguration)(implicit ctx: SystemContext): Boolean = {
    val result = ServiceLoaderUtil.getServices[ConfigImporter]() map { service =>
      try {
        logger.info(s"Applying configuration using ${service.getClass.getName} configuration importer")
        service.importConfiguration(source)
        true
      } catch {
        case NonFatal(ex) =>
          logger.error(s"Failed to apply configuration with importer ${service.getClass.getName}", ex)
          false
      }
    }
    result.forall(status => status)
  }
}
