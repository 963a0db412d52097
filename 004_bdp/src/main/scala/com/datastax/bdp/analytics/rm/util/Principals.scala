/*
 * Looks up the current user and its groups, and finds users or groups by numeric id or by name,
 * using java.nio principal types. Name lookups may throw IOException.
 */
package com.datastax.bdp.analytics.rm.util

import java.io.IOException
import java.nio.file.attribute.{GroupPrincipal, UserPrincipal}
import java.util

trait Principals {

  def curUser(): UserPrincipal

  def curUserPrimaryGroup(): GroupPrincipal

  def curUserGroups: util.Set[GroupPrincipal]

  def fromUid(uid: Int): UserPrincipal

  def fromGid(gid: Int): GroupPrincipal

  @throws[IOException]
  def lookupUser(userName: String): UserPrincipal

  @throws[IOException]
  def lookupGroup(groupName: String): GroupPrincipal

  def userGroups(user: UserPrincipal): util.Set[GroupPrincipal]
}
