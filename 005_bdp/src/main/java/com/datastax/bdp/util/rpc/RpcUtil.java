package com.datastax.bdp.util.rpc;

import java.util.Collections;

import com.datastax.driver.core.Session;

public class RpcUtil
{
    /** Calls a method of one of the node's RPC objects over the session and returns its result. */
    public static Object call(Session session, String object, String method, Object... params)
    {
        String call = "CALL " + object + "." + method + "(" + String.join(", ", Collections.nCopies(params.length, "?")) + ")";
        return session.execute(call, params).one().getObject(0);
    }
}
