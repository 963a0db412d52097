package com.datastax.bdp.util

import com.datastax.driver.core.exceptions.{NoHostAvailableException, OperationTimedOutException}

object DriverUtil {

  /** True for the driver's transient failures to reach a node, which a later attempt may get past. */
  def isExceptionRecoverable(t: Throwable): Boolean = t match {
    case _: NoHostAvailableException | _: OperationTimedOutException => true
    case _ => false
  }
}
