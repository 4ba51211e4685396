/*
 * Maps each activation to files under a data folder derived from the cloud.cpi.agent.home system
 * property. The property is read afresh on every call, with /tmp/CPI_AGENT_HOME as default, so
 * setting it before use redirects every location. addActivation copies an archive into place,
 * getActivation only computes where the archive would be, and getArtifactsLocation gives
 * StoreUtils the folder to unpack into; all three share getKey.
 */
package oracle.cloud.cpi.agent.store;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps each activation's archive under the agent's data folder,
 * <agent home>/agent/data/activations/<key>.jar, and its unpacked artifacts
 * under <agent home>/agent/data/artifacts/<key>. The key is the activation id,
 * or the full endpoint name when there is none.
 */
public class FileAgentStore implements AgentStore {

    private static final Logger LOGGER = Logger.getLogger(FileAgentStore.class.getName());

    public static AgentStore createAgentStore() {
        return new FileAgentStore();
    }

    public ActivationObject getActivation(String activationId, String fullEndpointName,
                                          ActivationObject.Direction direction) {
        // The direction is ignored and nothing checks that the archive exists; a missing file
        // shows only when it is read.
        return new FileActivationObject(activationId, fullEndpointName,
                                        getArchiveLocation(getKey(activationId, fullEndpointName)));
    }

    public void addActivation(ActivationObject activation) throws IOException {
        Path target = getArchiveLocation(getKey(activation.getActivationId(), activation.getFullEndpointName()));
        // Skips the copy when the caller already passes the stored location; equals compares the
        // paths as written, not the files they name.
        if (!target.equals(activation.getArchive())) {
            LOGGER.log(Level.INFO, "Storing activation archive {0} as {1}", new Object[]{activation.getArchive(), target});
            Files.createDirectories(target.getParent());
            // Redeploying under the same key overwrites the stored archive, while the unpacked
            // artifacts folder for that key is left untouched.
            Files.copy(activation.getArchive(), target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static Path getArtifactsLocation(ActivationObject activation) {
        return getDataHome().resolve("artifacts").resolve(getKey(activation.getActivationId(),
                                                                 activation.getFullEndpointName()));
    }

    private static Path getArchiveLocation(String key) {
        return getDataHome().resolve("activations").resolve(key + ".jar");
    }

    private static String getKey(String activationId, String fullEndpointName) {
        // A blank or whitespace-only id falls back: id " " with Orders/sendOrder gives key
        // Orders/sendOrder, so the archive lands in activations/Orders/sendOrder.jar, one folder
        // deeper.
        if (activationId != null && !activationId.trim().isEmpty()) {
            return activationId;
        }
        return fullEndpointName;
    }

    private static Path getDataHome() {
        // A relative property value is resolved against the working directory.
        return Paths.get(System.getProperty("cloud.cpi.agent.home", "/tmp/CPI_AGENT_HOME"),
                         "agent", "data").toAbsolutePath().normalize();
    }
}
