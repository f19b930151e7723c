package com.zallador.collector.headless.program.config;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Defaults of a diagnostic run that are implied from where the tool lies.
 */
public class DefaultDiagnosticArguments {

    /**
     * @param toolLocation the jar or classes folder the tool was loaded from
     * @return the nearest folder at or above toolLocation that holds a profiles folder, or null
     */
    public static Path findInstallationRootDir(Path toolLocation) {
        for (Path dir = toolLocation.toAbsolutePath(); dir != null; dir = dir.getParent()) {
            if (Files.isDirectory(dir.resolve("profiles"))) {
                return dir;
            }
        }
        return null;
    }
}
