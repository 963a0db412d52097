package Microsoft.TV.Cloud.Analytics.Spark

/**
 * One client log: its user, account and the JSON fields the client sent (null when it sent none).
 */
case class ClientLog(UserId: String, AccountId: String, SerializedFields: String)
