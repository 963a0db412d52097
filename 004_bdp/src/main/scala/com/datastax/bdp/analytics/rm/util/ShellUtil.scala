package com.datastax.bdp.analytics.rm.util

import java.nio.file.{Files, Path, Paths}
import java.nio.file.attribute._

import com.typesafe.scalalogging.StrictLogging

import scala.sys.process._
import scala.util.{Success, Try}

object ShellUtil extends StrictLogging {

  /**
   * Touching each lazy path makes a missing sudo, rm or groups fail at startup rather than on
   * first use.
   */
  def initialize(): Unit = {
    sudoPath
    rmPath
    groupsPath
  }

  /**
    * Returns the resolved path if it is an executable regular file, otherwise fails.
    */
  private def checkExecutablePath(path: Try[Path]): Path = {
    // A failed `which` is logged and rethrown, then becomes None, so any failure ends in
    // IllegalStateException naming the path or the error.
    path
      .recoverWith(logAndRethrow("Failed to find OS utility: " + _))
      .toOption
      .find(p => Files.isRegularFile(p) && Files.isExecutable(p))
      .getOrElse(throw new IllegalStateException(
        "Failed to find executable: " + path.transform(p => Success(p.toString), t => Success(t.toString)).get
      ))
  }

  /**
    * Path to sudo program.
    */
  lazy val sudoPath = checkExecutablePath(Try(Paths.get("which sudo".!!.trim.split("\n").head)))

  /**
    * Path to rm program.
    */
  lazy val rmPath = checkExecutablePath(Try(Paths.get("which rm".!!.trim.split("\n").head)))

  /**
    * Path to groups program.
    */
  lazy val groupsPath = checkExecutablePath(Try(Paths.get("which groups".!!.trim.split("\n").head)))

  /**
   * Rethrowing keeps the surrounding Try a Failure after logging.
   */
  private def logAndRethrow(msg: Throwable => String): PartialFunction[Throwable, Nothing] = {
    case t: Throwable =>
      logger.error(msg(t))
      throw t
  }

  /**
    * Executes rm program.
    *
    * @param path file or directory to delete
    * @param recursive use recursive behaviour, required to delete directories
    * @param sudoUser delete the file or directory as another user
    */
  def rm(path: Path, recursive: Boolean = true, sudoUser: Option[UserPrincipal] = None): Try[String] = {
    // -n makes sudo fail rather than prompt for a password, -k ignores cached credentials, and --
    // ends sudo's own options.
    val prefix =
      sudoUser
        .map(user => List(sudoPath.toString, "-n", "-k", "-E", "-u", user.getName, "--"))
        .getOrElse(Nil)

    // -f makes deleting a path that does not exist succeed.
    val cmd = prefix ::: List(rmPath.toString, if (recursive) "-rf" else "-f", path.toString)

    Try(cmd.!!).recoverWith(logAndRethrow(throwable => s"Failed to execute command ${cmd}: $throwable"))
  }

  /**
    * Executes groups program for a user.
    *
    * @param username the username to get groups for
    */
  def groups(username: Option[UserPrincipal]): Try[List[String]] = {
    val cmd = groupsPath.toString :: username.map(_.getName).toList
    // `!!` throws on nonzero exit. Output "alice : staff wheel" gives List(staff, wheel); output
    // without a colon is split whole.
    Try(cmd.!!).recoverWith(logAndRethrow(throwable => s"Failed to execute command ${cmd}: $throwable"))
      .map(result => result.split("\\s+:\\s+", 2).last.split("\\s+").map(_.trim).toList)
  }

  /**
    * Checks through sudo whether a user is allowed to execute a program.
    *
    * @param sudoUser the user to check
    * @param program the program to check permission to execute
    */
  def checkSudo(sudoUser: UserPrincipal, program: String): Try[AnyRef] = {
    val cmd = List(sudoPath.toString, "-n", "-k",
      "-u", sudoUser.getName, "-l", "--", program)
    Try(cmd.!!).recoverWith(logAndRethrow(throwable => s"Failed to execute command ${cmd}: $throwable"))
  }

  /**
    * Executes kill program as specified user.
    *
    * @param signal signal number to send to processes
    * @param pids list of PIDs to send the signal to
    * @param sudoUser user to execute the kill command as
    */
  def kill(signal: Int, pids: Traversable[Long], sudoUser: UserPrincipal): Try[AnyRef] = {
    val cmd = List(sudoPath.toString, "-n", "-k", "-u", sudoUser.getName, "--", "kill", s"-$signal") ::: pids.map(_.toString).toList
    Try(cmd.!!).recoverWith(logAndRethrow(throwable => s"Failed to execute command ${cmd}: $throwable"))
  }

}
