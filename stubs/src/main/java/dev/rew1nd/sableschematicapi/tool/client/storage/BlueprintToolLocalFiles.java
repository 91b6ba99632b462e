// Stand-in for Sable Schematic API's BlueprintToolLocalFiles: the blueprints saved on this client, as files.
package dev.rew1nd.sableschematicapi.tool.client.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class BlueprintToolLocalFiles {
    private BlueprintToolLocalFiles() {
    }

    public static byte[] read(Entry entry) throws IOException {
        return Files.readAllBytes(entry.path());
    }

    public record Entry(String name, Path path) {
    }
}
