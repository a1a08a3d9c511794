/*
 * Jersey configuration that scans this package, adds the FreeMarker extension package only when
 * FreeMarker's Configuration class loads, and then scans the runtime subclass's own package.
 */
package net.galnelia.util.jersey;

import org.glassfish.jersey.server.ResourceConfig;

public class RestApplication extends ResourceConfig {

    public RestApplication() {
        packages("net.galnelia.util.jersey");

        if (exists("freemarker.template.Configuration")) {
            System.out.println("LOAD: net.galnelia.util.jersey.ext.freemarker");
            packages("net.galnelia.util.jersey.ext.freemarker");
        }

        //サブクラスのパッケージも登録する
        packages(getClass().getPackage().getName());
    }

    protected boolean exists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
