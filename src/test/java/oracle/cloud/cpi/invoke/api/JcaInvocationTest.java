/*
 * Exercises JcaInvocation, its factory and the reference cache against the binding classes under
 * oracle.tip.adapter.sa. Each test zips sample files from example/orders into an archive, stores
 * it in a temporary agent home through FileAgentStore, and builds invocations from a message that
 * carries only an activation id. The home folder and system property are set once for the class,
 * so all tests share one agent home. JcaInvocationFactory.INSTANCE and JcaReferenceCache.INSTANCE
 * are shared by every test as well, so each test needs its own activation id.
 */
package oracle.cloud.cpi.invoke.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.cloud.cpi.agent.store.FileActivationObject;
import oracle.cloud.cpi.agent.store.FileAgentStore;
import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.common.core.JcaCpiMessageImpl;
import oracle.cloud.cpi.invoke.util.CpiXmlUtils;
import oracle.tip.adapter.sa.api.JCABindingException;
import oracle.tip.adapter.sa.api.JCABindingReference;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/** Each test deploys its own activation to a temporary agent home, as the agent does. */
public class JcaInvocationTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * Relative to the working directory, so the tests expect to run from the project root.
     */
    private static final Path SAMPLE = Paths.get("example", "orders");
    private static final String ORDER = "<order xmlns=\"http://example.com/orders\"><id>7</id></order>";

    @BeforeClass
    public static void setAgentHome() {
        // FileAgentStore reads this property on each call, so every later store path falls under
        // the temporary root.
        System.setProperty("cloud.cpi.agent.home", home.getRoot().getPath());
    }

    private static String sample(String name) throws IOException {
        return new String(Files.readAllBytes(SAMPLE.resolve(name)), StandardCharsets.UTF_8);
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        // putNextEntry also closes the entry before it, so no closeEntry call is needed.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Packs the sample .jca (as given) and .wsdl, with an inbound .jca beside them, and adds it to the store. */
    private static JcaCpiMessage deploy(String id, String jca) throws IOException {
        // TemporaryFolder.newFile throws if the file exists, so a repeated id within the class
        // fails here.
        Path archive = home.newFile(id + ".jar").toPath();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            // The inbound copy names inbound.wsdl, which the archive lacks, so only the outbound
            // .jca, the one findJCAFile picks, leads to a WSDL that is present.
            put(zip, "inbound/orders.jca", jca.replace("orders.wsdl", "inbound.wsdl"));
            put(zip, "outbound/orders.jca", jca);
            put(zip, "outbound/orders.wsdl", sample("orders.wsdl"));
        }
        FileAgentStore.createAgentStore().addActivation(new FileActivationObject(id, "Orders/sendOrder", archive));
        // The returned message names only the activation id, which JcaUtils.getKey prefers as key.
        return message(id);
    }

    private static JcaCpiMessage message(String id) {
        JcaCpiMessage message = new JcaCpiMessageImpl();
        message.getHeaders().put(JcaConstants.HDR_PROP_ACTIVATION_ID, id);
        message.setData(ORDER);
        return message;
    }

    @Test
    public void factoryKeepsOneInvocationPerKey() throws Exception {
        JcaCpiMessage message = deploy("factory", sample("orders.jca"));
        JcaInvocation invocation = JcaInvocationFactory.INSTANCE.getJcaInvocation(message);
        // The same key yields the same cached invocation until it is removed.
        assertSame(invocation, JcaInvocationFactory.INSTANCE.getJcaInvocation(message));
        JcaInvocationFactory.INSTANCE.removeJcaInvocation(message);
        assertNotSame(invocation, JcaInvocationFactory.INSTANCE.getJcaInvocation(message));
        // A message with no headers has a null key and gets null rather than an exception.
        assertNull(JcaInvocationFactory.INSTANCE.getJcaInvocation(new JcaCpiMessageImpl()));
    }

    @Test
    public void constructorUnpacksArchiveOnce() throws Exception {
        JcaCpiMessage message = deploy("unpack", sample("orders.jca"));
        new JcaInvocation(message);
        Path artifacts = home.getRoot().toPath().resolve("agent/data/artifacts/unpack");
        // The constructor unpacks activations/unpack.jar into artifacts/unpack, keeping the
        // archive's folders.
        assertTrue(Files.isRegularFile(artifacts.resolve("outbound/orders.wsdl")));
        // the artifacts folder exists now: the stored archive is not read again
        Files.delete(home.getRoot().toPath().resolve("agent/data/activations/unpack.jar"));
        // With the artifacts folder present, a second invocation is built and executes even though
        // the stored archive is gone.
        assertTrue(new JcaInvocation(message).execute(message));
    }

    @Test
    public void constructorFailsWithoutArtifacts() throws Exception {
        try {
            new JcaInvocation(message("never-added"));
            fail();
        } catch (IOException e) {
            // Nothing was stored for this id, so the failure names the .jar that should exist.
            assertTrue(e.getMessage(), e.getMessage().contains("never-added.jar"));
        }
        try {
            // The .jca points at missing.wsdl, which the archive does not hold.
            new JcaInvocation(deploy("no-wsdl", sample("orders.jca").replace("orders.wsdl", "missing.wsdl")));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to find WSDL"));
        }
        Path archive = home.newFile("outside.jar").toPath();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            // An entry climbing out of the artifacts folder must abort unpacking with an
            // IOException.
            put(zip, "../outside.wsdl", sample("orders.wsdl"));
        }
        FileAgentStore.createAgentStore().addActivation(new FileActivationObject("outside", "Orders/sendOrder", archive));
        try {
            new JcaInvocation(message("outside"));
            fail();
        } catch (IOException e) {
            // From artifacts/outside the entry would land at artifacts/outside.wsdl, which must
            // not exist.
            assertFalse(Files.exists(home.getRoot().toPath().resolve("agent/data/artifacts/outside.wsdl")));
        }
    }

    @Test
    public void executePostsStringAndElementPayloads() throws Exception {
        JcaCpiMessage message = deploy("post", sample("orders.jca"));
        JcaInvocation invocation = JcaInvocationFactory.INSTANCE.getJcaInvocation(message);
        assertTrue(invocation.execute(message));
        // A second post on the same invocation must succeed too.
        assertTrue(invocation.execute(message));
        // With XMLRECORD false the data is a DOM Element rather than text.
        message.getHeaders().put(JcaConstants.HDR_PROP_XMLRECORD_BOOL, Boolean.FALSE);
        message.setData(CpiXmlUtils.convertStringToDocument(ORDER).getDocumentElement());
        assertTrue(invocation.execute(message));
    }

    @Test
    public void executeReqResAnswersWithRequestHeaders() throws Exception {
        JcaCpiMessage message = deploy("request", sample("orders.jca"));
        JcaInvocation invocation = JcaInvocationFactory.INSTANCE.getJcaInvocation(message);
        assertTrue(invocation.execute(message));
        JcaCpiMessage response = invocation.executeReqRes(message);
        // The response carries a header map equal to the request's.
        assertEquals(message.getHeaders(), response.getHeaders());
        Element payload = (Element) response.getData();
        // The binding reference echoes the request payload, so the reply is the parsed order
        // element, whose text is 7.
        assertEquals("order", payload.getLocalName());
        assertEquals("7", payload.getTextContent());

        // A DOCTYPE declaring an external entity that names example/order.xml is prepended and the
        // entity is referenced inside order; the reply's text content is still expected to be
        // exactly 7.
        message.setData("<!DOCTYPE order [<!ENTITY item SYSTEM \"" + Paths.get("example", "order.xml").toUri()
                        + "\">]>" + ORDER.replace("</order>", "&item;</order>"));
        assertEquals("7", ((Element) invocation.executeReqRes(message).getData()).getTextContent());
    }

    @Test
    public void referenceCacheKeepsReferenceWithEndpointProperties() throws Exception {
        JcaCpiMessage message = deploy("cache", sample("orders.jca"));
        // Entries under CONTEXT_PROPERTIES are expected to end up among the reference's binding
        // properties.
        message.getHeaders().put("CONTEXT_PROPERTIES", Collections.singletonMap("jca.file.FileName", "order.xml"));
        JcaInvocation invocation = JcaInvocationFactory.INSTANCE.getJcaInvocation(message);
        // Executing first puts a reference for this key in the cache.
        invocation.execute(message);
        JCABindingReference reference = JcaReferenceCache.INSTANCE.getJCABindingReference(message);
        Properties properties = reference.getJCABindingProperties();
        assertEquals("order.xml", properties.get("jca.file.FileName"));
        assertTrue(properties.getProperty("endpoint.guid").startsWith("Orders_ptt:sendOrder:"));
        // The file adapter is expected to get connection caching on and a payload size threshold
        // of 10000000.
        assertEquals("true", properties.get(JcaConstants.JCA_PROP_CACHE_CONNECTIONS));
        assertEquals("10000000", properties.get(JcaConstants.PAYLOAD_SIZE_THRESHOLD));

        JcaReferenceCache.INSTANCE.removeJCABindingReference(message);
        assertNull(JcaReferenceCache.INSTANCE.getJCABindingReference(message));
        // After removal, the next execute builds and caches a new reference.
        assertTrue(invocation.execute(message));
        assertNotSame(reference, JcaReferenceCache.INSTANCE.getJCABindingReference(message));

        // Switching the adapter attribute to JMS turns connection caching off in the stored
        // properties.
        JcaCpiMessage jms = deploy("jms", sample("orders.jca").replace("adapter=\"file\"", "adapter=\"JMS\""));
        JcaInvocationFactory.INSTANCE.getJcaInvocation(jms).execute(jms);
        assertEquals("false", JcaReferenceCache.INSTANCE.getJCABindingReference(jms)
                     .getJCABindingProperties().get(JcaConstants.JCA_PROP_CACHE_CONNECTIONS));
    }

    @Test
    public void closedReferenceFailsAsJcaBindingException() throws Exception {
        JcaCpiMessage message = deploy("closed", sample("orders.jca"));
        JcaInvocation invocation = JcaInvocationFactory.INSTANCE.getJcaInvocation(message);
        invocation.execute(message);
        ((JCABindingReferenceProxy) JcaReferenceCache.INSTANCE.getJCABindingReference(message)).forceClose();
        try {
            invocation.executeReqRes(message);
            fail();
        } catch (JCABindingException e) {
            assertFalse(e.getMessage().isEmpty());
        }
    }
}
