package com.datastax.bdp.analytics.rm.model

/**
  * Defines how an application will be allocated and restarted.
  * There are the following allocation configurations to choose from:
  *
  *   - [[OneAllocationConfig]]: allocates one simple executor belonging to the given framework.
  *   - [[ManyAllocationConfig]]: allocates one or many simple executor belonging to the given framework.
  *   - [[AllAllocationConfig]]: allocates all executors possible belonging to the given framework.
  */
sealed trait AllocationConfig extends NamedEntity {

  /**
    * Some clustering related framework, like: Spark.
    */
  def framework: FrameworkId

  /**
    * Defines what compute resources a framework removes from DSE Max Resource
    * and allocates to an application running in the framework.
    */
  def allocationUnit: AllocationUnit

  /**
    * If an application is configured to be Stopped Manually then how many, from a set of retries, the Resource Manager should Start
    * this application.
    */
  def restartPolicy: RestartPolicy

  /**
    * Defines the conditions that should be met for an application to be Stopped Automatically.
    * (eg.: an api endpoint should be provided where a client can request a STOP of an application)
    */
  def stopPolicy: StopPolicy

  /**
    * Defines the Applications that should be started before this one is started.
    */
  def dependencies: List[AppId]

  /**
   * Replaces the whole list rather than appending to it. The result is a new config of the same
   * concrete variant, and the receiver is left unchanged.
   */
  def withDependencies(dependencies: List[AppId]): AllocationConfig

  /**
    * Defines what workpool the application belongs to.
    */
  def workpool: WorkpoolId
}

/**
  * Allocates one or many `Executors` belonging to the given `Framework`.
  * The number of allocated `Executors` depends on the current state of the cluster.
  * The more resources that are available the more the Resource Manager will try to squeeze into
  * the maximum number of executors set by `maxExecutors`. The Resource Manager will not start the app unless
  * it can allocate at least the number of executors set by `minExecutors`.
  *
  * @param spreadOutPolicy the ``spread out`` policy to be applied. See [[com.datastax.bdp.analytics.rm.model.SpreadOutPolicy]].
  * @param allowCoalescing defines if the policy defined by `spreadOutPolicy` can be relaxed if it cannot be satisfied at the time of allocation.
  */
case class ManyAllocationConfig(framework: FrameworkId,
                                allocationUnit: AllocationUnit,
                                restartPolicy: RestartPolicy = RestartPolicy.OnFailureRestartPolicy,
                                stopPolicy: StopPolicy = StopPolicy.AutomaticStopPolicy,
                                workpool: WorkpoolId = WorkpoolId.Default,
                                minExecutors: Option[Int] = Some(1),
                                maxExecutors: Option[Int] = None,
                                spreadOutPolicy: SpreadOutPolicy = SpreadOutPolicy.DCSpreadOutPolicy(None),
                                allowCoalescing: Boolean = false,
                                dependencies: List[AppId] = Nil) extends AllocationConfig {
  /**
   * The name comes from the companion so that instances and code that matches on the constant
   * share one string.
   */
  override val name = ManyAllocationConfig.name

  /**
   * None falls back to 1, the same as the constructor default, so an omitted and an explicit None
   * value both require at least one executor. A value inside Some is returned as given; nothing
   * here checks it against zero or against maxExecutors.
   */
  def minExecutorsOrDefault: Int = minExecutors.getOrElse(1)

  /**
   * The copy keeps every other field, including the executor bounds and the spread-out settings.
   */
  override def withDependencies(dependencies: List[AppId]): AllocationConfig = this.copy(dependencies = dependencies)
}

object ManyAllocationConfig {
  /**
   * Tells the three variants of the sealed trait apart, so it must stay distinct from "one" and
   * "all".
   */
  final val name = "many"
}

/**
  * Allocates a `Simple Executor`, as defined by `allocationUnit` with a `spreadOutPolicy`,
  * once and only once belonging to the given `Framework`.
  */
case class OneAllocationConfig(framework: FrameworkId,
                               allocationUnit: AllocationUnit,
                               restartPolicy: RestartPolicy = RestartPolicy.OnFailureRestartPolicy,
                               stopPolicy: StopPolicy = StopPolicy.ManualStopPolicy,
                               workpool: WorkpoolId = WorkpoolId.Default,
                               spreadOutPolicy: SpreadOutPolicy = SpreadOutPolicy.NodeSpreadOutPolicy(None),
                               dependencies: List[AppId] = Nil) extends AllocationConfig {
  override val name = OneAllocationConfig.name

  /**
   * The copy keeps the spread-out policy and the other fields.
   */
  override def withDependencies(dependencies: List[AppId]): AllocationConfig = this.copy(dependencies = dependencies)
}

object OneAllocationConfig {
  final val name = "one"
}

/**
  * Allocates as many as possible `Simple Executor`, as defined by `allocationUnits`, belonging to the given `Framework`.
  */
case class AllAllocationConfig(framework: FrameworkId,
                               allocationUnit: AllocationUnit,
                               restartPolicy: RestartPolicy = RestartPolicy.AlwaysRestartPolicy,
                               stopPolicy: StopPolicy = StopPolicy.ManualStopPolicy,
                               workpool: WorkpoolId = WorkpoolId.Default,
                               dependencies: List[AppId] = Nil) extends AllocationConfig {
  /**
   * This variant has no executor bounds and no spread-out policy. Unlike the other two variants,
   * it defaults to restarting always.
   */
  override val name = AllAllocationConfig.name

  override def withDependencies(dependencies: List[AppId]): AllocationConfig = this.copy(dependencies = dependencies)
}

object AllAllocationConfig {
  final val name = "all"
}
