/*
 * Holds an activation's id, full endpoint name and archive path as fixed values. Two static
 * helpers together pick an endpoint's outbound .jca: one lists every regular file under an
 * unpacked artifacts folder, the other takes the first .jca outside an inbound folder.
 */
package oracle.cloud.cpi.agent.store;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileActivationObject implements ActivationObject {

    /**
     * Separators on both sides match only a whole folder named inbound, so .../inbound/orders.jca
     * is skipped but .../inbounds/orders.jca is not.
     */
    private final static String INBOUND_PATH = File.separator + "inbound" + File.separator;

    private final String activationId;
    private final String fullEndpointName;
    private final Path archive;

    public FileActivationObject(String activationId, String fullEndpointName, Path archive) {
        this.activationId = activationId;
        this.fullEndpointName = fullEndpointName;
        this.archive = archive;
    }

    public String getActivationId() {
        return activationId;
    }

    public String getFullEndpointName() {
        return fullEndpointName;
    }

    public Path getArchive() {
        return archive;
    }

    /** Every regular file under the folder, recursively. */
    public static List<Path> listAllArtifacts(Path folder) throws IOException {
        try (Stream<Path> paths = Files.walk(folder)) {
            // Files.walk also yields the folder itself and its subfolders, which the filter drops;
            // closing the stream releases the walk's directory handles.
            return paths.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }

    /** The first .jca file that is not an inbound artifact, or null. */
    public static Path findJCAFile(List<Path> list) {
        // With several candidates the result depends on list order, which Files.walk does not
        // sort.
        for (Path p : list) {
            String path = p.toString();
            // A relative path such as inbound/orders.jca has no leading separator and is not
            // excluded, while the absolute paths that listAllArtifacts gives for an absolute
            // folder are.
            if (path.endsWith(".jca") && !path.contains(INBOUND_PATH)) {
                return p;
            }
        }
        return null;
    }
}
