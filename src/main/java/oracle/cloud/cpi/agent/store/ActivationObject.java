package oracle.cloud.cpi.agent.store;

import java.nio.file.Path;

/** An endpoint deployed to the agent, as one archive of its JCA artifacts. */
public interface ActivationObject {

    /**
     * Passed to AgentStore.getActivation; FileAgentStore ignores it.
     */
    enum Direction { INBOUND, OUTBOUND }

    String getActivationId();

    String getFullEndpointName();

    Path getArchive();
}
