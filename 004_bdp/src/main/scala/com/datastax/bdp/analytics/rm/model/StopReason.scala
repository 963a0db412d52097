/*
 * Classifies how a process stopped, either from its exit code plus whether a signal was sent, or
 * back from a stored name string; every reason exposes a name, and only FailedToStart also carries
 * the throwable.
 */
package com.datastax.bdp.analytics.rm.model

import scala.annotation.switch

sealed trait StopReason extends NamedEntity

object StopReason {

  def fromExitCode(exitCode: Int, signalled: Boolean): StopReason = {
    exitCode match {
      case code if code == 0 =>
        Exited
      // special case for external SIGKILLs
      case code if code == 137 && !signalled =>
        External
      // signal caught or terminated
      case code if code == 1 + 128 || code == 2 + 128 || code == 9 + 128 || code == 15 + 128 =>
        BySignal
      case _ =>
        DueToFailure
    }
  }

  case object BySignal extends StopReason {
    override val name: String = "by_signal"
  }

  case object External extends StopReason {
    override val name: String = "external"
  }

  case object Exited extends StopReason {
    override val name: String = "exited"
  }

  case object DueToFailure extends StopReason {
    override val name: String = "due_to_failure"
  }

  case object Unknown extends StopReason {
    override val name: String = "unknown"
  }

  case class FailedToStart(t: Throwable) extends StopReason {
    override def name: String = FailedToStart.name
  }

  object FailedToStart {
    final val name: String = "failed_to_start"
  }

  /**
   * The throwable is evaluated only for failed_to_start, where None makes get throw; a name not
   * listed fails with a MatchError.
   */
  def apply(name: String, t: => Option[Throwable]): StopReason = {
    (name: @switch) match {
      case BySignal.name => BySignal
      case External.name => External
      case Exited.name => Exited
      case DueToFailure.name => DueToFailure
      case Unknown.name => Unknown
      case FailedToStart.name => FailedToStart(t.get)
    }
  }

}
