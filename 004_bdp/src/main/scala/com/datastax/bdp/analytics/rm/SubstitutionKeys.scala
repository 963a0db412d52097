/*
 * Defines the fixed key strings, such as "runner.id" and "app.id", that name substitution values;
 * each is a final constant holding a string literal.
 */
package com.datastax.bdp.analytics.rm

object SubstitutionKeys {

  final val RunnerId = "runner.id"

  /**
   * Public and private addresses each get a separate bind key and advertise key.
   */
  final val RunnerPublicBindAddress = "runner.public.bind.address"
  final val RunnerPublicAdvertiseAddress = "runner.public.advertise.address"

  final val RunnerPrivateBindAddress = "runner.private.bind.address"
  final val RunnerPrivateAdvertiseAddress = "runner.private.advertise.address"

  final val RunnerUiPort = "runner.ui.port"
  final val RunnerCores = "runner.cores"

  final val AppId = "app.id"

  final val TempPaths = "runner.temp.paths"

}
