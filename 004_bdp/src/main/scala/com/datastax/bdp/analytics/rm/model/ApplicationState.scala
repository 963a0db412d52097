/*
 * Closed set of application states, each with a name string that apply maps back to its state
 * object.
 */
package com.datastax.bdp.analytics.rm.model

sealed trait ApplicationState extends NamedEntity

object ApplicationState {

  case object Waiting extends ApplicationState {
    override val name: String = "waiting"
  }

  case object Running extends ApplicationState {
    override val name: String = "running"
  }

  case object Finished extends ApplicationState {
    override val name: String = "finished"
  }

  case object WaitingForDependency extends ApplicationState {
    override val name: String = "waiting for dependency"
  }

  /**
   * Compares the name against each state's name, case-sensitively; any other string, such as
   * "Waiting", throws a MatchError.
   */
  def apply(name: String): ApplicationState =
    name match {
      case Waiting.name  => Waiting
      case Running.name  => Running
      case Finished.name => Finished
      case WaitingForDependency.name =>  WaitingForDependency
    }
}
