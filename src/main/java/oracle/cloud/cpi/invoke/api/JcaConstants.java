/*
 * String keys shared by the invocation classes: message header names, the JNDI location that
 * selects non-managed mode, and endpoint property names that JcaInvocation sets on each binding
 * reference.
 */
package oracle.cloud.cpi.invoke.api;

public class JcaConstants {

    public static final String HDR_PROP_COMPOSITE_NAME = "COMPOSITE_NAME";
    public static final String HDR_PROP_ENDPOINT_NAME = "ENDPOINT_NAME";
    public static final String HDR_PROP_ACTIVATION_ID = "ACTIVATION_ID";
    public static final String HDR_PROP_AGENT_GROUP ="AGENT_GROUP";
    public static final String HDR_PROP_WSDL_SERVICE_NAME = "WSDL_SERVICE_NAME";
    public static final String HDR_PROP_XMLRECORD_BOOL = "XMLRECORD";
    /**
     * Compared ignoring case against the connection factory location in the .jca file; a match
     * turns managed mode off without any JNDI lookup.
     */
    public static final String JNDI_CLOUD_CLOUD_ADAPTER = "cloud/CloudAdapter";
    public static final String JCA_PROP_CACHE_CONNECTIONS = "cacheConnections";
    public static final String JMS_ADAPTER_NAME = "JMS";
    public static final String PAYLOAD_SIZE_THRESHOLD = "payloadSizeThreshold";

}
