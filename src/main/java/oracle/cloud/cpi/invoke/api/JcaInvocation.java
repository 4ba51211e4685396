/*
 * Sends CpiMessages to external systems through JCA binding references built from adapter
 * artifacts kept on local disk. The constructor finds the outbound activation named by the message
 * headers and localizes its artifacts when the local directory is missing or empty. It then fixes
 * the .jca and WSDL file URIs, the managed mode and the adapter type for the life of the instance.
 * execute and executeReqRes turn the payload into a DOM element, take a binding reference from
 * JcaReferenceCache or build and cache a new one, post or request, and then close the reference.
 * Cached references are proxies whose close does nothing, so they survive that last step.
 */
package oracle.cloud.cpi.invoke.api;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;

import oracle.cloud.cpi.agent.ActivationRegistry;
import oracle.cloud.cpi.agent.store.ActivationObject;
import oracle.cloud.cpi.agent.store.AgentStore;
import oracle.cloud.cpi.agent.store.FileActivationObject;
import oracle.cloud.cpi.agent.store.FileAgentStore;
import oracle.cloud.cpi.agent.store.StoreUtils;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.common.core.JcaCpiMessageImpl;
import oracle.cloud.cpi.invoke.util.CpiXmlUtils;
import oracle.cloud.cpi.invoke.util.JcaUtils;
import oracle.integration.platform.blocks.adapter.fw.metadata.AdapterConfigDocument;
import oracle.integration.platform.blocks.adapter.fw.metadata.AdapterConfigType;
import oracle.integration.platform.blocks.adapter.fw.metadata.ConnectionFactoryType;
import oracle.tip.adapter.sa.api.JCABindingEndpointContext;
import oracle.tip.adapter.sa.api.JCABindingException;
import oracle.tip.adapter.sa.api.JCABindingFactory;
import oracle.tip.adapter.sa.api.JCABindingInterface;
import oracle.tip.adapter.sa.api.JCABindingReference;
import oracle.tip.adapter.sa.api.NormalizedMessage;
import oracle.tip.adapter.sa.impl.JCABindingFactoryImpl;
import oracle.tip.adapter.sa.impl.JCABindingInterfaceImpl;
import oracle.tip.adapter.sa.impl.NormalizedMessageImpl;
import oracle.tip.adapter.sa.impl.fw.ext.org.collaxa.thirdparty.apache.wsif.WSIFException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Provides the ability to invoke external systems using
 * JCA Binding Components.
 *
 */
public class JcaInvocation implements Invocation {
    
    private final static Logger LOGGER = 
    Logger.getLogger(JcaInvocation.class.getName());

    private final static String INBOUND_PATH = 
    File.separator + "inbound" + File.separator;

    /**
     * URI of the outbound .jca artifact, set once by the constructor and passed with wsdlUri to
     * JCABindingFactoryImpl whenever a new reference is built.
     */
    private String jcaUri;
    private String wsdlUri;
    /**
     * Chooses production runtime mode when true and development mode when false; the constructor
     * recomputes it from the adapter config.
     */
    private boolean isManagedMode = true;
    /**
     * Adapter name from the parsed .jca config, or null when no config was returned; it decides
     * the cacheConnections endpoint property.
     */
    private String jcaType;


    /**
     * Expects ACTIVATION_ID, COMPOSITE_NAME and ENDPOINT_NAME headers on the message. It throws
     * when no artifacts exist after localization, or when no WSDL matching the config's
     * wsdlLocation is found.
     */
    public JcaInvocation (CpiMessage message) throws Exception {

        ActivationObject activationObject = 
        getActivationObject(message);

        Path dirLoc = 
        getArtifactsDirectory(activationObject);

        // Localization runs only when the path is absent, is not a directory, or is empty; an
        // existing non-empty directory is used as it stands.
        if (! (Files.exists(dirLoc) && 
        Files.isDirectory(dirLoc) &&
        (!StoreUtils.isDirEmpty(dirLoc)))) {
            // Artifacts are not yet stored locally
            AgentStore agentFileStore = 
            FileAgentStore.createAgentStore();
            agentFileStore.addActivation(activationObject);
            // The activation is always added to the file store, but it enters ActivationRegistry
            // only when its id is non-null and not blank.
            if ((null != activationObject.getActivationId()) && 
            (!activationObject.getActivationId().trim().isEmpty())) {
                ActivationRegistry.INSTANCE.add(activationObject);
            }
            StoreUtils.localizeJCAArtifacts(activationObject);
        }

        // The directory is listed after any localization step, so the emptiness check below sees
        // files written by localizeJCAArtifacts.
        List<Path> allFiles = 
        FileActivationObject.listAllArtifacts(dirLoc);
        if ((allFiles == null) || (allFiles.isEmpty())) {
            throw new Exception("Artifacts not found in the agent local file store" + 
                                " - path " + dirLoc);
        }
            
        Path jcaPath = 
        FileActivationObject.findJCAFile(allFiles);
        String jcaUri = 
        jcaPath.toUri().toString();
        // The parsed config drives the three settings below: wsdlLocation picks the WSDL, the
        // connection factory location picks the mode, and the adapter name picks connection
        // caching.
        AdapterConfigType type = 
        JcaUtils.getJcaConfig(jcaUri);
        String wsdlUri = 
        getWsdlFileUri(type, allFiles);
        this.jcaUri = jcaUri;
        this.wsdlUri = wsdlUri;
        // Set Managed/Non-Managed property
        isManagedMode = 
        isManagedMode (type);
        
        jcaType = type != null ? type.getAdapter() : null;
    }


    private Path getArtifactsDirectory (ActivationObject activationObject) {
        return 
        FileAgentStore.getArtifactsLocation(activationObject);
    }


    /**
     * Builds the full endpoint name from the composite and endpoint headers and looks up the
     * OUTBOUND activation for that name and the activation id in the file store.
     */
    private ActivationObject getActivationObject (CpiMessage message) {

        String activationId = 
        (String)message.getHeaders().get(
        JcaConstants.HDR_PROP_ACTIVATION_ID);

        String compositeName = 
        (String)message.getHeaders().get(
        JcaConstants.HDR_PROP_COMPOSITE_NAME);

        String endpointName = 
        (String)message.getHeaders().get(
        JcaConstants.HDR_PROP_ENDPOINT_NAME);

        String fullEndpointName = 
        StoreUtils.getFullEndpointName(compositeName, endpointName);

        AgentStore agentFileStore = 
        FileAgentStore.createAgentStore();

        ActivationObject activationObject = 
        agentFileStore.getActivation(
        activationId, fullEndpointName, ActivationObject.Direction.OUTBOUND);

        return activationObject;
    }


    /**
     * Sends the message out through the jca adapter.
     *
     * @param message the message to be sent out to the outside world
     */
    public boolean execute (CpiMessage message) throws Exception {
        boolean retVal = false;

        // Only JcaCpiMessage instances are sent; any other message is skipped and false is
        // returned.
        if (message instanceof JcaCpiMessage) {
            retVal = executeManaged((JcaCpiMessage)message);
        }
        return retVal;
    }


    /**
     * Returns true once post completes; every failure leaves as an exception instead, so false
     * never comes from here.
     */
    protected boolean executeJca (
    JcaCpiMessage message, boolean j2ee) throws Exception {
        JCABindingReference reference = null;
        try {
            reference = createJcaReferenceBinding(message);
            NormalizedMessage normalizedMessage = 
            getNormalizedMessage(message);
            reference.post(normalizedMessage);
            LOGGER.log(
            Level.INFO, 
            "Completed {0} operation on {1} with {2}", 
            new Object[]{"post", reference, normalizedMessage });
            return true;
        } catch (JCABindingException jbe) {
            LOGGER.log(
            Level.SEVERE, jbe.getMessage());
            // A JCABindingException is replaced by a rebuilt one that carries the retryable flag
            // of its cause; other throwables are logged and rethrown unchanged.
            throw createJCABindingException(jbe);
        } catch (Throwable e) {
            LOGGER.log(
            Level.SEVERE, e.getMessage());
            throw e;
        } finally {
            // References from createJcaReferenceBinding are JCABindingReferenceProxy instances
            // whose close is empty, so this keeps the cached binding open for the next message.
            safeCloseReference(reference);
        }

    }


    private JCABindingFactory createJCABindingFactory (
    String wsdlUri, String jcaUri) throws Exception {
        return 
        JCABindingFactoryImpl.newInstance(wsdlUri, jcaUri);
    }


    /**
     * Returns the reference that JcaReferenceCache holds for this message. On a miss, it builds a
     * new reference from wsdlUri and jcaUri, caches a proxy around it, and returns that proxy.
     */
    private JCABindingReference createJcaReferenceBinding (
    JcaCpiMessage message) throws Exception {
        final JCABindingReference reference;
        // Check the cache to see whether we already have a reference to use
        if ((reference = 
        JcaReferenceCache.INSTANCE.getJCABindingReference(message)) != null) {
            return reference;
        }

        LOGGER.log(
        Level.INFO, "Creating JCABindingFactory with {0} and {1}", 
        new Object[]{jcaUri, wsdlUri });

        final JCABindingFactory jcaFactory = 
        createJCABindingFactory(wsdlUri, jcaUri);

        final JCABindingInterface jcaInterface = 
        jcaFactory.getJCABindingInterface();
        // The port type name is read through the implementation class, so this cast needs the
        // factory to return a JCABindingInterfaceImpl.
        final String interfaceName = 
        ((JCABindingInterfaceImpl)jcaInterface).getPortTypeName();
        // Only the first operation listed by the interface is used; with several operations in the
        // port type, index 0 is always the one invoked.
        final String operationName = 
        jcaInterface.getJCABindingOperations()[0];

        LOGGER.log(
        Level.INFO, "isManagedMode = {0}", isManagedMode);

        if (isManagedMode) {
            jcaInterface.setRuntimeMode(JCABindingInterface.JcaRuntimeMode.MODE_PRODUCTION);
        } else {
            jcaInterface.setRuntimeMode(JCABindingInterface.JcaRuntimeMode.MODE_DEVELOPMENT);
        }

        final JCABindingEndpointContext context = 
        jcaFactory.createJCABindingEndpointContext();
        // The properties are set on the context before the reference is created, so they apply to
        // this reference.
        context.setEndpointProperties(createEndpointProperties(
        interfaceName, operationName, message));
        JCABindingReference ref = 
        jcaInterface.createJCABindingReference(operationName, context);
        // Hand the reference to the cache wrapped in a proxy
        JcaReferenceCache.INSTANCE.putJCABindingReference(message, ref = new JCABindingReferenceProxy(ref));


        // The caller receives the proxy rather than the raw reference, so the close in the finally
        // blocks leaves the cached binding usable.
        return ref;
    }


    /**
     *
     * @param message the request message - we shall receive the response as part of the
     * response jca message
     * @return the response jca message
     * @throws java.lang.Exception
     */
    public JcaCpiMessage executeReqRes (JcaCpiMessage message) 
    throws Exception {


        JcaCpiMessage response = null;

        if (message instanceof JcaCpiMessage) {
            NormalizedMessage resMessage = 
            executeJcaReqRes(message, true);
            
            // The response is a new message holding the reply payload, with the request's headers
            // set on it.
            response = new JcaCpiMessageImpl();
            response.setData(resMessage.getPayload());
            response.setHeaders(message.getHeaders());
        }
        return response;
    }


    /**
     * Follows the same flow and error handling as executeJca, but calls request and returns the
     * reply instead of true.
     */
    protected NormalizedMessage executeJcaReqRes (
    JcaCpiMessage message, boolean j2ee) throws Exception {
        JCABindingReference reference = null;
        NormalizedMessage responseMessage = null;
        try {
            reference = createJcaReferenceBinding(message);
            NormalizedMessage normalizedMessage = 
            getNormalizedMessage(message);
            responseMessage = reference.request(normalizedMessage);
            LOGGER.log(
            Level.INFO, 
            "Completed {0} operation on {1} with {2}", 
            new Object[]{"request", reference, normalizedMessage });
                       
            return responseMessage;
        } catch (JCABindingException jbe) {
            LOGGER.log(
            Level.SEVERE, jbe.getMessage());
            throw createJCABindingException(jbe);
        } catch (Throwable e) {
            LOGGER.log(
            Level.SEVERE, e.getMessage());
            throw e;
        } finally {
            safeCloseReference(reference);
        }
    }


    /**
     * Keeps e's message and stack frames by attaching a holder exception as the cause. Only the
     * retryable flag of e's original cause is kept, and only when that cause is a WSIFException.
     */
    private Exception createJCABindingException (Exception e) {
        Throwable cause = null;
        if (e.getCause() != null) {
            cause = e.getCause();
        }
        JCABindingException jcaBindingException = null;
        // copy the stacktrace frames from this exception to the new one
        Exception stackHolder = new Exception();
        stackHolder.setStackTrace(e.getStackTrace());
        // now create a new exception with exception's message and stack trace set to stackHolder's
        jcaBindingException = new JCABindingException(e.getMessage(), stackHolder);
        if ((cause instanceof WSIFException) && 
        (((WSIFException)cause).isRetryable())) {
            jcaBindingException.setIsRetryable(true);
        }
        return jcaBindingException;
    }


    /**
     * Close failures are logged and not thrown, so they cannot replace the result or the exception
     * already leaving the try block.
     */
    private void safeCloseReference (JCABindingReference reference) {
        if (reference != null) {
            try {
                reference.close();
            } catch (Exception e) {
                
                LOGGER.log(
                Level.SEVERE, e.getMessage());

            }
        }
    }


    private NormalizedMessage getNormalizedMessage (JcaCpiMessage message) 
    throws Exception {
        
        // Without an XMLRECORD header, the payload is treated as XML text.
        Boolean isXMLRecord = Boolean.TRUE;
        if(message.getHeaders().containsKey(JcaConstants.HDR_PROP_XMLRECORD_BOOL)){
            isXMLRecord = (Boolean)message.getHeaders().get(JcaConstants.HDR_PROP_XMLRECORD_BOOL);
        }
        
        NormalizedMessage normalizedMessage = 
        new NormalizedMessageImpl();
        if(isXMLRecord){
            // In XML record mode the data must be a String; it is parsed and the root element
            // becomes the payload.
            Document doc = CpiXmlUtils.convertStringToDocument((String)message.getData());
            normalizedMessage.setPayload(doc.getDocumentElement());
        } else {
           // Otherwise the data must already be a DOM Element, or the cast throws
           // ClassCastException.
           normalizedMessage.setPayload((Element)message.getData());
        }
        return normalizedMessage;
    }


    private String getAgentHome () {

        return 
        System.getProperty("cloud.cpi.agent.home", 
                           "/tmp/CPI_AGENT_HOME");
    }


    private String getDataHome () {
        return 
        Paths.get(getAgentHome(),  "agent", "data").toAbsolutePath().normalize().toString();
    }


    private String getJcaFileUri (Finder finder) {

        return getJcaFileUri(finder.listFiles());
    }


    private String getJcaFileUri (List<Path> list) {
        String retVal = null;
        for (Path p : list) {
            String path = p.toString();
            if (path.endsWith(".jca") && 
            !path.contains(INBOUND_PATH)) {

                retVal = p.toUri().toString();

                break;
            }
        }
        return retVal;
    }


    private String getWsdlFileUri (Finder finder) {
        String retVal = null;
        List<Path> paths = finder.listFiles();
        for (Path p : paths) {
            if ((p.toString().endsWith(".wsdl")) && 
            (!p.toString().contains("_Target"))) {
                retVal = p.toUri().toString();

                break;
            }
        }
        return retVal;
    }


    private String getWsdlFileUri (List<Path> list) {
        String retVal = null;
        for (Path p : list) {
            if ((p.toString().endsWith(".wsdl")) && 
            (!p.toString().contains("_Target"))) {
                retVal = p.toUri().toString();

                break;
            }
        }
        return retVal;
    }


    private String getWsdlFileUri (
    AdapterConfigType adapterConfig, List<Path> list) throws IOException {

        String wsdlLocation = adapterConfig.getWsdlLocation();
        String retVal = null;

        // A wsdlLocation starting with "file:" is used unchanged and is not checked against the
        // artifact list.
        if (wsdlLocation.startsWith("file:")) {
            retVal = wsdlLocation;
        } else {
            // Otherwise the location is reduced to a suffix and matched against the artifact
            // paths. For example, "servicebus:/WSDL/Proj/Foo.wsdl" becomes "Foo.wsdl", and the
            // first path ending with it wins.
            wsdlLocation = 
            getWsdlLocationAttrValue(wsdlLocation);
            for (Path p : list) {
                if ((p.toString().endsWith(wsdlLocation))) {
                    retVal = p.toUri().toString();
                    break;
                }
            }
        }


        // The IOException names the reduced location, not the value as written in the .jca file.
        if (retVal == null)
            throw new IOException("Unable to find WSDL " + wsdlLocation);

        return retVal;
    }


    /**
     * Keeps only the text after the last "/" for "servicebus:" locations; "file:" and other values
     * come back unchanged.
     */
    private String getWsdlLocationAttrValue (final String val) {
        if (val.startsWith("file:")) {
            return val;
        } else if (val.startsWith("servicebus:")) {
            return 
            val.substring(val.lastIndexOf("/") + 1);
        }
        return val;
    }


    private boolean isManagedMode (String jcaFile) {
        boolean flag = true;
        AdapterConfigDocument doc = null;

        try {
            doc = 
            AdapterConfigDocument.Factory.parse(new URI(jcaFile).toURL());

            final AdapterConfigType adapterConfig = 
            doc.getAdapterConfig();
            final ConnectionFactoryType connectionFactory = 
            adapterConfig.getConnectionFactory();
            final String jndi = connectionFactory.getLocation();
            
            if (jndi != null && !jndi.isEmpty()) {
                if (jndi.equalsIgnoreCase(JcaConstants.JNDI_CLOUD_CLOUD_ADAPTER)) {
                    flag = false;
                } else {                    
                    flag = isAvailableFromContext(jndi);
                }
            } 
        } catch (Exception e) { // default to true.
            LOGGER.log(Level.INFO, "File parsing encountered error {0}. Enabling" +    
            " managed mode for jca invocation...", e.getMessage());
        }

        return flag;
    }

    /**
     * Defaults to managed mode. A location of "cloud/CloudAdapter" in any case gives non-managed
     * mode, and any other non-empty location gives managed mode only if a JNDI lookup of it
     * succeeds. A null or empty location, or an exception such as a null config, keeps the
     * default.
     */
    private boolean isManagedMode (AdapterConfigType adapterConfig) {
        boolean flag = true;

        try {

            final ConnectionFactoryType connectionFactory = 
            adapterConfig.getConnectionFactory();
            final String jndi = connectionFactory.getLocation();

            if (jndi != null && !jndi.isEmpty()) {
                if (jndi.equalsIgnoreCase(JcaConstants.JNDI_CLOUD_CLOUD_ADAPTER)) {
                    flag = false;
                } else {
                    flag = isAvailableFromContext(jndi);
                }
            } 
        } catch (Exception e) { // default to true.
            LOGGER.log(Level.INFO, "File parsing encountered error {0}. Enabling" +    
            " managed mode for jca invocation...", e.getMessage());
        }
        return flag;
    }
    
    /**
     * Reports true only when a fresh InitialContext can look up the name; lookup failures turn
     * into false rather than propagating.
     */
    private boolean isAvailableFromContext (String jndi) {
        boolean flag = true;
        InitialContext context = null;
        try {
            context = new InitialContext();
            context.lookup(jndi);
        } catch (Exception e) {
            flag = false;
            LOGGER.log(
            Level.INFO, 
            "Unable to locate connection factory in current context {0}. Enabling" +
            " non-managed mode for jca invocation...", e.getMessage());

        } finally {
            // The context is closed whether or not the lookup worked, and close failures are
            // ignored so they cannot change the result.
            try {
                if (context != null) {
                    context.close();
                }
            } catch (Exception e) {
                // do nothing
            }
        }
        return flag;
    }


    /**
     * Same path as executeManaged; only the unread j2ee argument differs.
     */
    protected boolean executeNonManaged (JcaCpiMessage message) 
    throws Exception {
        return executeJca(message, false);
    }


    /**
     * Entries from the CONTEXT_PROPERTIES header map are copied first. cacheConnections and
     * payloadSizeThreshold are then always written, so they override same-named entries from that
     * map.
     */
    protected Properties createEndpointProperties (String interfaceName, 
                                                   String operationName, 
                                                   CpiMessage message) {
        Properties endpointProperties = new Properties();
        
        if ( message.getHeaders()!=null
        && message.getHeaders().containsKey("CONTEXT_PROPERTIES") 
        && message.getHeaders().get("CONTEXT_PROPERTIES") != null
        ) {
            endpointProperties.putAll((Map)message.getHeaders().get("CONTEXT_PROPERTIES"));
        }
        // The endpoint.guid is resolved in order: CONTEXT_PROPERTIES, then a plain endpoint.guid
        // header, then a generated value. For example, port type "Svc", operation "insert" and
        // clock 12345 give "Svc:insert:12345".
        if(!endpointProperties.containsKey("endpoint.guid")) {
            String someUniqueEndpointId = null;
            if ((someUniqueEndpointId = 
                getProperty(message.getHeaders(), "endpoint.guid")) == null) {
                someUniqueEndpointId = 
                interfaceName + ":" + 
                operationName + ":" + String.valueOf(System.currentTimeMillis());
            }
            endpointProperties.put("endpoint.guid", someUniqueEndpointId);
        }

        // Connection caching depends on the adapter type
        endpointProperties.put(
        JcaConstants.JCA_PROP_CACHE_CONNECTIONS, 
        JcaUtils.getCacheConnectionsValue(jcaType));

        String payloadSizeThreshold = 
        JcaUtils.getPayloadSizeThreshold();

        endpointProperties.put(
        JcaConstants.PAYLOAD_SIZE_THRESHOLD, payloadSizeThreshold);

        LOGGER.log(
        Level.FINER, "Endpoint properties - {0}", endpointProperties);
        return endpointProperties;


    }


    /**
     * Returns null for a null or empty map or a missing key; a present value that is not a String
     * makes Class.cast throw ClassCastException.
     */
    private String getProperty (Map propertiesMap, String propName) {
        String retVal = null;
        if ((propertiesMap != null) && 
        (!propertiesMap.isEmpty()) && 
        (propertiesMap.containsKey(propName))) {
            retVal = String.class.cast(propertiesMap.get(propName));
        }

        return retVal;
    }


    /**
     * The path execute uses for every JcaCpiMessage.
     */
    protected boolean executeManaged (JcaCpiMessage message) 
    throws Exception {

        return executeJca(message, true);

    }
    
    class Finder extends SimpleFileVisitor<Path> {

        private final PathMatcher matcher;
        private List<Path> files = new ArrayList<>();

        Finder (String pattern) {
            matcher = 
            FileSystems.getDefault().getPathMatcher("glob:" + pattern);

        }


        // Compares the glob pattern against
        // the file or directory name.
        void find (Path file) {
            Path name = file.getFileName();
            if (name != null && matcher.matches(name)) {
                files.add(file);
            }

        }

        // Returns the matched paths.
        public List listFiles () {
            return files;
        }

        // Invoke the pattern matching
        // method on each file.
        @Override
        public FileVisitResult visitFile (Path file, BasicFileAttributes attrs) {
            find(file);
            return FileVisitResult.CONTINUE;
        }

        // Invoke the pattern matching
        // method on each directory.
        @Override
        public FileVisitResult preVisitDirectory (Path dir, 
                                                  BasicFileAttributes attrs) {
            find(dir);
            return FileVisitResult.CONTINUE;
        }
    }

}
