package com.datastax.bdp.util

/**
 * Type-level checks resolved at compile time.
 */
trait TypeOpsSupport {

  /** Evidence that A is not a subtype of B: for a subtype two implicits match and neither is chosen. */
  sealed trait IsNotSubclassOf[A, B]

  implicit def isNotSubclassOf[A, B]: IsNotSubclassOf[A, B] = new IsNotSubclassOf[A, B] {}

  implicit def isSubclassOfAmbiguity1[A, B >: A]: IsNotSubclassOf[A, B] = sys.error("unreachable")

  implicit def isSubclassOfAmbiguity2[A, B >: A]: IsNotSubclassOf[A, B] = sys.error("unreachable")
}
