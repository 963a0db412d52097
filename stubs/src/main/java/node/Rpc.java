// Part of the node stand-in (see README): the node's RPC objects that clients call over a session
// (CALL DseClientTool.<method>(...)), as functions of its store named DseClientTool_<method>; they
// answer from the node's settings and keep digest tokens in system.delegation_tokens.
package node;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class Rpc
{
    private static final SecureRandom random = new SecureRandom();

    public static String getSparkMasterAddress()
    {
        return ClusterNode.setting("sparkMaster", "spark://" + ClusterNode.setting("host", "127.0.0.1") + ":7077");
    }

    public static String getHadoopJobTrackerAddress()
    {
        return ClusterNode.setting("jobTracker", ClusterNode.setting("host", "127.0.0.1") + ":8012");
    }

    /** A new token of the session's user: its identifier and its password. */
    public static byte[][] generateDelegationToken(Connection connection) throws SQLException
    {
        return newToken(connection, connection.getMetaData().getUserName());
    }

    static byte[][] newToken(Connection connection, String owner) throws SQLException
    {
        byte[] identifier = new byte[16];
        byte[] password = new byte[20];
        random.nextBytes(identifier);
        random.nextBytes(password);
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO system.delegation_tokens VALUES (?, ?, ?)"))
        {
            insert.setBytes(1, identifier);
            insert.setString(2, owner);
            insert.setBytes(3, password);
            insert.executeUpdate();
        }
        return new byte[][]{ identifier, password };
    }

    public static boolean cancelDelegationToken(Connection connection, byte[] identifier) throws SQLException
    {
        try (PreparedStatement delete = connection.prepareStatement("DELETE FROM system.delegation_tokens WHERE id = ?"))
        {
            delete.setBytes(1, identifier);
            if (delete.executeUpdate() == 0)
                throw new SQLException("Token not found");
        }
        return true;
    }
}
