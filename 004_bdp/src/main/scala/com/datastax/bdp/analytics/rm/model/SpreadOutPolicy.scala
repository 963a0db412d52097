/*
 * Models three spread-out policies, each carrying an optional classifier, and builds one from its
 * name string. Each instance's name and the factory's match read the same companion constant, so
 * the two stay in step.
 */
package com.datastax.bdp.analytics.rm.model

sealed trait SpreadOutPolicy extends NamedEntity {
  def classifier: Option[String]
}

object SpreadOutPolicy {
  case class RackSpreadOutPolicy(classifier : Option[String] = None) extends SpreadOutPolicy {
    override def name: String = RackSpreadOutPolicy.name
  }

  object RackSpreadOutPolicy {
    final val name = "rack"
  }

  case class DCSpreadOutPolicy(classifier : Option[String] = None) extends SpreadOutPolicy {
    override def name: String = DCSpreadOutPolicy.name
  }

  object DCSpreadOutPolicy {
    final val name = "dc"
  }

  case class NodeSpreadOutPolicy(classifier : Option[String] = None) extends SpreadOutPolicy {
    override def name: String = NodeSpreadOutPolicy.name
  }

  object NodeSpreadOutPolicy {
    final val name = "node"
  }

  /**
   * Matching is exact and case-sensitive: "rack" gives RackSpreadOutPolicy, but "Rack" or any
   * other unlisted string throws scala.MatchError.
   */
  def apply(name: String,classifier : Option[String]): SpreadOutPolicy = {
    name match {
      case RackSpreadOutPolicy.name => RackSpreadOutPolicy(classifier)
      case DCSpreadOutPolicy.name => DCSpreadOutPolicy(classifier)
      case NodeSpreadOutPolicy.name => NodeSpreadOutPolicy(classifier)
    }
  }
}
