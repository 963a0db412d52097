/*
 * Changes POSIX ownership and permissions of a path or a whole tree, and can clean a tree by
 * deleting entries owned by other users. change and changeRecursively chain setOwnership into
 * transformPermissions and apply the result through transformAttributes, either to one path or to
 * each path from Files.walk. changeOrRemoveRecursively walks with SecurityFileVisitor, which
 * deletes foreign-owned entries, changes entries owned by the current user and records any failure
 * in a flag. When that flag shows a failure, the root is changed once more. getAllOwners reports
 * the owner and group pairs of a directory's direct entries.
 */
package com.datastax.bdp.analytics.rm.util

import java.io.IOException
import java.nio.file.FileVisitResult._
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file._
import java.nio.file.attribute.{BasicFileAttributes, PosixFileAttributeView, PosixFilePermission, _}

import com.typesafe.scalalogging.StrictLogging

import scala.collection.JavaConversions
import scala.collection.JavaConversions._
import scala.util.{Failure, Try}

object PermissionUtil extends StrictLogging {

  /**
   * The two checks are exact opposites, so every visited file is either removed or protected.
   */
  private class SecurityFileVisitor(protectPath: Path => Try[_], removePath: Path => Try[_])
    extends FileVisitor[Path] with StrictLogging {

    /**
     * Starts true and is only ever set to false, never reset, so a visitor serves a single walk.
     */
    private var result = true
    /**
     * Read once at construction and compared by equality with each entry's owner.
     */
    private val serviceUserName: UserPrincipal = UnixPrincipalUtil.curUser

    def isSuccess: Boolean = result

    private def shouldProtect(path: Path, owner: UserPrincipal): Boolean = owner == serviceUserName

    private def shouldRemove(path: Path, owner: UserPrincipal): Boolean = owner != serviceUserName

    private def remove(path: Path, owner: UserPrincipal): Unit = {
      logger.debug(s"Removing path: $path")
      removePath(path) match {
        case Failure(t) =>
          logger.error(s"Could not delete leftover of slot user $owner: ${path.toString}: $t")
          result = false
        case _ =>
      }
    }

    private def protect(path: Path, owner: UserPrincipal): Unit = {
      logger.debug(s"Protecting path: $path")
      protectPath(path) match {
        case Failure(t) =>
          logger.error(s"Could not protect path of slot user: $owner: ${path.toString}: $t")
          result = false
        case _ =>
      }

    }

    /**
     * A foreign-owned directory is removed whole, and SKIP_SUBTREE keeps the walker out of it, so
     * postVisitDirectory is not called for it.
     */
    override def preVisitDirectory(path: Path, attrs: BasicFileAttributes): FileVisitResult = {
      val owner = Files.getOwner(path, LinkOption.NOFOLLOW_LINKS)
      if (shouldRemove(path, owner)) {
        remove(path, owner)
        SKIP_SUBTREE
      } else {
        logger.debug(s"Drilling path: $path")
        CONTINUE
      }
    }

    /**
     * With NOFOLLOW_LINKS a symbolic link is judged by the link's own owner, not its target's.
     */
    override def visitFile(path: Path, attrs: BasicFileAttributes): FileVisitResult = {
      val owner = Files.getOwner(path, LinkOption.NOFOLLOW_LINKS)
      if (shouldRemove(path, owner)) {
        remove(path, owner)
      } else if (shouldProtect(path, owner)) {
        protect(path, owner)
      }
      CONTINUE
    }

    /**
     * Runs after the directory's entries were handled; a non-null exc means iteration stopped
     * early, yet the directory is still protected.
     */
    override def postVisitDirectory(path: Path, exc: IOException): FileVisitResult = {
      if (exc != null) {
        logger.error(s"Failed to visit path: ${path.toString}: $exc")
      }
      val owner = Files.getOwner(path, LinkOption.NOFOLLOW_LINKS)
      // Only directories owned by the service user are protected
      if (shouldProtect(path, owner)) {
        protect(path, owner)
      }
      CONTINUE
    }

    /**
     * Unreadable entries are only logged and do not clear the success flag.
     */
    override def visitFileFailed(path: Path, exc: IOException): FileVisitResult = {
      if (exc != null) {
        logger.error(s"Failed to visit path: ${path.toString}: $exc")
      }
      CONTINUE
    }
  }

  /**
   * Each current permission in the partial function's domain maps to a set, and the union becomes
   * the new permissions; permissions outside the domain are dropped. Example: mapping OWNER_READ
   * to {OWNER_READ, GROUP_READ} on {OWNER_READ, OTHERS_READ} yields {OWNER_READ, GROUP_READ}.
   */
  private def transformPermissions(transformation: PartialFunction[PosixFilePermission, Set[PosixFilePermission]]): (PosixFileAttributeView) => PosixFileAttributeView = {
    attrView =>
      val curPermissions = attrView.readAttributes().permissions().toSet
      val newPermissions = for {
        transformedPermissions <- curPermissions collect transformation
        newPermission <- transformedPermissions
      } yield newPermission
      logger.debug(s"Setting permissions to $newPermissions")
      attrView.setPermissions(setAsJavaSet(newPermissions))
      attrView
  }

  /**
   * A missing root is a no-op; the walk includes the root itself and the stream is closed even if
   * a task throws.
   */
  private def doRecursively(root: Path)(task: Path => Unit) = {
    if (Files.exists(root, NOFOLLOW_LINKS)) {
      val paths = Files.walk(root)
      try JavaConversions.asScalaIterator(paths.iterator()).foreach(task) finally paths.close()
    }
  }

  /**
   * Paths that do not exist are skipped silently, and links are not followed.
   */
  private def transformAttributes(transform: PosixFileAttributeView => Any)(path: Path) = {
    if (Files.exists(path, NOFOLLOW_LINKS)) {
      logger.debug(s"Changing attributes of $path")
      val attrView = Files.getFileAttributeView(path, classOf[PosixFileAttributeView], NOFOLLOW_LINKS)
      transform(attrView)
    }
  }

  /**
   * None leaves the owner or group unchanged.
   */
  private def setOwnership(owner: Option[UserPrincipal], group: Option[GroupPrincipal]): (PosixFileAttributeView) => PosixFileAttributeView = {
    attrView =>
      logger.debug(s"Setting ownership of ${attrView.name()} (${attrView.readAttributes().owner().getName}:${attrView.readAttributes().group().getName} ${attrView.readAttributes().permissions()}) to $owner:$group")
      owner.foreach(attrView.setOwner)
      group.foreach(attrView.setGroup)
      attrView
  }

  def changeRecursively(path: Path,
                        owner: Option[UserPrincipal],
                        group: Option[GroupPrincipal],
                        transformationMap: PartialFunction[PosixFilePermission, Set[PosixFilePermission]]) = {
    // Ownership is set before permissions are rewritten.
    val f = setOwnership(owner, group) andThen transformPermissions(transformationMap)
    doRecursively(path)(p => transformAttributes(f)(p))
  }

  def change(path: Path,
             owner: Option[UserPrincipal],
             group: Option[GroupPrincipal],
             transformationMap: PartialFunction[PosixFilePermission, Set[PosixFilePermission]]) = {
    val f = setOwnership(owner, group) andThen transformPermissions(transformationMap)
    transformAttributes(f)(path)
  }

  def changeOrRemoveRecursively(path: Path,
                                targetOwner: Option[UserPrincipal],
                                targetGroup: Option[GroupPrincipal],
                                transformationMap: PartialFunction[PosixFilePermission, Set[PosixFilePermission]]) = {
    // The protect function wraps change in Try so its exceptions become Failures; removal passes
    // the entry's owner to ShellUtil.rm.
    val fv = new SecurityFileVisitor(
      (path: Path) => {
        Try(change(path, targetOwner, targetGroup, transformationMap))
      },
      (path: Path) => {
        ShellUtil.rm(path, recursive = true, Some(Files.getOwner(path, LinkOption.NOFOLLOW_LINKS)))
      })
    java.nio.file.Files.walkFileTree(path, fv)
    // If the walk had failures, the root path's attributes are changed once more
    if (!fv.isSuccess) {
      // This retry is not wrapped in Try, so its exceptions reach the caller.
      change(path, targetOwner, targetGroup, transformationMap)
    }
  }

  /** Returns pairs of directory content owner and its group in the given directory */
  def getAllOwners(path: Path, skipRoot: Boolean): Set[(UserPrincipal, GroupPrincipal)] = {
    // Files.walk() includes the root path; skipRoot drops it
    val entries = Files.walk(path, 1)
    // Depth 1 yields the root first and then direct entries, so dropping one element removes the
    // root; repeated pairs merge in the resulting set.
    val owners: Seq[(UserPrincipal, GroupPrincipal)] = (try entries.iterator().toList finally entries.close()).drop(if (skipRoot) 1 else 0)
      .map(p => {
        // Unlike the other lookups, this one follows symbolic links.
        val attrView = Files.getFileAttributeView(p, classOf[PosixFileAttributeView]).readAttributes()
        val user = attrView.owner()
        val group = attrView.group()
        logger.debug(s"Check protected: ${user.getName}:${group.getName}: $p")
        (user, group)
      })
    owners.toSet
  }
}
