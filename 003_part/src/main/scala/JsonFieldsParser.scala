import UAparser.Parser
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Takes the user agent out of a client log's JSON fields, {"UserAgent": "..."}, and names its OS
 * and its device as the user agent parser finds them ("Other" when it finds none).
 */
class JsonFieldsParser(serializedFields: String, userAgentParser: Parser) {

  private lazy val client =
    userAgentParser.parse(new ObjectMapper().readTree(serializedFields).path("UserAgent").asText(""))

  def getOsType(): String = client.os.family

  def getDeviceType(): String = client.device.family
}
