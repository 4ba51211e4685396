/*
 * Keeps one process-wide map from a message-derived key to a JCA binding reference, so callers can
 * reuse a reference across messages. Each operation first turns the message into a key through
 * JcaUtils.getKey. A message that yields no key is never stored, found or removed. Removal also
 * force-closes the reference it takes out of the map.
 */
package oracle.cloud.cpi.invoke.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.invoke.util.JcaUtils;
import oracle.tip.adapter.sa.api.JCABindingReference;

public enum JcaReferenceCache {

    INSTANCE;

    private Map<String,JCABindingReference> referenceMap = Collections.synchronizedMap(new HashMap<String,JCABindingReference>());

    private static final Logger LOGGER = Logger.getLogger(JcaReferenceCache.class.getName());

    public JCABindingReference getJCABindingReference(JcaCpiMessage message) {
        String name = JcaUtils.getKey(message);
        if (name != null) {
            JCABindingReference ref = null;
            if ((referenceMap != null) &&
                ((ref = referenceMap.get(name)) != null)) {
                return ref;
            }
        }
        LOGGER.log(Level.INFO, "No jca reference cache entry found for key [{0}]", name);

        return null;
    }

    public JCABindingReference putJCABindingReference(JcaCpiMessage message, JCABindingReference reference) {
        String name = JcaUtils.getKey(message);
        if (name != null) {
            LOGGER.log(Level.INFO, "Adding jca reference cache entry [{0}->{1}]", new Object[]{name, reference});
            // Returns the reference previously stored under this key, or null if there was none;
            // an existing entry is replaced without being closed.
            return referenceMap.put(name, reference);
        }

        return null;
    }

    public void removeJCABindingReference(JcaCpiMessage message) {
        String name = JcaUtils.getKey(message);
        LOGGER.log(Level.INFO, "Removing jca reference cache entry for key [{0}]", new Object[]{name});

        if (name != null) {
            JCABindingReference reference = referenceMap.remove(name);
            if(reference != null) {
                // A removed entry that is not a JCABindingReferenceProxy throws ClassCastException
                // here, which is logged as a warning like any failure from forceClose.
                try {
                    ((JCABindingReferenceProxy)reference).forceClose();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, e.getMessage(), e);
                }
            }
        }
    }

}
