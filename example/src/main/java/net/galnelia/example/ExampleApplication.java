package net.galnelia.example;

import java.sql.SQLException;

import javax.naming.NamingException;

import net.galnelia.util.jersey.RestApplication;
import net.galnelia.util.jersey.log.InvocationLoggerBinder;
import net.galnelia.util.sql.DataSource;

/**
 * The JAX-RS application that web.xml hands to Jersey. RestApplication registers the library's
 * providers and this package's resources.
 */
public class ExampleApplication extends RestApplication {

    public ExampleApplication() throws NamingException, SQLException {
        register(new InvocationLoggerBinder());
        // Both data sources look up "jdbc/datasource", bound in WEB-INF/jetty-env.xml.
        net.galnelia.util.jersey.DataSource.initialize();
        DataSource.initialize();
    }
}
