package com.datastax.bdp.util

import java.io.File
import java.nio.file.{Files, Path, Paths}

object CommandLineUtil {

  // Directories get a trailing separator
  def splitPaths(pathsString: String): Array[String] = {
    pathsString.split(File.pathSeparatorChar)
      .map(_.trim())
      .filter(_.nonEmpty)
      .map { path =>
        val p = Paths.get(path)
        // Only paths that exist as directories get the trailing separator. Files and missing paths
        // keep their trimmed text.
        if (Files.isDirectory(p)) p.toString + File.separator else path
      }
  }

  /**
    * Parse a string as if it were a list of arguments, following bash semantics.
    * For example:
    *
    * Input: "\"ab cd\" efgh 'i \" j'"
    * Output: [ "ab cd", "efgh", "i \" j" ]
    */
  def parseCommandString(cmd: String): List[String] = {

    def safeAppend(ptr: Int, cur: StringBuilder): StringBuilder = {
      // A backslash as the last character fails here with IllegalArgumentException instead of
      // being kept literally.
      require(ptr < cmd.length, "Missing escaped character")
      cur.append(cmd.charAt(ptr))
    }

    def parse(ptr: Int, args: List[String]): List[String] = {
      if(ptr >= cmd.length) {
        args
      } else {
        val c = cmd.charAt(ptr)
        if (c.isWhitespace) {
          // Whitespaces outside of opt or quote = new argument
          parse(ptr + 1, args)
        } else if (c == '\\') {
          // Force next character to opt due to escape
          parseOpt(ptr + 2, safeAppend(ptr + 1, new StringBuilder()), args)
        } else if (c == '\'') {
          // Force body of quote to opt due to quote
          parseSingleQuoteOpt(ptr + 1, new StringBuilder(), args)
        } else if (c == '"') {
          // Force body of quote to opt due to quote
          parseDoubleQuoteOpt(ptr + 1, new StringBuilder(), args)
        } else {
          // Non whitespace, not quote or escape
          parseOpt(ptr + 1, new StringBuilder().append(c), args)
        }
      }
    }

    def parseOpt(ptr: Int, cur: StringBuilder, args: List[String]): List[String] = {
      if(ptr >= cmd.length) {
        // append cur if it contains an arg
        if(cur.nonEmpty) args :+ cur.toString else args
      } else {
        val c = cmd.charAt(ptr)
        if (c.isWhitespace) {
          // Whitespace outside of quote = new argument
          parse(ptr + 1, args :+ cur.toString)
        } else if (c == '\'') {
          // Special case handling of quotes for mid-opt quoting ie: -Dkey='val'
          parseSingleQuoteOpt(ptr + 1, cur, args)
        } else if (c == '"') {
          // Quotes join onto the current token, so -Dkey="a b" stays one argument.
          parseDoubleQuoteOpt(ptr + 1, cur, args)
        } else if (c == '\\') {
          // Force next char to be included in opt due to escape
          parseOpt(ptr + 2, safeAppend(ptr + 1, cur), args)
        } else {
          // All other non whitespace, quote or escape chars appended to token
          parseOpt(ptr + 1, cur.append(c), args)
        }
      }
    }

    def parseSingleQuoteOpt(ptr: Int, cur: StringBuilder, args: List[String]): List[String] = {
      require(ptr < cmd.length, "Missing closing single quote")

      val c = cmd.charAt(ptr)
      if(c == '\'') {
        parseOpt(ptr + 1, cur, args)
      } else {
        // Inside single quotes nothing is special, so backslashes are kept literally until the
        // next single quote.
        parseSingleQuoteOpt(ptr + 1, cur.append(c), args)
      }
    }

    def parseDoubleQuoteOpt(ptr: Int, cur: StringBuilder, args: List[String]): List[String] = {
      require(ptr < cmd.length, "Missing closing double quote")

      val c = cmd.charAt(ptr)
      if(c == '"') {
        parseOpt(ptr + 1, cur, args)
      } else if (c == '\\') {
        // Inside double quotes a backslash takes the next character literally, e.g. \" or \\.
        parseDoubleQuoteOpt(ptr + 2, safeAppend(ptr + 1, cur), args)
      } else {
        parseDoubleQuoteOpt(ptr + 1, cur.append(c), args)
      }
    }

    parse(0, List())
  }

  object OS extends Enumeration {
    val Unix = Value("Unix")
    val MacOS = Value("MacOS")
    val Windows = Value("Windows")

    def get(implicit ctx: SystemContext): Value =
      // If os.name is absent or unrecognised, the result falls back to Unix.
      ctx.props.get("os.name") match {
        case Some(os) if os.startsWith("Windows") => Windows
        case Some(os) if os.startsWith("Mac") => MacOS
        case _ => Unix
      }
  }

  import scala.collection.JavaConverters._
  def findOnlyCandidate(parent: Path, filter: Path => Boolean): Option[String] = {
    val files = Files.list(parent)
    val candidates =
      files
        .iterator()
        .asScala
        .filter(filter)
    // Returns None for both zero and several matches, so only exactly one match yields a value.
    try candidates.toList match {
      case path :: Nil => Some(path.toString)
      case _ => None
    } finally files.close()
  }

  /**
   * For example, a"b\c becomes "a\"b\\c" (quotes included).
   */
  def quoteAndEscape(s: String) = '"' + s.replaceAll("""([\\"])""", """\\$1""") + '"'

  def makeAbsolute(parent: Path)(path: Path): Path =
    // Absolute paths come back unchanged, and only relative ones are resolved against parent.
    if(path.isAbsolute) path else parent.resolve(path)
}
