package app.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.EnvironmentConfiguration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.SystemConfiguration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/******************************************************************************
 *                           AppConfig
 ******************************************************************************
 *
 *   Initializes the application properties retrieving them from one or more
 *   of the following sources:
 *       - environment variables
 *       - java system properties inserted on the command line
 *       - properties files
 *
 *   Java system properties take precedence over environment variables,
 *   which in turn take precedence over the properties files.
 *
 *   The order in which the properties are inserted into a CompositeConfiguration
 *   defines the precedence,  i.e. the value of a property inserted as first has
 *   precedence over any other value inserted later under the same property key.
 *
 *   A file location that does not exist in the file system is looked up
 *   in the CLASSPATH of the application.
 *
 ******************************************************************************/
public class AppConfig {

    /**
     * Created lazily by getInstance and cleared by reload, so settings changed after the first
     * getInstance call take effect only after a reload.
     */
    private static AppConfig instance;

    /**
     * Kept mutable because locations are inserted at index 0. The file at index 0 is added to the
     * composite first and so wins over later files.
     */
    private static List< String> sourceFileLocations =
            new ArrayList<String>( Arrays.asList( "config/application.properties" ) );

    private CompositeConfiguration  configs;

    // external properties injected by the Client App if running inside the JAX-RS context (override)
    private static Properties contextParamsOverride = new Properties();

    private static Logger LOG = LoggerFactory.getLogger( AppConfig.class );

    /**
     * Sources are added in precedence order: system properties first, then environment variables,
     * then properties files. Reordering these calls changes which value wins for a duplicate key.
     */
    private AppConfig() throws ConfigurationException {

        configs = new CompositeConfiguration( );

        // add commandline properties
        configs.addConfiguration( new SystemConfiguration() );

        // add environment properties
        configs.addConfiguration( new EnvironmentConfiguration() );

        // add the properties files configured with the static setConfigFileLocation
        // and with the static addConfigFileLocation
        if ( sourceFileLocations != null ) {
            // Files are added in list order, so a location added later with addConfigFileLocation,
            // which sits nearer index 0, overrides earlier ones.
            sourceFileLocations.forEach((sourceFileLocation) -> {
                addConfigsFromFile( configs, sourceFileLocation) ;
            });
        }
    }

    /**
     * A path that exists on the file system is used in preference to a classpath resource of the
     * same name. A missing or unreadable source is only logged, so construction continues with the
     * other sources.
     */
    public static void addConfigsFromFile( CompositeConfiguration  configs, String sourceFileLocation) {
        try {
            //  read a properties file and add it to the configurations.
            final Path  filePath = Path.of(sourceFileLocation);
            if ( Files.exists(filePath) ) {

                final FileBasedConfiguration fileCfg = new Configurations()
                        .properties( filePath.toFile() );
                configs.addConfiguration( fileCfg );

            } else {
                // Classpath entries are copied into a configuration of their own, added like a file
                // on disk, so their precedence is set by this location's place in the list.
                try ( InputStream resourceAsStream =
                              AppConfig.class.getClassLoader().getResourceAsStream(sourceFileLocation)
                ) {
                    if ( resourceAsStream != null ) {
                        final Properties properties = new Properties();
                        properties.load(resourceAsStream);

                        // Only keys and values that are Strings are copied.
                        final BaseConfiguration resourceCfg = new BaseConfiguration();
                        for( String key : properties.stringPropertyNames() ) {
                            resourceCfg.addProperty( key, properties.getProperty(key) );
                        }
                        configs.addConfiguration( resourceCfg );

                    } else {
                        LOG.error( "Failed to load file " + sourceFileLocation );
                    }

                }
            }
        }
        catch ( ConfigurationException | IOException e ) {
            LOG.error( "Failed to retrieve configs from file " + sourceFileLocation, e);
        }
    }

    /**
     * By default this class is set to read a default config filename.
     * If this static method is called the configuration properties will be instead read
     * from the given config files, looked up in the file system and, if not found there,
     * in the classpath. Passing no locations disables the properties files.
     */
    public static void setConfigFileLocation( String ... fileLocations ) {
        // Replaces the whole list, including the default file. Null or no arguments disables
        // properties files, and the constructor then skips them.
        if ( fileLocations != null && fileLocations.length > 0 ) {
            sourceFileLocations = new ArrayList<String>();
            prioritizeAndAddFileLocations( fileLocations );
        } else {
            sourceFileLocations = null;
        }
    }

    /**
     * Adds a file location to the list of 'file locations' to be
     * search in the classpath or file systems. Entries added with
     * this method have higher priority than those added previously.
     */
    public static void addConfigFileLocation( String ... fileLocations ) {
        // Keeps the current list, including the default file. If files were disabled, it starts a
        // new list.
        if ( fileLocations != null && fileLocations.length > 0 ) {
            if ( null == sourceFileLocations ) {
                sourceFileLocations = new ArrayList<String>();
            }
            prioritizeAndAddFileLocations( fileLocations );
        }
    }

    /**
     * Within one call the last argument ends up first. Example: add("a", "b") on
     * ["config/application.properties"] gives ["b", "a", "config/application.properties"], so "b"
     * has the highest file precedence.
     */
    private static void prioritizeAndAddFileLocations( String ... fileLocations ) {
        // in push them in LIFO order
        for ( String fileLocation : fileLocations ) {
            sourceFileLocations.add( 0, fileLocation);
        }
    }

    /**
     * Adds a context param property from an external source (ex. Jax-rs Context Params).
     */
    public static void addContextParamProperty(Object key, Object value) {
        contextParamsOverride.put(key, value);
    }

    /**
     * Gets the properties set up using the addContextParamProperty method.
     */
    public static Properties getContextParamsOverride() {
        // Returns the shared live object, so changes made through it are visible to every caller.
        return contextParamsOverride;
    }

    /**
     * Returns the application global instance of the AppConfig.
     */
    public static AppConfig getInstance() {
        if (instance == null) {
            try {
                instance = new AppConfig();
            } catch (ConfigurationException e) {
                // Errors reading files are already caught in addConfigsFromFile, so this wraps
                // only failures raised by the constructor itself.
                throw new RuntimeException("Failed to initialize AppConfig singleton instance", e);
            }
        }
        return instance;
    }

    /**
     * Forces a complete reload of the configuration from the configured sources.
     */
    public static void reload() {
        instance = null;
        AppConfig.getInstance();
    }

    public CompositeConfiguration getConfigs() {
        return configs;
    }

    /**
     * Short cut to <code>getInstance().getConfigs().getString( name )</code>.
     */
    public String getConfig(String name) {
        // Reads through getInstance() rather than this instance, so after a reload an older
        // reference also sees the new values.
        return getInstance().getConfigs().getString( name );
    }

    /**
     * Short cut to <code>getInstance().getConfigs().getInt( name )</code>.
     */
    public int getIntConfig(String name) {
        // Without a default, a missing key or a value that is not an integer throws instead of
        // returning 0.
        return getInstance().getConfigs().getInt( name );
    }

    /**
     * Short cut to <code>getInstance().getConfigs().getInt(key, defaultValue)</code>
     */
    public int getIntConfig( String name, int defaultValue ) {
        return getInstance().getConfigs().getInt(name, defaultValue);
    }

    /**
     * Returns a complete server URI including the address of the server
     * available from the configuration (scheme, host and port) and the
     * resource specific path.
     */
    public String getServerConfigAddress( final String endpointFromContextFile ) throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(endpointFromContextFile);
        uriBuilder.setScheme( getInstance().getConfig("server.protocol") );
        uriBuilder.setHost( getInstance().getConfig("server.host") );
        uriBuilder.setPort( getInstance().getIntConfig("server.port") );
        return uriBuilder.build().toString();
    }

    /**
     * Same composition as getServerConfigAddress, but returns the URI object instead of its string
     * form.
     */
    public URI getServerConfigURI( final String endpointFromContextFile ) throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(endpointFromContextFile);
        uriBuilder.setScheme( getInstance().getConfig("server.protocol") );
        uriBuilder.setHost( getInstance().getConfig("server.host") );
        uriBuilder.setPort( getInstance().getIntConfig("server.port") );
        return uriBuilder.build();
    }

}
