package com.datastax.bdp.analytics.rm.util

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

import com.datastax.bdp.analytics.rm.model.Memory

import scala.collection.JavaConverters._
import scala.util.Try

case class JavaCommand(env: Map[String, String], javaExec: Path, jvmOpts: List[String], mainClass: String, args: List[String])
  extends Command {
  /**
   * JVM options must precede the main class, or the JVM would pass them to the program as
   * arguments.
   */
  override def asList: List[String] = javaExec.toAbsolutePath.toString :: jvmOpts ::: (mainClass :: args)
}

object JavaCommand {

  private val ForbiddenPrefixes = List("-Xmx", "-Xms", "-cp", "-classpath", "-version", "-?","-help", "-Xshow")

  def validatedJavaOpt(opt: String): String = {
    // The option is trimmed only for the check and returned unchanged. "-X" is matched exactly,
    // because a prefix match would reject every -X option.
    require(!ForbiddenPrefixes.exists(opt.trim.startsWith) && opt.trim != "-X",
      s"JVM option ${opt.trim} cannot be set through java-opts or directly")
    opt
  }

  def maxHeapOption(memory: Memory)  = s"-Xmx${memory.renderForJVM}"

  def minHeapOption(memory: Memory)  = s"-Xms${memory.renderForJVM}"

  def loadJavaOptions(path: Path): Try[List[String]] = {
    // A missing or unreadable file gives an empty list, while a read error gives a Failure.
    if (Files.isRegularFile(path) && Files.isReadable(path))
      Try(Files.readAllLines(path, StandardCharsets.UTF_8).asScala.map(_.trim()).filter(_.nonEmpty).toList)
    else
      scala.util.Success(List.empty)
  }

  /**
   * Merges Java options given as argument into a single options list.
   * If more than one list contains the same system property, the first occurrence is kept.
   *
   * Every `argsList` is given as a `List[String]` that is assumed to not contain the `java` executable
   */
  def mergeJavaOptions(argsLists: List[List[String]]): List[String] = {
    val javaArgsLists = argsLists.map(JavaArgsList.fromRawArgs)
    javaArgsLists.foldLeft(JavaArgsList.Empty)(_ + _).render
  }

  case class JavaArgsList(parsedArgs: List[Either[String, (String, Option[String])]]) {

    /**
     * Partitions this `JavaArgsList` in two distinct parts:
     *  - one for distinguished (DSE-, Spark-, Cassandra- or Hadoop- related) system properties
     *  - one for every other argument (including non distinguished system properties)
     */
    lazy val partitioned: (JavaArgsList, JavaArgsList) = {
      val (distinguished, other) = parsedArgs.partition {
        case Right((name, _)) => isDistinguishedProp(name)
        case Left(_) => false
      }
      (JavaArgsList(distinguished), JavaArgsList(other))
    }

    lazy val render: List[String] = parsedArgs.map {
      case Left(arg)   => arg
      case Right(prop) => JavaArgsList.renderSystemProperty(prop)
    }

    /** Plain arguments of both lists come first; system properties of this list win over those of `other`. */
    def +(other: JavaArgsList): JavaArgsList = {
      val nonSysProps = List(this, other).flatMap(_.parsedArgs.flatMap(_.left.toOption))
      val List(sysProps1, sysProps2) = List(this, other).map(_.parsedArgs.flatMap(_.right.toOption))
      val sysProps1Map = sysProps1.toMap
      // A property already set in this list drops the same name from `other`, so the first
      // occurrence wins. Duplicates within a single list are all kept.
      val filteredSysProps2 = for ((name, value) <- sysProps2 if !sysProps1Map.contains(name)) yield name -> value
      val sysProps = sysProps1 ::: filteredSysProps2

      JavaArgsList(nonSysProps.map(Left(_)) ::: sysProps.map(Right(_)))
    }

    def isDistinguishedProp(name: String) =
      (name.startsWith("dse.") && !name.startsWith("dse.test")) ||
        name.startsWith("spark.") ||
        name.startsWith("cassandra.") ||
        name.startsWith("hadoop.")
  }

  object JavaArgsList {

    val Empty = JavaArgsList(List.empty)

    def renderSystemProperty(prop: (String, Option[String])) =
      // ("a", Some("1")) renders "-Da=1" and ("a", None) renders "-Da".
      s"-D${prop._1}${prop._2.map(v => s"=$v").getOrElse("")}"

    private val systemOptionPattern = "^-D([^=]+)=(.*)$".r
    private val systemOptionNoValuePattern = "^-D([^=]+)$".r

    def fromRawArgs(args: List[String]): JavaArgsList =
      JavaArgsList(
        args.collect {
          // Names stop at the first '=', and the value may hold more: "-Dfoo=a=b" gives name
          // "foo", value "a=b". "-D=x" matches neither pattern and stays a plain argument.
          case systemOptionPattern(name, value) => Right(name -> Some(value))
          case systemOptionNoValuePattern(name) => Right(name -> None)
          case arg                              => Left(arg)
        })

    def fromPropsMap(props: Map[String, String]): JavaArgsList =
      // Null values become None and render as a bare "-Dname".
      JavaArgsList(props.mapValues(Option(_)).toList.map(Right(_)))
  }

  private val PropPattern = "^([^=]+)=(.*)$".r
  private val EmptyPropPattern = "^([^=]+)$".r

  def loadProperties(path: Path): Map[String, Option[String]] = {
    // Duplicate names keep the last line. An empty line or one starting with '=' matches neither
    // pattern and throws a MatchError.
    Files.readAllLines(path, StandardCharsets.UTF_8).asScala
      .map {
        case PropPattern(name, value) => (name, Some(value))
        case EmptyPropPattern(name)   => (name, None)
      }
      .toMap
  }

}
