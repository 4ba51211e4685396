/*
 * Static helpers for the JCA invoke path: reading an adapter configuration document from a URI,
 * deriving the cache key for a message, choosing the connection-caching property per adapter type,
 * and reading the payload size threshold. getKey is what JcaReferenceCache uses for every lookup,
 * store and removal, so changing its rules changes which messages share a cached reference.
 */
package oracle.cloud.cpi.invoke.util;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.invoke.api.JcaConstants;
import oracle.integration.platform.blocks.adapter.fw.metadata.AdapterConfigDocument;
import oracle.integration.platform.blocks.adapter.fw.metadata.AdapterConfigType;
import oracle.integration.platform.blocks.adapter.fw.metadata.ConnectionFactoryType;

import org.apache.xmlbeans.XmlException;

public class JcaUtils {
    private static final Logger LOGGER = Logger.getLogger(JcaUtils.class.getName());


    public static AdapterConfigType getJcaConfig(String jcaUri) throws IOException,
                                                                       XmlException,
                                                                       URISyntaxException {
        // The string is parsed as a URI and converted to a URL before XmlBeans parsing; a
        // malformed string fails with URISyntaxException, and a relative URI cannot be converted
        // to a URL.
        AdapterConfigDocument doc =
            AdapterConfigDocument.Factory.parse(new URI(jcaUri).toURL());
        return doc.getAdapterConfig();
    }

    public static String getWsdlLocationFromJcaConfig(AdapterConfigType adapterConfig) {
        return adapterConfig.getWsdlLocation();
    }

    public static ConnectionFactoryType getConnectionFactoryLocationFromJcaConfig(AdapterConfigType adapterConfig) {
        return adapterConfig.getConnectionFactory();
    }

    public static String getKey(JcaCpiMessage message) {
        String keyname = null;

        if ((message != null) && (message.getHeaders() != null) && (!message.getHeaders().isEmpty())) {
            String cn = (String) message.getHeaders().get(JcaConstants.HDR_PROP_COMPOSITE_NAME);
            String en = (String) message.getHeaders().get(JcaConstants.HDR_PROP_ENDPOINT_NAME);
            String activationID = (String) message.getHeaders().get(JcaConstants.HDR_PROP_ACTIVATION_ID);        
            
            // An activation ID takes precedence; otherwise the key is the composite name, with "-"
            // and the endpoint name appended only when both are non-empty, e.g. composite Orders
            // and endpoint Submit give Orders-Submit, while composite Orders alone gives Orders. A
            // null message or null or empty headers yield null.
            if(activationID != null && !activationID.isEmpty()){
                keyname = activationID;
            } else {
                keyname = cn;
                if(keyname != null && !keyname.isEmpty() && en != null && !en.isEmpty()){
                    keyname = keyname + "-" + en;
                }
            }            
        }

        return keyname;
    }
    
    public static String getCacheConnectionsValue(String jcaAdapterType) {
        String retVal = Boolean.TRUE.toString();
        
        // Caching defaults to true; only a case-insensitive match on the JMS adapter name turns it
        // off.
        if (jcaAdapterType != null && !jcaAdapterType.isEmpty()) {
            if (jcaAdapterType.equalsIgnoreCase(JcaConstants.JMS_ADAPTER_NAME)) {
                retVal = Boolean.FALSE.toString();

                LOGGER.log(Level.FINER, "Setting property {0} to {1}",
                           new Object[] { JcaConstants.JCA_PROP_CACHE_CONNECTIONS, retVal });
            }
        }
        
        return retVal;
    }
    
    
    /**
     * Returns the payload size threshold value.
     * The String return will represent numeric value of threshold.
     * 
     * @return payload size threshold
     */
    public static String getPayloadSizeThreshold() {
        String value = "10000000";
        
        try {
            // The threshold is looked up reflectively as a static no-argument method, so any
            // failure, including the class being absent at runtime, falls back to the default
            // above.
            Class cpiUtilsClass = Class.forName("oracle.cloud.cpi.agent.util.CpiUtils");
            Method getPayloadSizeThresholdMethod = cpiUtilsClass.getDeclaredMethod("getPayloadSizeThreshold");

            value = (String)getPayloadSizeThresholdMethod.invoke(null);            

        } catch(Exception e) {
            LOGGER.log(Level.WARNING, "Error while calling getPayloadSizeThreshold. Returning 10 MB");
        }

        return value;
    }
}
