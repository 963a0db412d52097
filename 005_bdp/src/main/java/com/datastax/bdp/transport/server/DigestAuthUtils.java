/*
 * Gets and cancels delegation tokens through the node's DseClientTool RPC object over a driver
 * session. The generate call returns a list whose first two items are the identifier and password
 * bytes. These are wrapped in a Hadoop Token of the Cassandra delegation kind, with an empty
 * service, and encoded as URL-safe text. cancelToken decodes that text and sends only the
 * identifier back.
 */
package com.datastax.bdp.transport.server;

import java.io.IOException;
import java.util.List;

import com.datastax.bdp.cassandra.auth.CassandraDelegationTokenIdentifier;
import com.datastax.bdp.util.rpc.RpcUtil;
import com.datastax.driver.core.Session;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.TokenIdentifier;

/**
 * Digest authentication tokens that the node gives the session's user, encoded as URL-safe text.
 */
public class DigestAuthUtils
{
    public static String getEncodedToken(Session session) throws IOException
    {
        List<?> token = (List<?>) RpcUtil.call(session, "DseClientTool", "generateDelegationToken");
        return new Token<TokenIdentifier>((byte[]) token.get(0), (byte[]) token.get(1),
                                          CassandraDelegationTokenIdentifier.CASSANDRA_DELEGATION_KIND, new Text()).encodeToUrlString();
    }

    public static void cancelToken(Session session, String encodedToken) throws IOException
    {
        Token<TokenIdentifier> token = new Token<>();
        token.decodeFromUrlString(encodedToken);
        RpcUtil.call(session, "DseClientTool", "cancelDelegationToken", (Object) token.getIdentifier());
    }
}
