/*
 * Checks the model's value types by their observable rules: arithmetic and ordering on memory and
 * core amounts, how one allocation unit is chosen for a set of requests, conversion between text
 * and amounts, exit codes or named states, and equality of identifiers and configs. Every test
 * builds values directly and compares them with assertEquals, so each assertion fixes one rule of
 * the type it uses. Memory amounts come from the gb, mb, kb and b suffixes imported from Memory.
 */
package com.datastax.bdp.analytics.rm.model

import java.util.UUID

import com.datastax.bdp.analytics.rm.model.Memory._
import com.datastax.bdp.analytics.rm.model.SpreadOutPolicy._
import com.datastax.bdp.analytics.rm.model.StopReason._
import org.junit.Assert._
import org.junit.Test

class ModelTest {

  /**
   * Shorthand for a unit of gb gigabytes and the given cores.
   */
  private def unit(gb: Long, cores: Int) = AllocationUnit(gb.gb, Cores(cores))

  @Test
  def allocationUnitArithmetic(): Unit = {
    // Division gives how many times the divisor fits; here both 8/2 and 4/1 are 4.
    assertEquals(4.0, unit(8, 4) / unit(2, 1), 0.0)
    // Subtraction is None when a part would go below zero, as 1 GB minus 2 GB does.
    assertEquals(Some(unit(3, 1)), unit(4, 2) - unit(1, 1))
    assertEquals(None, unit(1, 1) - unit(2, 1))
    // min and max work on each part alone: min of (4,1) and (2,3) is (2,1), max is (4,3).
    assertEquals(unit(2, 1), unit(4, 1) min unit(2, 3))
    assertEquals(unit(4, 3), unit(4, 1) max unit(2, 3))
    // Multiplying scales both parts: (4,2)*2 + (1,1) is (9,5).
    assertEquals(unit(9, 5), unit(4, 2) * 2 + unit(1, 1))
  }

  @Test
  def computeOptimum(): Unit = {
    // With no requests the optimum is 512 MB and one core.
    assertEquals(AllocationUnit(512.mb, Cores(1)), AllocationUnit.computeOptimum(Nil))
    // Uniform requests are capped at the maximum memory, not on cores.
    assertEquals(unit(32, 6), AllocationUnit.computeOptimum(Seq(unit(64, 6), unit(64, 6))))
    // exactMemory replaces the chosen memory and exactCores the chosen cores, while the other part
    // is chosen as it would be without them, 32 GB here.
    assertEquals(unit(48, 6), AllocationUnit.computeOptimum(Seq(unit(64, 6)), exactMemory = Some(48.gb)))
    assertEquals(unit(32, 2), AllocationUnit.computeOptimum(Seq(unit(64, 6)), exactCores = Some(Cores(2))))
    // (2 GB, 1 core) fits five times into both requests, (8 GB, 4 cores) only once.
    assertEquals(unit(2, 1), AllocationUnit.computeOptimum(Seq(unit(8, 4), unit(2, 1))))
  }

  @Test
  def memoryAndCores(): Unit = {
    // A single-letter suffix in either case picks the unit, no suffix means bytes, and "2gb" is
    // rejected.
    assertEquals(2.gb, Memory.fromString("2G"))
    assertEquals(1536.mb, Memory.fromString("1536m"))
    assertEquals(100.b, Memory.fromString("100"))
    try { Memory.fromString("2gb"); fail() } catch { case _: IllegalArgumentException => }
    // render uses the largest unit that divides the amount exactly, so 1536 MB stays "1536m" and
    // 1025 bytes stays "1025b"; renderForJVM drops the suffix for bytes.
    assertEquals(List("3g", "1536m", "2k", "1025b"), List(3.gb, 1536.mb, 2.kb, 1025.b).map(_.render))
    assertEquals(List("3g", "1025"), List(3.gb, 1025.b).map(_.renderForJVM))
    // Core division is integer division: 7/2 is 3.
    assertEquals(3, Cores(7) / Cores(2))
    assertTrue(Cores(2) < Cores(3))
    try { Cores(-1); fail() } catch { case _: IllegalArgumentException => }
  }

  @Test
  def stopReasonFromExitCode(): Unit = {
    // Exit code 0 is Exited and 1 is DueToFailure; 137 is External unless the process was
    // signalled, while 129 is BySignal either way.
    assertEquals(Exited, StopReason.fromExitCode(0, signalled = false))
    assertEquals(External, StopReason.fromExitCode(137, signalled = false))
    assertEquals(BySignal, StopReason.fromExitCode(137, signalled = true))
    assertEquals(BySignal, StopReason.fromExitCode(129, signalled = false))
    assertEquals(DueToFailure, StopReason.fromExitCode(1, signalled = false))
  }

  @Test
  def namedEntitiesFromTheirNames(): Unit = {
    val t = new IllegalStateException("x")
    assertEquals(FailedToStart(t), StopReason("failed_to_start", Some(t)))
    // The second argument is passed by name and not evaluated for "exited", so the AssertionError
    // is never thrown.
    assertEquals(Exited, StopReason("exited", throw new AssertionError("not evaluated")))
    assertEquals(RestartPolicy.OnFailureRestartPolicy, RestartPolicy("on_failure"))
    assertEquals(StopPolicy.ManualStopPolicy, StopPolicy("explicit"))
    assertEquals(RackSpreadOutPolicy(Some("c")), SpreadOutPolicy("rack", Some("c")))
    assertEquals(ApplicationState.WaitingForDependency, ApplicationState("waiting for dependency"))
    // A name with no match fails with MatchError in every one of these lookups.
    for (unknown <- Seq(() => RestartPolicy("Never"), () => StopPolicy("x"), () => ApplicationState("stopped"),
                        () => SpreadOutPolicy("zone", None), () => StopReason("x", None))) {
      try { unknown(); fail() } catch { case _: MatchError => }
    }
  }

  @Test
  def appStatusWaitingTime(): Unit = {
    // The expected values fit the fourth argument minus the first and second: 2000-1000-300 is
    // 700; a fifth argument takes the fourth's place, 1500-1000-300 is 200; 1500-1000-900 is
    // negative and gives 0.
    assertEquals(700L, AppStatus(ApplicationState.Running, 1000, 300, 2000).waitingTimeMillis)
    assertEquals(200L, AppStatus(ApplicationState.Finished, 1000, 300, 2000, Some(1500)).waitingTimeMillis)
    assertEquals(0L, AppStatus(ApplicationState.Finished, 1000, 900, 1500).waitingTimeMillis)
    // An incoming application has not waited yet.
    assertEquals(0L, AppStatus.incomingApplication(5).waitingTimeMillis)
  }

  @Test
  def identifiers(): Unit = {
    // DataCenter names compare without regard to case, for equality and hashing alike.
    assertEquals(Map(DataCenter("DC1") -> 1).get(DataCenter("dc1")), Some(1))
    assertNotEquals(DataCenter("dc1"), DataCenter("dc2"))
    val text = UUID.randomUUID().toString
    assertEquals(text, AppId(text).toString)
    assertEquals(UUID.fromString(text), NodeId(text).id)
    assertEquals(UUID.fromString(text), RunnerId(text).id)
    // RunnerId() makes a new random id on each call, and text that is not a UUID is rejected.
    assertNotEquals(RunnerId(), RunnerId())
    try { NodeId("not-a-uuid"); fail() } catch { case _: IllegalArgumentException => }
  }

  @Test
  def workpoolsAndAllocationConfigs(): Unit = {
    // The short Workpool constructor takes cores before memory and uses the Fair planning policy.
    assertEquals(Workpool(WorkpoolId("etl"), unit(4, 2), PlanningPolicyId.Fair), Workpool("etl", Cores(2), 4.gb))
    val framework = FrameworkId("spark")
    val deps = List(AppId(UUID.randomUUID()))
    val many = ManyAllocationConfig(framework, unit(1, 1), maxExecutors = Some(3))
    val configs = List(many, OneAllocationConfig(framework, unit(1, 1)), AllAllocationConfig(framework, unit(1, 1)))
    assertEquals(List("many", "one", "all"), configs.map(_.name))
    // withDependencies sets only the dependencies and keeps every other field.
    assertEquals(List(
      many.copy(dependencies = deps),
      OneAllocationConfig(framework, unit(1, 1), dependencies = deps),
      AllAllocationConfig(framework, unit(1, 1), dependencies = deps)), configs.map(_.withDependencies(deps)))
    // With no minimum given, minExecutorsOrDefault is 1.
    assertEquals(1, many.minExecutorsOrDefault)
    val appConfig = AppConfig("app", DseUser("u"), many, JavaAppConfig("Main"))
    val id = AppId(UUID.randomUUID())
    // VersionedAppId equality follows the config's content: an equal copy matches, a renamed one
    // does not.
    assertEquals(VersionedAppId(id, appConfig), VersionedAppId(id, appConfig.copy()))
    assertNotEquals(VersionedAppId(id, appConfig), VersionedAppId(id, appConfig.copy(name = "other")))
  }
}
