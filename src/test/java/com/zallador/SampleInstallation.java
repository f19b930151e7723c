package com.zallador;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * The sample installation of stubs/, copied for a test.
 */
public final class SampleInstallation {

    private SampleInstallation() { }

    /**
     * Copies stubs/ into target.
     *
     * @return the copied installation, target/installation; target/update-manager lies beside it
     */
    public static Path copyTo(Path target) throws IOException {
        Path stubs = Paths.get("stubs");
        try (Stream<Path> sources = Files.walk(stubs)) {
            for (Path source : (Iterable<Path>) sources::iterator) {
                Path copy = target.resolve(stubs.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(source, copy);
                }
            }
        }
        return target.resolve("installation");
    }
}
