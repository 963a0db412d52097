/*
 * Writes archives with ArchiveUtil, reads and extracts them, and compares the files that land on
 * disk. One test builds a gzipped tar from a single file, directory entries and two copies of a
 * tree, then checks entry names, extracted content and the open file count. The other writes plain
 * tars and checks that an entry leading outside the destination is refused. Files are compared as
 * a map from relative path to text, so directory entries show only in entry names.
 */
package com.datastax.bdp.analytics.rm.util

import java.io.{ByteArrayInputStream, IOException}
import java.lang.management.ManagementFactory
import java.nio.file.{Files, Path, Paths}
import java.util.Date

import com.sun.management.UnixOperatingSystemMXBean
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class ArchiveUtilTest {

  /**
   * One timestamp is shared by every entry.
   */
  private val now = new Date()

  private def write(path: Path, text: String): Path = {
    Files.createDirectories(path.getParent)
    Files.write(path, text.getBytes)
  }

  private def files(root: Path): Map[String, String] =
    // Only regular files are kept, keyed by their path relative to root.
    Files.walk(root).iterator.asScala.filter(Files.isRegularFile(_))
      .map(p => root.relativize(p).toString -> new String(Files.readAllBytes(p))).toMap

  @Test
  def createsAndExtractsATarGz(): Unit = {
    val tmp = Files.createTempDirectory("archive")
    val conf = tmp.resolve("data/conf")
    write(conf.resolve("a.txt"), "a")
    write(conf.resolve("sub/b.txt"), "b")
    val archive = tmp.resolve("out.tar.gz")
    ArchiveUtil.createArchive(archive) { tar =>
      // The "./" in the entry path is gone after extraction, where the file lands at x/readme.
      ArchiveUtil.addFileToArchive(tar, Paths.get("x/./readme"), new ByteArrayInputStream("hi".getBytes), 2, now)
      ArchiveUtil.addDirectoryToArchive(tar, Paths.get("empty"), now)
      ArchiveUtil.addDirectoryToArchive(tar, Paths.get(""), now)
      // Counts this process's open file descriptors, which needs a Unix JVM; equal counts before
      // and after show copyAllToArchive leaves no listing open.
      val openFiles = () => ManagementFactory.getOperatingSystemMXBean.asInstanceOf[UnixOperatingSystemMXBean].getOpenFileDescriptorCount
      val open = openFiles()
      // Without stripping, the source directory's own name is kept under the target
      // (app/conf/a.txt); with stripping, its contents go straight under it (flat/a.txt).
      ArchiveUtil.copyAllToArchive(tar, conf, Paths.get("app"), now, stripParentDir = false)
      ArchiveUtil.copyAllToArchive(tar, conf, Paths.get("flat"), now, stripParentDir = true)
      // Each directory listed is closed again.
      assertEquals(open, openFiles())
    }
    // Directory entries are named with a trailing '/'.
    val entries = ArchiveUtil.archiveStream(archive)(in => Iterator.continually(in.getNextEntry).takeWhile(_ != null).map(_.getName).toList)
    assertTrue(entries.toString, entries.contains("empty/") && entries.contains("app/conf/"))

    val dest = tmp.resolve("dest")
    ArchiveUtil.extract(archive, dest)
    assertEquals(Map("x/readme" -> "hi", "app/conf/a.txt" -> "a", "app/conf/sub/b.txt" -> "b",
      "flat/a.txt" -> "a", "flat/sub/b.txt" -> "b"), files(dest))
    // Extracting again over the same files is refused.
    try { ArchiveUtil.extract(archive, dest); fail() } catch { case _: IOException => }
  }

  @Test
  def extractsAPlainTarAndRefusesEntriesOutsideTheDestination(): Unit = {
    val tmp = Files.createTempDirectory("archive")
    // Writes an uncompressed tar, to show extract also reads tars without gzip.
    def tar(name: String)(body: TarArchiveOutputStream => Unit): Path = {
      val path = tmp.resolve(name)
      val out = new TarArchiveOutputStream(Files.newOutputStream(path))
      try body(out) finally out.close()
      path
    }
    val plain = tar("plain.tar")(ArchiveUtil.addFileToArchive(_, Paths.get("f"), new ByteArrayInputStream("x".getBytes), 1, now))
    ArchiveUtil.extract(plain, tmp.resolve("plain"))
    assertEquals(Map("f" -> "x"), files(tmp.resolve("plain")))

    // An entry named ../evil points outside the destination, so extract must throw and write
    // nothing beside it.
    val evil = tar("evil.tar")(ArchiveUtil.addFileToArchive(_, Paths.get("../evil"), new ByteArrayInputStream("x".getBytes), 1, now))
    try { ArchiveUtil.extract(evil, tmp.resolve("dest")); fail() } catch { case _: IOException => }
    assertFalse(Files.exists(tmp.resolve("evil")))

    // Only paths starting with "local:" count as local.
    assertTrue(ArchiveUtil.isLocal("local:/opt/x"))
    assertFalse(ArchiveUtil.isLocal("/opt/x"))
  }
}
