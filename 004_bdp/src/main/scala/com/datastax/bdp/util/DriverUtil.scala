package com.datastax.bdp.util

import com.datastax.driver.core.exceptions.NoHostAvailableException

object DriverUtil {

  /** True for the driver's transient failure to reach a node, which a later attempt may get past. */
  def isExceptionRecoverable(t: Throwable): Boolean = t.isInstanceOf[NoHostAvailableException]
}
