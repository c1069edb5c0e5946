/*
 * Checks how AppConfig merges settings: system properties win over environment variables, and
 * those win over property files; a later file location wins over an earlier one; a location
 * missing on disk is looked up on the classpath; and the server address builders join the server
 * settings with a path. AppConfig is shared static state, so each test sets locations or
 * properties and then calls reload before reading, and restoreDefaults undoes both after every
 * test.
 */
package app.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppConfigTest {

    @TempDir
    Path dir;

    @AfterEach
    void restoreDefaults() {
        // System properties are process-wide and win over file values, so any key a test sets must
        // be cleared or it would leak into later tests.
        for ( String key : new String[] { "app.test.key", "server.protocol", "server.host", "server.port" } ) {
            System.clearProperty( key );
        }
        // Put back the default location and reload, so later tests in the same JVM read the usual
        // configuration again.
        AppConfig.setConfigFileLocation( "config/application.properties" );
        AppConfig.reload();
    }

    /**
     * Writes the content into the per-test temporary directory and returns its path, for use as a
     * config file location.
     */
    private String file( String name, String content ) throws IOException {
        return Files.writeString( dir.resolve( name ), content ).toString();
    }

    @Test
    void systemPropertiesWinOverEnvironmentOverFiles() throws IOException {
        AppConfig.setConfigFileLocation( file( "a.properties",
                "app.test.key=file\napp.test.other=file\nPATH=file\napp.test.number=42\n" ) );
        System.setProperty( "app.test.key", "system" );
        AppConfig.reload();
        final AppConfig config = AppConfig.getInstance();

        assertEquals( "system", config.getConfig( "app.test.key" ) );
        assertEquals( System.getenv( "PATH" ), config.getConfig( "PATH" ) );
        assertEquals( "file", config.getConfig( "app.test.other" ) );
        assertEquals( 42, config.getIntConfig( "app.test.number" ) );
        // The overload with a default returns 7 for a missing key, while the one-argument form
        // throws instead.
        assertEquals( 7, config.getIntConfig( "app.test.missing", 7 ) );
        assertThrows( NoSuchElementException.class, () -> config.getIntConfig( "app.test.missing" ) );
    }

    @Test
    void locationMissingOnDiskIsReadFromClasspathInItsPlace() throws IOException {
        // "a" exists on disk, but "app-test.properties" does not, so it is read from the test
        // classpath; being later, its value "classpath" wins.
        AppConfig.setConfigFileLocation( file( "a", "app.test.key=disk\n" ), "app-test.properties" );
        AppConfig.reload();
        assertEquals( "classpath", AppConfig.getInstance().getConfig( "app.test.key" ) );
    }

    @Test
    void laterLocationsWinAndNoLocationsReadNoFile() throws IOException {
        AppConfig.setConfigFileLocation( file( "a", "app.test.key=a\n" ), file( "b", "app.test.key=b\n" ) );
        AppConfig.reload();
        assertEquals( "b", AppConfig.getInstance().getConfig( "app.test.key" ) );

        // addConfigFileLocation appends "c" after "a" and "b", so it becomes the last and winning
        // file.
        AppConfig.addConfigFileLocation( file( "c", "app.test.key=c\n" ) );
        AppConfig.reload();
        assertEquals( "c", AppConfig.getInstance().getConfig( "app.test.key" ) );

        // With no locations, no file is read, and the key is found nowhere.
        AppConfig.setConfigFileLocation();
        AppConfig.reload();
        assertNull( AppConfig.getInstance().getConfig( "app.test.key" ) );
    }

    @Test
    void serverAddressJoinsServerSettingsWithPath() throws URISyntaxException {
        System.setProperty( "server.protocol", "https" );
        System.setProperty( "server.host", "localhost" );
        System.setProperty( "server.port", "8443" );
        AppConfig.reload();

        assertEquals( "https://localhost:8443/api/items?id=1",
                AppConfig.getInstance().getServerConfigAddress( "/api/items?id=1" ) );
        assertEquals( URI.create( "https://localhost:8443/api" ), AppConfig.getInstance().getServerConfigURI( "/api" ) );
    }
}
