package oracle.cloud.cpi.agent.store;

import java.io.IOException;

/** The agent's local store of deployed activations. */
public interface AgentStore {

    ActivationObject getActivation(String activationId, String fullEndpointName,
                                   ActivationObject.Direction direction);

    /**
     * FileAgentStore skips the copy when the archive is already stored.
     */
    void addActivation(ActivationObject activation) throws IOException;
}
