package com.datastax.bdp.analytics.rm.model

// TODO: align code style to rest of the codebase. Scala collections are not preferred to DSE/Cassandra ones. Functional code is not preferred to (simpler) procedural/imperative approach
case class AppConfig(name: String, user: DseUser, allocationConfig: AllocationConfig, executionConfig: ExecutionConfig)
