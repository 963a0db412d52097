/*
 * Implements the "dse client-tool" command line with airlift Cli: main registers four command
 * groups, each falling back to a context help command, and passes parsing and dispatch to
 * DseClientToolHelper.run. BaseCommand.run picks a client-configuration class through a system
 * property and builds a ClientConfigurationBuilder from it. SecureCommand layers host, port and
 * SSL options onto that builder, builds the configuration, opens a driver Cluster and hands a
 * Session to the subclass's run(Session). Results are printed through a stream captured before
 * stdout is redirected to stderr. Import reverses export: it reads an exported file or the local
 * YAML, adds keystore and truststore settings, then writes the Hadoop client config and a cqlshrc
 * file.
 */
package com.datastax.bdp.tools;

import com.datastax.bdp.config.ClientConfiguration;
import com.datastax.bdp.config.ClientConfigurationBuilder;
import com.datastax.bdp.config.ClientConfigurationFactory;
import com.datastax.bdp.config.YamlClientConfiguration;
import com.datastax.bdp.hadoop.hive.metastore.TableCreationQueryGenerator;
import com.datastax.bdp.hadoop.mapred.CassandraJobConf;
import com.datastax.bdp.server.SystemInfo;
import com.datastax.bdp.transport.client.HadoopBasedClientConfiguration;
import com.datastax.bdp.transport.client.MapBasedClientConfiguration;
import com.datastax.bdp.transport.server.DigestAuthUtils;
import com.datastax.bdp.util.DseConnectionUtil;
import com.datastax.bdp.util.DseUtil;
import com.datastax.bdp.util.SSLUtil;
import com.datastax.bdp.util.rpc.RpcUtil;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.exceptions.AuthenticationException;
import com.datastax.driver.core.exceptions.NoHostAvailableException;

import io.airlift.command.Arguments;
import io.airlift.command.Cli;
import io.airlift.command.Command;
import io.airlift.command.Help;
import io.airlift.command.Option;
import io.airlift.command.OptionType;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.cassandra.config.Config;
import org.apache.commons.lang3.StringUtils;

public class DseClientTool
{
    /**
     * Static initialisation runs before main, so this keeps the real stdout even after main
     * redirects System.out. Command results printed here are the only output on stdout, while
     * anything else written to System.out goes to stderr.
     */
    private static final PrintStream console = System.out;

    @SuppressWarnings("unchecked")
    public static void main(String[] args)
    {
        // Any library output sent to System.out from here on lands on stderr and cannot mix with
        // command results.
        System.setOut(System.err);

        // Puts Cassandra's Config into client mode before any command runs.
        Config.setClientMode(true);

        // With no group or command given, the parser falls back to Help.
        Cli.CliBuilder<Runnable> builder = Cli.<Runnable>builder("dse client-tool")
            .withDescription("DataStax Enterprise Client Tool, version " + SystemInfo.getReleaseVersion("dse_version"))
            .withDefaultCommand(Help.class)
            .withCommands(Help.class);

        // sql-schema is registered in both the spark and hadoop groups, so the same command runs
        // under either prefix.
        builder.withGroup("spark")
               .withDescription("Performs operation related to integrated Spark")
               .withDefaultCommand(DseClientToolHelper.ContextHelp.class)
               .withCommands(SparkVersion.class,
                             SparkMasterAddress.class,
                             SqlTableCreationQueryGenerator.class);

        builder.withGroup("hadoop")
               .withDescription("Performs operation related to integrated Hadoop")
               .withDefaultCommand(DseClientToolHelper.ContextHelp.class)
               .withCommands(HadoopVersion.class,
                             HadoopJobTrackerAddress.class,
                             SqlTableCreationQueryGenerator.class);

        // These commands, like the Spark and Hadoop address commands, extend SecureCommand and so
        // need a live connection.
        builder.withGroup("cassandra")
               .withDescription("Performs general operations, unrelated to any specific component")
               .withDefaultCommand(DseClientToolHelper.ContextHelp.class)
               .withCommands(GenerateToken.class,
                             CancelToken.class,
                             Partitioner.class);

        // export and import work only with local files and configuration; byos-export is a
        // SecureCommand and connects to the cluster.
        builder.withGroup("configuration")
               .withDescription("Manages the external configuration")
               .withDefaultCommand(DseClientToolHelper.ContextHelp.class)
               .withCommands(ExportConfiguration.class,
                             ImportConfiguration.class,
                             ExportByosConfiguration.class);

        Cli<Runnable> parser = builder.build();

        // The helper parses args, instantiates the selected command and runs it.
        DseClientToolHelper.run(parser, args);
    }

    /**
     * The same name "version" is used in the hadoop group; the group prefix tells the two commands
     * apart.
     */
    @Command(name = "version", description = "Display Spark version bundled with DSE")
    public static class SparkVersion extends DseClientToolHelper.DseClientToolCommand
    {
        @Override
        public void run()
        {
            console.println(SystemInfo.getReleaseVersion("spark_version"));
        }
    }

    @Command(name = "version", description = "Display Hadoop version bundled with DSE")
    public static class HadoopVersion extends DseClientToolHelper.DseClientToolCommand
    {
        @Override
        public void run()
        {
            console.println(SystemInfo.getReleaseVersion("hadoop_version"));
        }
    }

    /**
     * Subclasses must call super.run() before using clientConfigBuilder, because that field stays
     * null until this run assigns it.
     */
    public static abstract class BaseCommand extends DseClientToolHelper.DseClientToolCommand
    {
        /**
         * Assigned only in run; it holds the base configuration that subclasses then override or
         * build.
         */
        public ClientConfigurationBuilder clientConfigBuilder;

        @Option(type = OptionType.GLOBAL, name = "--use-server-config", description = "Read parameters from server yaml configuration files. " +
                "It assumes this node is properly configured.")
        public boolean useServerConfig;

        @Override
        public void run()
        {
            // The property is set just before the factory call below. With --use-server-config the
            // YAML-based class name is chosen, otherwise the Hadoop-based one.
            if (useServerConfig)
                System.setProperty("dse.client.configuration.impl", YamlClientConfiguration.class.getCanonicalName());
            else
                System.setProperty("dse.client.configuration.impl", HadoopBasedClientConfiguration.class.getCanonicalName());
            clientConfigBuilder = new ClientConfigurationBuilder(ClientConfigurationFactory.getClientConfiguration());
        }
    }

    /**
     * run connects to the cluster and then calls the abstract run(Session); subclasses implement
     * only that method and may read config, username and password.
     */
    public static abstract class SecureCommand extends BaseCommand
    {
        @Option(type = OptionType.GLOBAL, name = "-u", description = "Cassandra username")
        public String username;

        @Option(type = OptionType.GLOBAL, name = "-p", description = "Cassandra password")
        public String password;

        /**
         * Applied to the builder as the native port in run.
         */
        @Option(type = OptionType.GLOBAL, name = "--port", description = "Cassandra RPC connection port (Thrift)")
        public Integer port;

        @Option(type = OptionType.GLOBAL, name = "--host", description = "Cassandra host (RPC broadcast address)")
        public String address;

        @Option(type = OptionType.GLOBAL, name = "--keystore-path", description = "Keystore for connection to Cassandra when SSL client auth is enabled")
        public String sslKeyStorePath;

        @Option(type = OptionType.GLOBAL, name = "--keystore-password", description = "Keystore password for connection to Cassandra when SSL client auth is enabled")
        public String sslKeyStorePassword;

        @Option(type = OptionType.GLOBAL, name = "--keystore-type", description = "Keystore type for connection to Cassandra when SSL client auth is enabled")
        public String sslKeyStoreType;

        @Option(type = OptionType.GLOBAL, name = "--truststore-path", description = "Truststore for connection to Cassandra when SSL is enabled")
        public String sslTrustStorePath;

        @Option(type = OptionType.GLOBAL, name = "--truststore-password", description = "Truststore password for connection to Cassandra when SSL is enabled")
        public String sslTrustStorePassword;

        @Option(type = OptionType.GLOBAL, name = "--truststore-type", description = "Truststore type for connection to Cassandra when SSL is enabled")
        public String sslTrustStoreType;

        @Option(type = OptionType.GLOBAL, name = "--ssl-protocol", description = "SSL protocol for connection to Cassandra when SSL is enabled")
        public String sslProtocol;

        @Option(type = OptionType.GLOBAL, name = "--cipher-suites", description = "Comma separated list of SSL cipher suites for connection to Cassandra when SSL is enabled")
        public String sslCipherSuites;

        /**
         * Built in run before the connection opens, so run(Session) implementations can read flags
         * such as isKerberosEnabled.
         */
        public ClientConfiguration config;

        protected SecureCommand()
        {
        }

        @Override
        public void run()
        {
            // Must come first: it creates clientConfigBuilder, which every step below uses.
            super.run();

            // The lambda cannot throw the checked UnknownHostException, so an unresolvable host
            // becomes a RuntimeException that carries only the resolver's message.
            Optional.ofNullable(address).ifPresent(_address -> {
                try
                {
                    clientConfigBuilder.withCassandraHost(InetAddress.getByName(_address));
                }
                catch (UnknownHostException e)
                {
                    throw new RuntimeException(e.getMessage());
                }
            });

            // map is used here only for its side effect; the builder's return value is discarded.
            Optional.ofNullable(port).map(clientConfigBuilder::withNativePort);

            // Each SSL setting overrides the base configuration only when its option was given;
            // absent options leave the base values in place.
            Optional.ofNullable(sslKeyStorePath).ifPresent(clientConfigBuilder::withSslKeystorePath);
            Optional.ofNullable(sslKeyStorePassword).ifPresent(clientConfigBuilder::withSslKeystorePassword);
            Optional.ofNullable(sslKeyStoreType).ifPresent(clientConfigBuilder::withSslKeystoreType);
            Optional.ofNullable(sslTrustStorePath).ifPresent(clientConfigBuilder::withSslTruststorePath);
            Optional.ofNullable(sslTrustStorePassword).ifPresent(clientConfigBuilder::withSslTruststorePassword);
            Optional.ofNullable(sslTrustStoreType).ifPresent(clientConfigBuilder::withSslTruststoreType);
            Optional.ofNullable(sslProtocol).ifPresent(clientConfigBuilder::withSslProtocol);
            // Splits on commas along with any spaces around them: "TLS_A , TLS_B" becomes
            // {"TLS_A", "TLS_B"}. Spaces before the first entry or after the last one are kept.
            Optional.ofNullable(sslCipherSuites).map(s -> s.split("\\s*,\\s*")).ifPresent(clientConfigBuilder::withCipherSuites);

            config = clientConfigBuilder.build();

            // Stays null if createCluster throws, so the finally block closes only a cluster that
            // was actually created.
            Cluster cluster = null;
            try
            {
                cluster = DseConnectionUtil.createCluster(config, username, password);
                Session session = cluster.newSession();
                // The subclass work runs inside the try, so its exceptions go through the same
                // mapping and the cluster is still closed.
                run(session);
            }
            catch (AuthenticationException ex)
            {
                throw new DseClientToolException("Authentication failed: " + ex.getMessage());
            }
            catch (NoHostAvailableException ex)
            {
                throw new DseClientToolException("DSE node is not responding. Connection failed: " + ex.getMessage());
            }
            catch (RuntimeException ex)
            {
                // Other unchecked exceptions, including DseClientToolException thrown by
                // subclasses, pass through unchanged.
                throw ex;
            }
            catch (Exception ex)
            {
                // Checked exceptions declared by run(Session) are wrapped so that run() keeps
                // Runnable's signature.
                throw new RuntimeException(ex);
            }
            finally
            {
                // closeAsync starts the shutdown without waiting for it to finish.
                if (cluster != null)
                    cluster.closeAsync();
            }
        }

        public abstract void run(Session session) throws Exception;
    }


    @Command(name = "master-address", description = "Returns the current address of Spark Master in this datacenter")
    public static class SparkMasterAddress extends SecureCommand
    {
        @Override
        public void run(Session session) throws Exception
        {
            // Calls the server-side RPC method by object and method name and casts the result to
            // String. A null or blank address prints nothing.
            String v = (String) RpcUtil.call(session, "DseClientTool", "getSparkMasterAddress");
            if (StringUtils.isNotBlank(v))
                console.println(v);
        }
    }

    @Command(name = "job-tracker-address", description = "Returns the current address of Hadoop Job Tracker in this datacenter")
    public static class HadoopJobTrackerAddress extends SecureCommand
    {
        @Override
        public void run(Session session) throws Exception
        {
            // Same RPC pattern as master-address; a null or blank result prints nothing.
            String v = (String) RpcUtil.call(session, "DseClientTool", "getHadoopJobTrackerAddress");
            if (StringUtils.isNotBlank(v))
                console.println(v);
        }
    }

    @Command(name = "generate-token", description = "Generates digest authentication token; requires Kerberos authentication mode")
    public static class GenerateToken extends SecureCommand
    {
        @Override
        public void run(Session session) throws Exception
        {
            // Without Kerberos the command does nothing and prints nothing, exiting without an
            // error.
            if (config.isKerberosEnabled())
            {
                String encodedToken = DigestAuthUtils.getEncodedToken(session);
                console.println(encodedToken);
            }
        }
    }

    @Command(name = "cancel-token", description = "Cancels digest authentication token; requires Kerberos authentication mode")
    public static class CancelToken extends SecureCommand
    {
        @Arguments(required = true, description = "Digest authentication token which was generated before")
        public String token;

        @Override
        public void run(Session session) throws Exception
        {
            // A no-op unless Kerberos is enabled in the built configuration.
            if (config.isKerberosEnabled())
                DigestAuthUtils.cancelToken(session, token);
        }
    }

    @Command(name = "partitioner", description = "Returns the partitioner which is being used by the node")
    public static class Partitioner extends SecureCommand
    {
        @Override
        public void run(Session session) throws Exception
        {
            // Reads the partitioner from the driver's cluster metadata and needs no RPC call.
            console.println(session.getCluster().getMetadata().getPartitioner());
        }
    }

    /**
     * Extends BaseCommand and not SecureCommand, so it opens no connection and exports only the
     * locally resolved configuration.
     */
    @Command(name = "export", description = "Exports the node configuration to a file which can be then imported in the other " +
            "environment in order to connect to the cluster")
    public static class ExportConfiguration extends BaseCommand
    {
        @Arguments(required = true, description = "File path where the configuration should be stored")
        public String file;

        @Override
        public void run()
        {
            super.run();

            // Built with no overrides, so it reflects exactly what --use-server-config selected.
            ClientConfiguration config = clientConfigBuilder.build();
            PortableConfigBuilder configBuilder = new PortableConfigBuilder()
                    .addClientConfig(config);

            // With SSL on, SSLUtil builds the truststore bytes from the keystore path, type and
            // password, not from the truststore settings. The bytes are attached to the builder
            // before saving.
            if (config.isSslEnabled())
            {
                byte[] truststore;
                try
                {
                    truststore = SSLUtil.exportTruststore(
                            config.getSslKeystorePath(),
                            config.getSslKeystoreType(),
                            config.getSslKeystorePassword());
                }
                catch (Exception e)
                {
                    // Any failure here aborts the export before a file is written, and keeps the
                    // original exception as the cause.
                    throw new DseClientToolException("Failed to export truststore.", e);
                }

                configBuilder.setTruststore(truststore);
            }

            configBuilder.saveToFile(file);
        }
    }

    /**
     * Extends SecureCommand because --generate-token needs a live session. The connection is
     * opened even when no token is requested.
     */
    @Command(name = "byos-export", description = "Exports the node configuration to a spark compatible file which can be then imported at spark startup with --properties-file")
    public static class ExportByosConfiguration extends SecureCommand
    {
        @Arguments(required = true, description = "File path where the configuration should be stored")
        public String file;

        @Option(type = OptionType.COMMAND, name = "--default-properties", description = "Path to default spark properties to merge with DSE one")
        public String defaultPropsFile;

        @Option(type = OptionType.COMMAND, name = "--set-truststore-type", description = "Trust-store type, JKS by default")
        public String trustStoreType;

        @Option(type = OptionType.COMMAND, name = "--set-truststore-path", description = "Path to SSL trust-store on spark nodes. All nodes should should have the trust-store on the same location. Spark --files parameter could be used for the file distribution")
        public String trustStorePath;

        @Option(type = OptionType.COMMAND, name = "--set-truststore-password", description = "Trust-store password")
        public String trustStorePassword;

        @Option(type = OptionType.COMMAND, name = "--set-keystore-type", description = "Key-store type, JKS by default")
        public String keyStoreType;

        @Option(type = OptionType.COMMAND, name = "--set-keystore-path", description = "Path to SSL key-store on spark nodes. All nodes should should have the key-store on the same location. Spark --files parameter could be used for the file distribution.")
        public String keyStorePath;

        @Option(type = OptionType.COMMAND, name = "--set-keystore-password", description = "Key-store password")
        public String keyStorePassword;

        @Option(type = OptionType.COMMAND, name = "--export-credentials", description = "Store current dse user and password in the config file")
        public boolean exportCredentials;

        @Option(type = OptionType.COMMAND, name = "--generate-token", description = "Generates digest authentication token; Could be used to access Kerberos DSE from non-kerberos clusters")
        public boolean generateToken;

        @Override
        public void run(Session session) throws Exception
        {
            // The SSL values are the --set-* options for paths on the Spark nodes, and are
            // separate from the connection's own keystore and truststore options. Any of them may
            // be null when not given.
            PortableConfigBuilder configBuilder = new PortableConfigBuilder()
                    .addSSLOptions(
                            keyStorePath,
                            keyStorePassword,
                            keyStoreType,
                            trustStorePath,
                            trustStorePassword,
                            trustStoreType
                    )
                    .addSparkPropertiesFromFile(defaultPropsFile)
                    .addClientConfig(config);

            // Writes the -u and -p values as given; either may be null if the option was omitted.
            if (exportCredentials)
            {
                configBuilder.addSparkCredentials(username, password);
            }

            // Unlike generate-token, this path does not check isKerberosEnabled before requesting
            // a token.
            if (generateToken)
            {
                configBuilder.addToken(DigestAuthUtils.getEncodedToken(session));
            }

            configBuilder.generateSparkConfig(file);
        }
    }

    /**
     * Prints CREATE TABLE statements produced by TableCreationQueryGenerator from the cluster's
     * schema.
     */
    @Command(name = "sql-schema", description = "Export the sql table creation query")
    public static class SqlTableCreationQueryGenerator extends SecureCommand
    {
        @Option(type = OptionType.COMMAND, name = "-keyspace", description = "keyspaces")
        public String keyspaces;

        @Option(type = OptionType.COMMAND, name = "-table", description = "tables")
        public String tables;

        @Option(type = OptionType.COMMAND, name = "-exclude", description = "excluded tables")
        public String excludeTables;

        @Option(type = OptionType.COMMAND, name = "-decimal", description = "hive 0.13+ decimal type parameters in form precision,scale")
        public String decimal;

        @Option(type = OptionType.COMMAND, name = "-all", description = "all keyspaces")
        public boolean allKeyspaces;

        @Override
        public void run(Session session) throws Exception
        {
            Cluster cluster = session.getCluster();
            // A null decimal, meaning -decimal was not given, is passed through unchanged to the
            // generator.
            TableCreationQueryGenerator scriptGenerator = new TableCreationQueryGenerator(toHiveDecimalTypeFormat(decimal), cluster);

            // -all takes precedence; -keyspace, -table and -exclude are ignored when it is set.
            if (allKeyspaces)
                console.println(scriptGenerator.showAllCreateTables());
            else
            {
                List<String> keyspaceList = paramStringToList(keyspaces);
                List<String> excludeTableList = paramStringToList(excludeTables);
                List<String> tableList = paramStringToList(tables);

                console.println(scriptGenerator.showCreateTable(keyspaceList, excludeTableList, tableList));
            }
        }

        private List<String> paramStringToList(String param)
        {
            // An absent option gives an empty list. A given one is split on bare commas with no
            // trimming, so "ks1, ks2" gives "ks1" and " ks2", and a trailing comma in "a,b," is
            // dropped by split.
            return param != null ? Arrays.asList(param.split(",")) : new ArrayList<String>();
        }

        private String toHiveDecimalTypeFormat(String rawDecimaltype)
        {
            if (rawDecimaltype == null)
                return null;

            // "10, 2" splits into "10" and " 2", which are trimmed and joined as "(10,2)".
            String decimal[] = rawDecimaltype.split(",");
            // This check works only with assertions enabled. Without them, input with no comma
            // such as "10" fails with an ArrayIndexOutOfBoundsException, and parts after the
            // second are ignored.
            assert (decimal.length == 2);

            return "(" + decimal[0].trim() + "," + decimal[1].trim() + ")";
        }
    }

    /**
     * Runs without a cluster connection: everything comes from a file produced by export or from
     * local YAML, plus the --set-* overrides.
     */
    @Command(name = "import", description = "Import the configuration")
    public static class ImportConfiguration extends DseClientToolHelper.DseClientToolCommand
    {
        /**
         * Resolves to the .cassandra directory in the user's home; used only for the default
         * cqlshrc location.
         */
        private static final Path userPrivateDir = Paths.get(System.getProperty("user.home")).resolve(".cassandra");

        @Arguments(description = "A path to configuration file generated by export command. If missing, the current YAML files " +
                "will be the source of configuration options.")
        public String file;

        @Option(type = OptionType.COMMAND, name = "--force", description = "Force overwrite existing configuration files")
        public boolean forceOverwrite;

        @Option(type = OptionType.COMMAND, name = "--set-keystore-type", description = "Set key-store type, JKS by default. Keystore is required if client authentication is enabled.")
        public String keyStoreType;

        @Option(type = OptionType.COMMAND, name = "--set-keystore-path", description = "Set path to SSL key-store. Keystore is required if client authentication is enabled.")
        public String keyStorePath;

        @Option(type = OptionType.COMMAND, name = "--set-keystore-password", description = "Set key-store password. Keystore is required if client authentication is enabled.")
        public String keyStorePassword;

        @Option(type = OptionType.COMMAND, name = "--set-truststore-type", description = "Set trust-store type, JKS by default.")
        public String trustStoreType;

        @Option(type = OptionType.COMMAND, name = "--set-truststore-path", description = "Set path to SSL trust-store.")
        public String trustStorePath;

        @Option(type = OptionType.COMMAND, name = "--set-truststore-password", description = "Set trust-store password.")
        public String trustStorePassword;

        @Option(type = OptionType.COMMAND, name = "--cqlshrc", description = "Path to cqlshrc file which will be generated (~/.cassandra/cqlshrc by default)")
        public String cqlshrcFile = userPrivateDir.resolve("cqlshrc").toString();

        @Override
        public void run()
        {
            PortableConfigBuilder portableConfig = new PortableConfigBuilder();

            // Without a file argument, the node's YAML configuration is the source; otherwise the
            // exported file is loaded.
            if (file == null)
                portableConfig = portableConfig.addClientConfig(ClientConfigurationFactory.getYamlClientConfiguration());
            else
                portableConfig = portableConfig.loadFromFile(file);

            // Keystore settings are applied first, then truststore settings, and only after both
            // are the builder's properties read again to build the client configuration.
            Map<String, String> configProps = portableConfig.getProperties();

            configureKeyStore(configProps);
            configureTrustStore(configProps, portableConfig);

            MapBasedClientConfiguration clientConfig = new MapBasedClientConfiguration(portableConfig.getProperties(), "");
            // The Hadoop client config is written before cqlshrc, so a failure in the cqlshrc step
            // leaves that file already written.
            CassandraJobConf.writeDseHadoopConfig(clientConfig);

            configureCqlshrc(clientConfig);
        }

        private void configureCqlshrc(ClientConfiguration clientConfig)
        {
            // A relative --cqlshrc path is resolved against the current working directory.
            Path cqlshrcPath = Paths.get(cqlshrcFile).toAbsolutePath();

            // A missing parent directory is created with owner-only rwx permissions. On a file
            // system without POSIX attributes, createDirectories throws an unchecked
            // UnsupportedOperationException, which this catch does not handle.
            if (Files.notExists(cqlshrcPath.getParent()))
            {
                try
                {
                    Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rwx------");
                    Files.createDirectories(cqlshrcPath.getParent(), PosixFilePermissions.asFileAttribute(permissions));
                }
                catch (IOException e)
                {
                    throw new RuntimeException("Couldn't create directory " + cqlshrcPath.getParent().toString(), e);
                }
            }

            CqlshrcFileWriter cqlshrcFileWriter = new CqlshrcFileWriter();
            cqlshrcFileWriter.setClientConfiguration(clientConfig);
            // Whether an existing cqlshrc is replaced depends on --force.
            cqlshrcFileWriter.saveToFile(cqlshrcPath, forceOverwrite);
        }

        /**
         * Handles three cases. An imported truststore with no --set-truststore-path is saved under
         * the DSE conf directory and pointed to. An explicit path is used as given. With neither,
         * the truststore properties are left untouched.
         */
        private void configureTrustStore(Map<String, String> configProps, PortableConfigBuilder portableConfig)
        {
            if (portableConfig.getTruststore() != null && trustStorePath == null)
            {
                // Resolved by DseUtil.makeAbsolute, so the final location depends on that helper's
                // base directory.
                String relativePath = "resources/dse/conf/.truststore";
                Path path = Paths.get(DseUtil.makeAbsolute(relativePath)).toAbsolutePath();
                // Keeps the type from the imported properties, falling back to the JVM's default
                // KeyStore type.
                String type = configProps.getOrDefault("cassandra.ssl.trustStore.type", KeyStore.getDefaultType());
                Optional<String> pwd = Optional.empty();

                try
                {
                    // The save call returns the password it used. If it fails, the error is only
                    // printed and pwd stays empty.
                    pwd = Optional.of(SSLUtil.saveTruststore(portableConfig.getTruststore(), type, path, trustStorePassword, forceOverwrite));
                }
                catch (Exception ex)
                {
                    System.err.println("The truststore could not be properly exported because of exception. " +
                            "Either fix the problem or setup a truststore manually by specifying --set-truststore-path, --set-truststore-type and --set-truststore-password options\n");
                    ex.printStackTrace(System.err);
                }

                // These properties are written even when saving failed, with the password falling
                // back to the literal "cassandra".
                configProps.put("cassandra.ssl.trustStore.path", path.toString());
                configProps.put("cassandra.ssl.trustStore.type", type);
                configProps.put("cassandra.ssl.trustStore.password", pwd.orElse("cassandra"));
            }
            else if (trustStorePath != null)
            {
                String path = Paths.get(DseUtil.makeAbsolute(trustStorePath)).toAbsolutePath().toString();
                // Without --set-truststore-type, the JVM default KeyStore type is used rather than
                // any type from the imported file.
                String type = trustStoreType != null ? trustStoreType : KeyStore.getDefaultType();

                configProps.put("cassandra.ssl.trustStore.path", path);
                configProps.put("cassandra.ssl.trustStore.type", type);

                // Without --set-truststore-password, any password already present in the imported
                // properties is left unchanged.
                if (trustStorePassword != null)
                    configProps.put("cassandra.ssl.trustStore.password", trustStorePassword);
            }
        }

        private void configureKeyStore(Map<String, String> configProps)
        {
            // Keystore properties change only when --set-keystore-path is given, following the
            // same path, type and password rules as the explicit truststore branch.
            if (keyStorePath != null)
            {
                String path = Paths.get(DseUtil.makeAbsolute(keyStorePath)).toAbsolutePath().toString();
                String type = keyStoreType != null ? keyStoreType : KeyStore.getDefaultType();

                configProps.put("cassandra.ssl.keyStore.path", path);
                configProps.put("cassandra.ssl.keyStore.type", type);

                if (keyStorePassword != null)
                    configProps.put("cassandra.ssl.keyStore.password", keyStorePassword);
            }
        }
    }
}
