// Stand-in of the UAparser library's Parser (see README): it hands the parsing on to the served
// uap-java library, and keeps the regexes' YAML text so that it serializes into Spark closures.
package UAparser

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets.UTF_8

import ua_parser.Client

class Parser private (regexesYaml: String) extends Serializable {

  @transient private lazy val parser = new ua_parser.Parser(new ByteArrayInputStream(regexesYaml.getBytes(UTF_8)))

  /** The user agent's client, OS and device families. */
  def parse(userAgent: String): Client = parser.parse(userAgent)
}

object Parser {
  def create(regexesYaml: String): Parser = new Parser(regexesYaml)
}
