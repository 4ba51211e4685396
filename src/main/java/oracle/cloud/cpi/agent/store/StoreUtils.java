/*
 * Holds helpers for the store: joining composite and endpoint names into the full endpoint name,
 * testing whether a folder is empty, and unpacking an activation's zip archive into the folder
 * FileAgentStore assigns it. Unpacking rejects entries that would land outside that folder.
 */
package oracle.cloud.cpi.agent.store;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StoreUtils {

    private static final Logger LOGGER = Logger.getLogger(StoreUtils.class.getName());

    public static String getFullEndpointName(String compositeName, String endpointName) {
        // For example Orders and sendOrder give Orders/sendOrder.
        return compositeName + "/" + endpointName;
    }

    public static boolean isDirEmpty(Path dir) throws IOException {
        // A missing folder makes Files.list throw instead of counting as empty.
        try (Stream<Path> entries = Files.list(dir)) {
            return !entries.findFirst().isPresent();
        }
    }

    /** Unpacks the activation's archive into its artifacts location, keeping the archive's folders. */
    public static void localizeJCAArtifacts(ActivationObject activation) throws IOException {
        // Absolute and normalized so that the startsWith check below compares paths in the same
        // form.
        Path dir = FileAgentStore.getArtifactsLocation(activation).toAbsolutePath().normalize();
        LOGGER.log(Level.INFO, "Unpacking {0} into {1}", new Object[]{activation.getArchive(), dir});
        Files.createDirectories(dir);
        try (InputStream in = Files.newInputStream(activation.getArchive());
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // The entry ../outside.wsdl, resolved from artifacts/outside, normalizes to
                // artifacts/outside.wsdl and fails the check; entries unpacked before it stay on
                // disk.
                Path target = dir.resolve(entry.getName()).normalize();
                if (!target.startsWith(dir)) {
                    throw new IOException("Archive entry outside the artifacts folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Archives need not list their folders as entries, so each file's parent is
                    // created here.
                    Files.createDirectories(target.getParent());
                    // Copying from the ZipInputStream reads only the current entry's bytes;
                    // existing files are overwritten.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
