/*
 * Tests the shell and permission helpers against the real file system, as root, with "nobody" as
 * the second user. The fixtures build temporary directories with given modes and owners. Each test
 * then calls ShellUtil or PermissionUtil and checks the files' existence, modes and owners
 * afterwards.
 */
package com.datastax.bdp.analytics.rm.util

import java.nio.file.attribute.PosixFilePermission._
import java.nio.file.attribute.{PosixFilePermission, PosixFilePermissions}
import java.nio.file.{FileSystems, Files, Path}
import java.util.concurrent.TimeUnit

import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/** Runs as root with sudo installed, as .ci/run sets up; "nobody" is the other user. */
class ShellAndPermissionUtilTest {

  private val lookup = FileSystems.getDefault.getUserPrincipalLookupService
  private val me = UnixPrincipalUtil.curUser()
  private val nobody = lookup.lookupPrincipalByName("nobody")

  /**
   * Creates a new temporary directory and sets its mode explicitly, so the test does not depend on
   * the umask.
   */
  private def dir(perms: String): Path = {
    val dir = Files.createTempDirectory("shell")
    Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString(perms))
    dir
  }

  private def ownedBy(path: Path, owner: java.nio.file.attribute.UserPrincipal): Path = {
    Files.setOwner(path, owner)
    path
  }

  private def perms(path: Path) = PosixFilePermissions.toString(Files.getPosixFilePermissions(path))

  @Test
  def shellCommands(): Unit = {
    val open = dir("rwxrwxrwx")
    val tree = Files.createDirectories(open.resolve("t/u"))
    assertTrue(ShellUtil.rm(open.resolve("t")).isSuccess)
    assertFalse(Files.exists(tree))

    val theirs = ownedBy(Files.createFile(open.resolve("theirs")), nobody)
    // The directory is writable by all, so removing the file as nobody succeeds.
    assertTrue(ShellUtil.rm(theirs, recursive = false, Some(nobody)).isSuccess)
    assertFalse(Files.exists(theirs))
    val closed = Files.createFile(dir("rwxr-xr-x").resolve("mine"))
    // The parent is rwxr-xr-x and owned by root, so nobody has no write permission on it and the
    // removal must fail.
    assertTrue(ShellUtil.rm(closed, sudoUser = Some(nobody)).isFailure)
    assertTrue(Files.exists(closed))

    assertTrue(ShellUtil.groups(Some(me)).get.nonEmpty)
    // With no user given, groups is expected to report the current user's groups.
    assertEquals(ShellUtil.groups(Some(me)).get, ShellUtil.groups(None).get)
    assertTrue(ShellUtil.checkSudo(nobody, "/bin/ls").isSuccess)

    val sleeper = new ProcessBuilder("sleep", "60").start()
    assertTrue(ShellUtil.kill(15, List(sleeper.pid), me).isSuccess)
    assertTrue(sleeper.waitFor(10, TimeUnit.SECONDS))
    // The sleeper has already exited, so signalling its pid again is expected to fail.
    assertTrue(ShellUtil.kill(15, List(sleeper.pid), me).isFailure)
  }

  /**
   * Maps each owner permission to the set it becomes, granting the group read and execute.
   * Permissions outside its domain (group and others) are expected to be dropped, as the next test
   * shows.
   */
  private val groupCanRead: PartialFunction[PosixFilePermission, Set[PosixFilePermission]] = {
    case OWNER_READ => Set(OWNER_READ, GROUP_READ)
    case OWNER_WRITE => Set(OWNER_WRITE)
    case OWNER_EXECUTE => Set(OWNER_EXECUTE, GROUP_EXECUTE)
  }

  @Test
  def permissionChanges(): Unit = {
    val root = dir("rwx------")
    val file = Files.createFile(root.resolve("f"), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-r--r--")))
    PermissionUtil.change(file, None, None, groupCanRead)
    // rw-r--r-- maps OWNER_READ to r and group r, and OWNER_WRITE to w, while GROUP_READ and
    // OTHERS_READ are dropped, giving rw-r-----.
    assertEquals("rw-r-----", perms(file))

    val sub = Files.createDirectories(root.resolve("sub"))
    // Sets nobody as owner of the root and everything under it, leaving the group unchanged.
    PermissionUtil.changeRecursively(root, Some(nobody), None, groupCanRead)
    assertEquals(Set(nobody), Set(root, file, sub).map(Files.getOwner(_)))
    assertEquals("rwxr-x---", perms(sub))
    // With skipRoot, only file and sub are scanned; both keep the root's group, so one (owner,
    // group) pair is expected.
    assertEquals(Set((nobody, Files.readAttributes(root, classOf[java.nio.file.attribute.PosixFileAttributes]).group())),
      PermissionUtil.getAllOwners(root, skipRoot = true))
  }

  @Test
  def changeOrRemoveRemovesWhatOthersOwn(): Unit = {
    val root = dir("rwxrwxrwx")
    val mine = Files.createFile(root.resolve("mine"))
    val theirs = ownedBy(Files.createDirectories(root.resolve("theirs")), nobody)
    ownedBy(Files.createFile(theirs.resolve("inner")), nobody)
    // No owner is given, so entries owned by another user are expected to be deleted, while the
    // caller's entries get the new mode.
    PermissionUtil.changeOrRemoveRecursively(root, None, None, groupCanRead)
    assertFalse(Files.exists(theirs))
    assertEquals("rw-r-----", perms(mine))
    // rwxrwxrwx keeps rwx for the owner and gains group r and x; the others' bits are dropped,
    // giving rwxr-x---.
    assertEquals("rwxr-x---", perms(root))
    assertEquals(Set(me), PermissionUtil.getAllOwners(root, skipRoot = false).map(_._1))
  }
}
