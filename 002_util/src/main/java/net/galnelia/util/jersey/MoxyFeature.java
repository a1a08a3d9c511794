/*
 * Once registered, this feature sets the server property that turns off MOXy JSON binding.
 */
package net.galnelia.util.jersey;

import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

@Provider
public class MoxyFeature implements Feature {

    /**
     * This feature disables MOXy JSON support.
     */
    @Override
    public boolean configure(FeatureContext context) {
        // Disable MOXy
        context.property("jersey.config.server.disableMoxyJson", true);

        // Returning true reports the feature as enabled.
        return true;
    }

}
