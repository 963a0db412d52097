/*
 * Writes a standalone cqlsh configuration file for one node from a client configuration.
 * setClientConfiguration copies the host, port, SSL and Kerberos flags and reads certificates and
 * a key out of the configured trust and key stores. saveToFile then writes the connection,
 * Kerberos and SSL sections in that order. The setter must run first, since saveToFile
 * dereferences the host it fills in. With SSL on, the stored certificates and key are also written
 * as PEM files next to the output file, and the file refers to them by absolute path.
 */
package com.datastax.bdp.tools;

import com.datastax.bdp.config.ClientConfiguration;
import com.datastax.bdp.util.DseUtil;
import com.datastax.bdp.util.SSLUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Optional;

/**
 * Utility for writing out a dse-specific cqlshrc file. Sets connection options and also handles
 * extracting and writing out SSL and Kerberos configuration.  Essentially creates a standalone version of
 * the .cqlshrc file which can be used to connect to a given DSE cluster with cqlsh.
 */
public class CqlshrcFileWriter
{
    /**
     * Copied from the configuration; ssl and kerberos together choose the transport factory line
     * and whether the Kerberos and SSL sections appear.
     */
    private boolean ssl;
    private boolean kerberos;
    private InetAddress host;
    private int port;

    /**
     * These stay empty when the configuration lacks the matching principal or store path; only
     * present values produce a line in the output.
     */
    private Optional<String> kerberosService = Optional.empty();
    private Optional<byte[]> certFile = Optional.empty();
    private Optional<byte[]> userKey = Optional.empty();
    private Optional<byte[]> userCert = Optional.empty();

    public void setClientConfiguration(ClientConfiguration config)
    {
        this.ssl = config.isSslEnabled();
        this.kerberos = config.isKerberosEnabled();
        this.host = config.getCassandraHost();
        this.port = config.getNativePort();

        // The service name is read only when a principal exists, and a null service still leaves
        // the option empty, so no service line is written.
        if (config.getDseServicePrincipal() != null)
            this.kerberosService = Optional.ofNullable(config.getDseServicePrincipal().service);

        if (config.getSslTruststorePath() != null)
        {
            this.certFile = SSLUtil.getCertificate(Paths.get(config.getSslTruststorePath())
                                                        .toAbsolutePath(),
                                                   config.getSslTruststoreType(),
                                                   config.getSslTruststorePassword(),
                                                   Optional.empty());
        }

        // The user certificate and private key both come from the same keystore, and the keystore
        // password is passed both as the store password and as the key password.
        if (config.getSslKeystorePath() != null)
        {
            this.userCert = SSLUtil.getCertificate(Paths.get(config.getSslKeystorePath())
                                                        .toAbsolutePath(),
                                                   config.getSslKeystoreType(),
                                                   config.getSslKeystorePassword(),
                                                   Optional.empty());

            this.userKey = SSLUtil.getKey(Paths.get(config.getSslKeystorePath())
                                               .toAbsolutePath(),
                                          config.getSslKeystoreType(),
                                          config.getSslKeystorePassword(),
                                          config.getSslKeystorePassword(),
                                          Optional.empty());
        }

    }

    public void saveToFile(Path path, boolean forceOverwrite)
    {
        // forceOverwrite goes to DseUtil.fileWriteOpts for this file and later to savePem for each
        // PEM file, so one flag governs every file written.
        try (OutputStream fout = Files.newOutputStream(path, DseUtil.fileWriteOpts(forceOverwrite));
             PrintStream out = new PrintStream(fout, true, "utf-8")
        )
        {
            writeConnectionOptions(out);
            writeKerberosOptions(out);
            // The PEM files go into the parent of the absolute path, so a bare file name still
            // yields a real directory.
            writeSSLOptions(out, path.toAbsolutePath().getParent(), forceOverwrite);
            // PrintStream keeps a write error to itself; checkError reports it.
            if (out.checkError())
                throw new IOException("Write failed");
        }
        catch (Exception e)
        {
            // Any failure, including a null host when the setter was never called, surfaces as an
            // unchecked exception naming the absolute target path.
            throw new RuntimeException("Could not save CQLSH configuration to file: " + path.toAbsolutePath().toString(), e);
        }
    }

    private void writeKerberosOptions(PrintStream out)
    {
        // The header is written whenever Kerberos is on, even without a service name.
        if (kerberos)
        {
            out.println("[kerberos]");

            if (kerberosService.isPresent())
                out.println(String.format("service = %s", kerberosService.get()));
        }
    }

    private void writeConnectionOptions(PrintStream out)
    {
        out.println("[connection]");
        // getHostAddress writes the numeric address, not a host name.
        out.println(String.format("hostname = %s", host.getHostAddress()));
        out.println(String.format("port = %d", port));

        // The combined case is tested first so the single-feature branches never catch it; with
        // neither flag set, no factory line is written.
        if (ssl && kerberos)
            out.println("factory = cqlshlib.kerberos_ssl.kerberos_ssl_transport_factory");
        else if (ssl)
            out.println("factory = cqlshlib.ssl.ssl_transport_factory");
        else if (kerberos)
            out.println("factory = cqlshlib.kerberos.kerberos_transport_factory");

    }

    private void writeSSLOptions(PrintStream out, Path dir, boolean forceOverwrite)
    {
        if (ssl)
        {
            out.println("[ssl]");
            out.println("validate = true");

            // timestamp suffix for the names of the written PEM files
            String suffix = String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", new Date());

            // The suffix is fourteen digits of year, month, day, hour, minute and second, shared
            // by all three PEM files from one save; another save within the same second reuses the
            // names, so forceOverwrite decides the outcome. Each PEM is saved before its path is
            // printed, so a failed save aborts the write before the reference appears.
            if (certFile.isPresent())
            {
                Path path = dir.resolve(String.format("dse-node.%s.cer.pem", suffix));
                SSLUtil.savePem(certFile.get(), path, SSLUtil.PemHeader.CERTIFICATE, forceOverwrite);
                out.println("certfile = " + path.toAbsolutePath().toString());

            }

            if (userKey.isPresent())
            {
                Path path = dir.resolve(String.format("user.%s.key.pem", suffix));
                SSLUtil.savePem(userKey.get(), path, SSLUtil.PemHeader.PRIVATE_KEY, forceOverwrite);
                out.println("userkey = " + path.toAbsolutePath().toString());

            }

            if (userCert.isPresent())
            {
                Path path = dir.resolve(String.format("user.%s.cer.pem", suffix));
                SSLUtil.savePem(userCert.get(), path, SSLUtil.PemHeader.CERTIFICATE, forceOverwrite);
                out.println("usercert = " + path.toAbsolutePath().toString());
            }
        }
    }
}
