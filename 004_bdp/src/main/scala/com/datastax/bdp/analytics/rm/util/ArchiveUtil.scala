package com.datastax.bdp.analytics.rm.util

import java.io._
import java.net.URI
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file._
import java.nio.file.StandardOpenOption._
import java.util.Date

import org.apache.commons.compress.archivers._
import org.apache.commons.compress.archivers.tar.{TarArchiveEntry, TarArchiveOutputStream}
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.apache.commons.compress.compressors.{CompressorException, CompressorStreamFactory}
import org.apache.commons.io.IOUtils

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

/**
  * A collection of utilities for dealing with archive files, like extracting them or creating them.
  * The code refers to 2 archive variants :
  *
  * <li>'''archive input stream''': an input stream of entries, where each entry is prefixed with some headers like name,
  * size, mode, etc.. followed by the raw data of the entry.
  * <li>'''archive as a file''': same thing as an archive input stream above, but stored as a file on disk.
  */
object ArchiveUtil {

  /**
    * Works on '''archive as a file'''
    *
    * Provides a [[org.apache.commons.compress.archivers.ArchiveInputStream]] in the context of the [[body]] function.
    * Closing the stream after the body has executed is taken care of by this function.
    *
    * If the stream is compressed that decompression will be handled transparently.
    *
    * @param archive the archive file on disk
    * @param body    The body of code that will accept the ArchiveInputStream
    * @tparam T the return type of the block of code
    * @return a value of type T
    */
  def archiveStream[T](archive: Path)(body: ArchiveInputStream[ArchiveEntry] => T): T = {
    val fileIn = new BufferedInputStream(Files.newInputStream(archive))
    try {
      val stream = Try {
        // Wrapped again because archive format detection also needs a stream that supports mark
        // and reset.
        new BufferedInputStream(new CompressorStreamFactory().createCompressorInputStream(fileIn: InputStream))
      } match {
        // An uncompressed archive fails detection with a CompressorException and is read as is;
        // any other failure propagates.
        case Failure(e: CompressorException) =>
          // Rewinds to the mark left by compression detection, so the archive factory reads the
          // stream from its first byte.
          fileIn.reset()
          fileIn
        case Failure(e) => throw e
        case Success(compressor) => compressor
      }
      try {
        val archiveIn: ArchiveInputStream[ArchiveEntry] = new ArchiveStreamFactory().createArchiveInputStream(stream)
        try {
          body(archiveIn)
        } finally {
          // Closed innermost first so each layer can flush into the one below it; closeQuietly
          // ignores errors from a layer that is already closed.
          IOUtils.closeQuietly(archiveIn)
        }
      } finally {
        IOUtils.closeQuietly(stream)
      }
    } finally {
      IOUtils.closeQuietly(fileIn)
    }
  }

  /**
   * Lazy, so the next header is read only after the previous entry's data has been consumed from
   * the same stream.
   */
  private def entryStream(input: ArchiveInputStream[ArchiveEntry]): Stream[ArchiveEntry] = {
    input.getNextEntry match {
      case null => Stream.empty
      case entry => Stream.cons(entry, entryStream(input))
    }
  }

  /**
    * Works on '''archive as a file'''
    *
    * Extracts the archive to the destination directory specified.
    *
    * @param archive     a compressed archive file with entries
    * @param destination a directory path to extract the archive to
    */
  def extract(archive: Path, destination: Path): Unit = archiveStream(archive)(input => {
    entryStream(input).foreach(entry =>
      if (input.canReadEntryData(entry)) {
        // Normalizing collapses ".." so the startsWith check also rejects entries like "../x" that
        // would land outside the destination, not only absolute names.
        val path = destination resolve entry.getName normalize()
        // An entry naming the destination itself, such as "./", has nothing to write.
        if (path == destination) {} //do nothing
        else if (!path.startsWith(destination)) {
          throw new IOException(s"Archive $archive contains absolute path entries (${entry.getName}) and thus cannot be extracted. Change your archive so that it contains only relative paths.")
        } else {
          val file = path.toFile
          // Directory entries create nothing; directories appear only as parents of extracted
          // files, so empty directories are not reproduced.
          if (entry.isDirectory) {}
          else {
            val parent = file.getParentFile
            parent.mkdirs()
            // Fails when the file already exists, so a duplicate entry or a pre-existing file in
            // the destination aborts extraction.
            if (!file.createNewFile()) {
              throw new IOException(s"Couldn't extract $file from archive $archive, file cannot be created.")
            }
            val output = Files.newOutputStream(file.toPath)
            try {
              // Copies only the current entry's data, because the archive stream ends each read at
              // the entry boundary.
              IOUtils.copy(input, output)
            } finally output.close()
          }
        }
      } else throw new IOException(s"Can not read archive $archive"))
  })

  /**
   * For example, "local:/opt/x" gives true, while "/opt/x" has no scheme and gives false.
   */
  def isLocal(path: String): Boolean = new URI(path).getScheme == "local"

  /**
    * Works on '''archive as a file'''
    *
    * Provides a [[org.apache.commons.compress.archivers.tar.TarArchiveOutputStream]] in the
    * context of the [[body]] function. Closing the stream after the body has executed is taken care of by this function.
    *
    * @param path path to a file where the archive should be written to
    * @param body the body of code that will accept the TarArchiveOutputStream
    */
  def createArchive(path: Path)(body: TarArchiveOutputStream => Unit): Unit = {
    val fileOut = new BufferedOutputStream(Files.newOutputStream(path, TRUNCATE_EXISTING, CREATE))
    try {
      val compressedOut = new GzipCompressorOutputStream(fileOut)
      try {
        val archiveOut = new TarArchiveOutputStream(compressedOut, UTF_8.name())
        try {
          body(archiveOut)
        } finally {
          // Closing the tar stream writes the end-of-archive records before the gzip trailer is
          // written.
          IOUtils.closeQuietly(archiveOut)
        }
      } finally {
        IOUtils.closeQuietly(compressedOut)
      }
    } finally {
      IOUtils.closeQuietly(fileOut)
    }
  }

  /**
    * Adds a file to an archive. Works for both '''archive as a file''' and '''archive input stream'''
    *
    * @param archive the archive to add the file to, being written as we speak
    * @param path    an ''relative'' path where this data should be stored in the archive.
    * @param data    a stream having the file contents
    * @param size    the size of the file/data.
    * @param modTime is the last modified time to be stored in the archive entry
    */
  def addFileToArchive(archive: TarArchiveOutputStream, path: Path, data: InputStream,
                       size: Long, modTime: Date): Unit = {
    require(!path.isAbsolute)

    val entry = new TarArchiveEntry(path.normalize.toString)
    entry.setModTime(modTime)
    // Must equal the bytes copied from data, or the tar stream fails when writing or closing the
    // entry.
    entry.setSize(size)
    entry.setMode(33188) // == 100644 in unix octal notation (regular file, 644)

    archive.putArchiveEntry(entry)
    try {
      IOUtils.copy(data, archive)
    } finally {
      archive.closeArchiveEntry()
    }
  }

  /**
    * Adds an directory to an archive. Null or empty paths are skipped.
    * Works for both '''archive as a file''' and '''archive input stream'''
    *
    * @param archive the archive to add the file to, being written as we speak
    * @param path    an ''relative'' path where this data should be stored in the archive.
    * @param modTime is the last modified time to be stored in the archive entry
    */
  def addDirectoryToArchive(archive: TarArchiveOutputStream, path: Path, modTime: Date): Unit = {
    // An empty path is the archive root, which needs no entry.
    if (path == null || path.normalize == Paths.get("")) return
    require(!path.isAbsolute)

    // The trailing '/' is what marks the tar entry as a directory.
    val entry = new TarArchiveEntry(path.normalize.toString + '/')
    entry.setModTime(modTime)

    archive.putArchiveEntry(entry)
    archive.closeArchiveEntry()
  }

  /**
    * Works on the local '''file system'''
    *
    * Copies a file, or a collection of files to the target location in an archive file.
    *
    * @param tar            archive file to write to
    * @param from           what to copy to the archive, can be a file or directory
    * @param to             path to where
    * @param modTime        is the last modified time to be stored in the archive entries
    * @param stripParentDir if true, this will skip the first parent from the ''from'' path when copying. (like the unix tar strip parent)
    */
  def copyAllToArchive(tar: TarArchiveOutputStream, from: Path, to: Path, modTime: Date, stripParentDir: Boolean): Unit = {
    // For example, from=/data/conf and to=app give app/conf.
    val targetPath: Path = to.resolve(from.getFileName)
    // A path that is neither a regular file nor a directory is skipped without error.
    if (Files.isRegularFile(from)) {
      val file = from.toFile
      val in = Files.newInputStream(from)
      try {
        addFileToArchive(tar, targetPath, in, file.length, modTime)
      } finally {
        IOUtils.closeQuietly(in)
      }
    } else if (Files.isDirectory(from)) {
      val newTo =
        if (stripParentDir) {
          // Drops the directory's own name, so /data/conf with to=app puts its children under app;
          // only the top level is stripped.
          Option(targetPath.getParent).getOrElse(Paths.get(""))
        } else targetPath
      addDirectoryToArchive(tar, newTo, modTime)
      val entries = Files.list(from)
      try entries.iterator.asScala.foreach(entry => {
        copyAllToArchive(tar, entry, newTo, modTime, stripParentDir = false)
      }) finally entries.close()
    }
  }
}
