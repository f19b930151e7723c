package com.zallador.collector.impl;

import com.zallador.archiver.impl.ArchiverConfiguration;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/**
 * InstallInfoCollector lists the top-level entries of an installation; the profiles folder is left
 * out, since profiles are listed one by one.
 */
public class InstallInfoCollector {

    private final Path installDir;

    public InstallInfoCollector(Path installDir, ArchiverConfiguration configuration) {
        this.installDir = installDir;
    }

    public List<Path> getAvailablePaths() {
        return ProfileSeeker.listEntries(installDir).stream()
                .filter(path -> !path.getFileName().toString().equals("profiles"))
                .collect(Collectors.toList());
    }
}
