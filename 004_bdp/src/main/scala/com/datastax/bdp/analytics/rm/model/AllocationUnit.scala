package com.datastax.bdp.analytics.rm.model

// TODO: align code style to rest of the codebase. Scala collections are not preferred to DSE/Cassandra ones. Functional code is not preferred to (simpler) procedural/imperative approach
case class AllocationUnit(memory: Memory, cores: Cores) {
  def +(other: AllocationUnit) = AllocationUnit(memory + other.memory, cores + other.cores)
  /**
   * Counts how many whole copies of other fit, limited by the scarcer resource; (8 GB, 4 cores) /
   * (2 GB, 1 core) = min(4.0, 4.0) = 4.0.
   */
  def /(other: AllocationUnit): Double = Math.min(memory.bytes.toDouble / other.memory.bytes, cores.number.toDouble / other.cores.number)
  def *(v: Int) = AllocationUnit(memory * v, cores * v)
  def **(n: Int): List[AllocationUnit] = List.fill[AllocationUnit](n)(this)
  def -(other: AllocationUnit): Option[AllocationUnit] = {
    val bytes = memory.bytes - other.memory.bytes
    val coreNumber = cores.number - other.cores.number
    // Returns None instead of a unit with negative memory or cores.
    if (bytes >= 0 && coreNumber >= 0) Some(AllocationUnit(Memory(bytes), Cores(coreNumber))) else None
  }

  def contains(other: AllocationUnit): Boolean = memory.bytes >= other.memory.bytes && cores.number >= other.cores.number

  def min(other: AllocationUnit) = AllocationUnit.min(this, other)
  def max(other: AllocationUnit) = AllocationUnit.max(this, other)

  override def toString = s"(${memory.render}, ${cores.number} cores)"
}

object AllocationUnit {
  def min(a: AllocationUnit, b: AllocationUnit) = {
    AllocationUnit(Memory(Math.min(a.memory.bytes, b.memory.bytes)), Cores(Math.min(a.cores.number, b.cores.number)))
  }

  def max(a: AllocationUnit, b: AllocationUnit) = {
    AllocationUnit(Memory(Math.max(a.memory.bytes, b.memory.bytes)), Cores(Math.max(a.cores.number, b.cores.number)))
  }

  private def computeFromUniformUnits(unit: AllocationUnit,
                                      maxMemory: Memory,
                                      exactMemory: Option[Memory],
                                      exactCores: Option[Cores]) = {
    (exactMemory, exactCores) match {
      // Exact values override the request and are not capped by maxMemory.
      case (Some(memory), Some(cores)) => AllocationUnit(memory, cores)
      case (Some(memory), None)        => AllocationUnit(memory, unit.cores)
      // Without exact memory, the request's memory is capped at maxMemory; cores are never capped.
      case (None, Some(cores))         => AllocationUnit(Seq(maxMemory, unit.memory).min, cores)
      case (None, None)                => AllocationUnit(Seq(maxMemory, unit.memory).min, unit.cores)
    }
  }

  private def computeFromNonUniformUnits(unitsCounts: Map[AllocationUnit, Int],
                                         maxMemory: Memory,
                                         exactMemory: Option[Memory],
                                         exactCores: Option[Cores]) = {

    def totalAllocation(allocation: AllocationUnit, unitsCounts: Map[AllocationUnit, Int]): AllocationUnit = {
      unitsCounts.map {
        // Each request of this size holds (unit / allocation).toInt containers, so 3 requests of
        // (8 GB, 4) with (2 GB, 1) yield 12 containers, (24 GB, 12).
        case (unit, count) => allocation * count * (unit / allocation).toInt
      }.foldLeft(Zero)(_ + _)
    }

    val totalAllocationPerComputedUnit = unitsCounts.map {
      case (unit, _) =>
        val bestUnit = computeFromUniformUnits(unit, maxMemory, exactMemory, exactCores)
        (bestUnit, totalAllocation(bestUnit, unitsCounts))
    }

    // sort by the total core number first, then sort by the total memory
    totalAllocationPerComputedUnit.toSeq.maxBy(x => {
      // Each core weighs as much as maxMemory bytes, so one extra core outweighs up to maxMemory
      // of extra memory.
      maxMemory * x._2.cores.number + x._2.memory})._1
  }

  /**
   * Computes the best container size for a given set of allocation requests.
   *
   *  The algorithm is pretty simple:
   *  1) If the requests are uniform (all the same size) then pick either the maximum allowed container size or the request
   *  size - whichever is smaller. (A single maximum container size is assumed.)
   *  2) For non-uniform requests, compute container sizes for each non-uniform request using the uniform size
   *  algorithms (see point 1 above).
   *     Then calculate the total allocation for each non-uniform request given the computed container size for the
   *     current non-uniform allocation request. Pick the size that maximizes the total allocation given
   *     the allocation sizes and counts for all the allocation requests.
   */
  def computeOptimum(units: Seq[AllocationUnit],
                     maxMemory: Memory = Memory.ofGb(32),
                     exactMemory: Option[Memory] = None,
                     exactCores: Option[Cores] = None): AllocationUnit = {

    if (units.isEmpty) {
      // With no requests, a fixed default of 512 MB and 1 core is returned.
      AllocationUnit(Memory.ofMb(512), Cores(1))
    } else {
      // Grouping relies on case class equality, so identical requests collapse into one key with
      // their count.
      val unitsCounts = units.groupBy(identity).mapValues(_.size)

      if (unitsCounts.size == 1) {
        computeFromUniformUnits(unitsCounts.head._1, maxMemory, exactMemory, exactCores)
      } else {
        computeFromNonUniformUnits(unitsCounts, maxMemory, exactMemory, exactCores)
      }
    }

  }

  // Used for allocation container sizes
  val Zero = AllocationUnit(Memory(0), Cores(0))
}
