/*
 * Keeps one JVM-wide map from activation id to activation, reached through the single enum
 * constant INSTANCE.
 */
package oracle.cloud.cpi.agent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.store.ActivationObject;

/** The activations known to this agent, by activation id. */
public enum ActivationRegistry {

    INSTANCE;

    private Map<String, ActivationObject> activationMap = Collections.synchronizedMap(new HashMap<String, ActivationObject>());

    private static final Logger LOGGER = Logger.getLogger(ActivationRegistry.class.getName());

    public void add(ActivationObject activation) {
        LOGGER.log(Level.INFO, "Registering activation [{0}]", activation.getActivationId());
        // A second activation with the same id replaces the first; the synchronized map serializes
        // adds from several threads.
        activationMap.put(activation.getActivationId(), activation);
    }
}
