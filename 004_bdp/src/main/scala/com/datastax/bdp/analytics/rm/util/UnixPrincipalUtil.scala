package com.datastax.bdp.analytics.rm.util

import java.nio.file.FileSystems
import java.nio.file.attribute.UserPrincipal

import com.sun.security.auth.module.UnixSystem

object UnixPrincipalUtil {

  /** The user this process runs as, by its real user id rather than the user.name property. */
  def curUser(): UserPrincipal =
    FileSystems.getDefault.getUserPrincipalLookupService.lookupPrincipalByName(new UnixSystem().getUsername)
}
