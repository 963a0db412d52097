// Stand-in of the Java driver's Cluster (see README): it reaches the node stand-in's H2 store over
// JDBC at the contact point and port, with the credentials as the store's user and password.
package com.datastax.driver.core;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import com.datastax.driver.core.exceptions.AuthenticationException;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import org.h2.api.ErrorCode;

public class Cluster implements Closeable
{
    private final String address;
    private final String user;
    private final String password;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();

    private Cluster(Builder builder)
    {
        this.address = builder.contactPoint + ":" + builder.port;
        this.user = builder.user;
        this.password = builder.password;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public Session connect()
    {
        return newSession();
    }

    public Session newSession()
    {
        Session session = new Session(this, open());
        sessions.add(session);
        return session;
    }

    /** The cluster's schema and facts as the store holds them now. */
    public Metadata getMetadata()
    {
        // Each call reads a fresh snapshot over a new connection, while the driver keeps one
        // Metadata object that it refreshes when the schema changes.
        try (Session session = new Session(this, open()))
        {
            return new Metadata(session);
        }
    }

    Connection open()
    {
        try
        {
            return DriverManager.getConnection("jdbc:h2:tcp://" + address + "/node;DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=KEY,VALUE", user, password);
        }
        catch (SQLException e)
        {
            if (e.getErrorCode() == ErrorCode.WRONG_USER_OR_PASSWORD)
                throw new AuthenticationException("Authentication error on host " + address + ": " + e.getMessage());
            throw new NoHostAvailableException("All host(s) tried for query failed (tried: " + address + " (" + e.getMessage() + "))");
        }
    }

    public CompletableFuture<Void> closeAsync()
    {
        close();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void close()
    {
        // Closing only closes the sessions: newSession still works afterwards, unlike the driver,
        // which throws IllegalStateException when a closed Cluster is used.
        sessions.forEach(Session::close);
        sessions.clear();
    }

    public static class Builder
    {
        private String contactPoint = "127.0.0.1";
        private int port = 9042;
        private String user = "";
        private String password = "";

        public Builder addContactPoint(String address)
        {
            this.contactPoint = address;
            return this;
        }

        public Builder withPort(int port)
        {
            this.port = port;
            return this;
        }

        public Builder withCredentials(String username, String password)
        {
            this.user = username;
            this.password = password;
            return this;
        }

        public Cluster build()
        {
            return new Cluster(this);
        }
    }
}
