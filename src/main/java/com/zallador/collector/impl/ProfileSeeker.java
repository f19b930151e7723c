package com.zallador.collector.impl;

import com.zallador.archiver.impl.ArchiverConfiguration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * ProfileSeeker finds the profiles installed under &lt;installDir&gt;/profiles.
 */
public class ProfileSeeker {

    private final Path installDir;

    public ProfileSeeker(Path installDir, ArchiverConfiguration configuration) {
        this.installDir = installDir;
    }

    /**
     * @return the names of the folders under the profiles folder, sorted
     */
    public List<String> getInstalledProfiles() {
        return listEntries(installDir.resolve("profiles")).stream()
                .filter(Files::isDirectory)
                .map(path -> path.getFileName().toString())
                .collect(Collectors.toList());
    }

    /**
     * Lists the entries directly inside a folder, sorted; a missing folder gives an empty list.
     */
    static List<Path> listEntries(Path folder) {
        if (!Files.isDirectory(folder)) {
            return Collections.emptyList();
        }
        try (Stream<Path> entries = Files.list(folder)) {
            return entries.sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
