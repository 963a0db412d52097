package com.datastax.bdp.analytics.rm.model

/** AppId with a revision derived from the app configuration */
case class VersionedAppId(appId: AppId, revision: AppRevision)

/**
 * Configs that are equal always get the same revision, by the hashCode contract.
 */
object VersionedAppId {
  def apply(appId: AppId, appConfig: AppConfig): VersionedAppId =
    VersionedAppId(appId, AppRevision(appConfig.hashCode().toString))
}
