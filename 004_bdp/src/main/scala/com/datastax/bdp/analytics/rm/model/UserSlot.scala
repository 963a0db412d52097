/*
 * Holds a file-system user and group principal pair as one value.
 */
package com.datastax.bdp.analytics.rm.model

import java.nio.file.attribute.{GroupPrincipal, UserPrincipal}

case class UserSlot(user: UserPrincipal, group: GroupPrincipal)
