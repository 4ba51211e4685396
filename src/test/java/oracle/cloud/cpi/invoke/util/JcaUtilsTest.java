/*
 * Checks how JcaUtils derives a cache key from message headers and what it reads from the sample
 * .jca file.
 */
package oracle.cloud.cpi.invoke.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;

import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.common.core.JcaCpiMessageImpl;
import oracle.integration.platform.blocks.adapter.fw.metadata.AdapterConfigType;

import org.junit.Test;

public class JcaUtilsTest {

    /**
     * Takes alternating header names and values; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static JcaCpiMessage message(String... headers) {
        JcaCpiMessage message = new JcaCpiMessageImpl();
        for (int i = 0; i < headers.length; i += 2) {
            message.getHeaders().put(headers[i], headers[i + 1]);
        }
        return message;
    }

    @Test
    public void keyIsActivationIdElseCompositeAndEndpoint() {
        // A non-blank activation id wins; a blank one gives composite and endpoint joined by a
        // hyphen, C-E; a composite alone gives C; no headers gives null.
        assertEquals("a1", JcaUtils.getKey(message("ACTIVATION_ID", "a1", "COMPOSITE_NAME", "C", "ENDPOINT_NAME", "E")));
        assertEquals("C-E", JcaUtils.getKey(message("ACTIVATION_ID", "", "COMPOSITE_NAME", "C", "ENDPOINT_NAME", "E")));
        assertEquals("C", JcaUtils.getKey(message("COMPOSITE_NAME", "C")));
        assertNull(JcaUtils.getKey(message()));
    }

    @Test
    public void jcaConfigReadsAdapterWsdlAndConnectionFactory() throws Exception {
        // getJcaConfig takes the .jca location as a URI string.
        AdapterConfigType config =
            JcaUtils.getJcaConfig(Paths.get("example", "orders", "orders.jca").toUri().toString());
        assertEquals("file", config.getAdapter());
        assertEquals("orders.wsdl", JcaUtils.getWsdlLocationFromJcaConfig(config));
        // The sample binds the file adapter, names orders.wsdl and connects through
        // eis/FileAdapter.
        assertEquals("eis/FileAdapter", JcaUtils.getConnectionFactoryLocationFromJcaConfig(config).getLocation());
    }
}
