/* Stand-in for the JCA binding framework, a host runtime that cannot be had here (see README). */
package oracle.tip.adapter.sa.api;

import java.util.Properties;

public class JCABindingEndpointContext {

    private Properties endpointProperties = new Properties();

    public void setEndpointProperties(Properties properties) {
        endpointProperties = properties;
    }

    public Properties getEndpointProperties() {
        return endpointProperties;
    }
}
