/*
 * Moves key material between key stores and PEM files. exportTruststore copies a key store's
 * certificates into a new, keyless store of the same type and serialises it under
 * DEFAULT_TRUSTSTORE_PASSWORD. saveTruststore reads those bytes with that same password and writes
 * them under the caller's password. getCertificate and getKey load a store, pick an alias and
 * return encoded bytes that savePem wraps in PEM armour. Writes go through DseUtil.fileWriteOpts,
 * so without forceOverwrite an existing file makes the write fail.
 */
package com.datastax.bdp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Optional;

/**
 * Key store and PEM file helpers for the client configuration.
 */
public class SSLUtil
{
    /** The password of an exported truststore until the importer sets its own. */
    public static final String DEFAULT_TRUSTSTORE_PASSWORD = "cassandra";

    public enum PemHeader
    {
        CERTIFICATE("CERTIFICATE"), PRIVATE_KEY("PRIVATE KEY");

        /**
         * The text placed after BEGIN and END in the armour lines.
         */
        private final String label;

        PemHeader(String label)
        {
            this.label = label;
        }
    }

    private static KeyStore load(Path path, String type, String password) throws Exception
    {
        KeyStore store = KeyStore.getInstance(type);
        try (InputStream in = Files.newInputStream(path))
        {
            // A null password is passed as null to KeyStore.load.
            store.load(in, password == null ? null : password.toCharArray());
        }
        return store;
    }

    /** A truststore of the key store's certificates, without its keys, as bytes. */
    public static byte[] exportTruststore(String keystorePath, String type, String password) throws Exception
    {
        KeyStore keystore = load(Paths.get(keystorePath), type, password);
        KeyStore truststore = KeyStore.getInstance(type);
        // load(null, null) initialises an empty store, which must happen before entries can be
        // set.
        truststore.load(null, null);
        // Only certificates are copied; for a key entry getCertificate gives the first certificate
        // of its chain.
        for (String alias : Collections.list(keystore.aliases()))
            truststore.setCertificateEntry(alias, keystore.getCertificate(alias));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        truststore.store(out, DEFAULT_TRUSTSTORE_PASSWORD.toCharArray());
        return out.toByteArray();
    }

    /**
     * Writes an exported truststore to the path, under the given password or, with none, the one
     * it was exported with; returns the password.
     */
    public static String saveTruststore(byte[] truststore, String type, Path path, String password, boolean forceOverwrite) throws Exception
    {
        KeyStore store = KeyStore.getInstance(type);
        // This must be the password exportTruststore stored with, or loading fails.
        store.load(new ByteArrayInputStream(truststore), DEFAULT_TRUSTSTORE_PASSWORD.toCharArray());
        // The returned password is the one the file was actually written with.
        String storePassword = password == null ? DEFAULT_TRUSTSTORE_PASSWORD : password;
        Files.createDirectories(path.getParent());
        // Unless forceOverwrite is set, the write uses CREATE_NEW and fails if the file already
        // exists.
        try (OutputStream out = Files.newOutputStream(path, DseUtil.fileWriteOpts(forceOverwrite)))
        {
            store.store(out, storePassword.toCharArray());
        }
        return storePassword;
    }

    /**
     * A given alias is returned without checking it. Otherwise the first alias in enumeration
     * order is used, limited to key entries when key is true, or empty if none qualifies.
     */
    private static Optional<String> alias(KeyStore store, Optional<String> alias, boolean key) throws Exception
    {
        if (alias.isPresent())
            return alias;
        for (String name : Collections.list(store.aliases()))
            if (!key || store.isKeyEntry(name))
                return Optional.of(name);
        return Optional.empty();
    }

    /** The encoded certificate of the alias, or of the store's first entry. */
    public static Optional<byte[]> getCertificate(Path path, String type, String password, Optional<String> alias)
    {
        try
        {
            KeyStore store = load(path, type, password);
            Optional<String> name = alias(store, alias, false);
            // An absent alias, or an alias without a certificate, yields an empty Optional rather
            // than an error.
            Certificate certificate = name.isPresent() ? store.getCertificate(name.get()) : null;
            return certificate == null ? Optional.empty() : Optional.of(certificate.getEncoded());
        }
        catch (Exception e)
        {
            // Any failure, such as a missing file or a wrong password, is wrapped with the path.
            throw new IllegalStateException("Cannot read a certificate from " + path, e);
        }
    }

    /** The encoded private key of the alias, or of the store's first key entry. */
    public static Optional<byte[]> getKey(Path path, String type, String storePassword, String keyPassword, Optional<String> alias)
    {
        try
        {
            KeyStore store = load(path, type, storePassword);
            Optional<String> name = alias(store, alias, true);
            Key key = name.isPresent() ? store.getKey(name.get(), keyPassword == null ? null : keyPassword.toCharArray()) : null;
            // getEncoded returns the key's standard encoding, PKCS#8 for a private key.
            return key == null ? Optional.empty() : Optional.of(key.getEncoded());
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot read a key from " + path, e);
        }
    }

    public static void savePem(byte[] der, Path path, PemHeader header, boolean forceOverwrite)
    {
        // The MIME encoder breaks lines at 64 characters with no trailing separator, so a newline
        // is added before the END line.
        String pem = "-----BEGIN " + header.label + "-----\n"
                     + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                     + "\n-----END " + header.label + "-----\n";
        // Unlike saveTruststore, this creates no directories, so the parent folder must already
        // exist.
        try (OutputStream out = Files.newOutputStream(path, DseUtil.fileWriteOpts(forceOverwrite)))
        {
            out.write(pem.getBytes(StandardCharsets.US_ASCII));
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot write " + path, e);
        }
    }
}
