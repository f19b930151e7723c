/*
 * Writes one zip into the output folder, which is created if needed, and remembers its path for
 * getArchivePath. perform adds, in this order, the installation files that select picks from the
 * include and exclude globs, then the update manager's files picked by the SUM includes under the
 * update-manager/ prefix, then, if switched on, a validation report. Each added entry, each
 * validation line and the start and end of the run are reported to the progress monitor. The
 * logging setup of the arguments is not read here.
 */
package com.zallador.collector.headless.app;

import com.zallador.archiver.impl.ArchiverConfiguration;
import com.zallador.collector.headless.DiagnosticArguments;
import com.zallador.collector.impl.ProfileInfoCollector;
import com.zallador.collector.impl.ProfileSeeker;
import com.zallador.configeditor.LogConfigurationException;
import com.zallador.resources.PathConstants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * HeadlessDiagnostic writes the files that its arguments choose into a new zip in the output folder.
 */
public class HeadlessDiagnostic {

    /** The folder of the zip that holds the update manager's files. */
    static final String SUM_FOLDER = "update-manager/";
    /**
     * Name of the zip entry, at the archive's top level, that holds the validation report; tests
     * read the report back by this name.
     */
    static final String VALIDATOR_REPORT = "installation-validator.txt";

    private final DiagnosticArguments arguments;
    /**
     * A no-op default, so perform can report steps without a null check; a monitor must be set
     * before perform to see its steps.
     */
    private ProgressMonitor monitor = message -> { };
    /**
     * Assigned as soon as perform creates the file, so after a perform that fails later it still
     * names that partly written zip.
     */
    private Path archivePath;

    public HeadlessDiagnostic(DiagnosticArguments arguments) {
        this.arguments = arguments;
    }

    public void setProgressMonitor(ProgressMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * @return the zip written by the last perform(), or null before it
     */
    public Path getArchivePath() {
        return archivePath;
    }

    public void perform() throws IOException, LogConfigurationException {
        Path installDir = Paths.get(arguments.getInstallDir());
        // createDirectories also makes missing parents and does not fail when the folder already
        // exists.
        Path outputDir = Files.createDirectories(Paths.get(arguments.getOutputDir()));
        // createTempFile gives each run a new, empty file with a unique name, so two runs into one
        // folder never overwrite each other.
        archivePath = Files.createTempFile(outputDir, "diagnostic-collection-", ".zip");
        monitor.step("Writing " + archivePath);
        // Closing the stream writes the zip's central directory, so "Done" is reported only once
        // the archive is complete.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archivePath))) {
            for (Path file : select(installDir, arguments.getIncludes(), arguments.getExcludes())) {
                // An empty prefix keeps entries named by their path below the installation, such
                // as profiles/alpha/logs/system.log.
                addFile(zip, installDir, file, "");
            }
            // Without an update manager folder the SUM includes are ignored; a folder that does
            // not exist yields no files either, because select returns an empty list.
            if (arguments.getUpdateManagerDir() != null) {
                Path sumDir = Paths.get(arguments.getUpdateManagerDir());
                for (Path file : select(sumDir, arguments.getSumIncludes(), Collections.emptyList())) {
                    addFile(zip, sumDir, file, SUM_FOLDER);
                }
            }
            if (arguments.getInstallationValidator()) {
                zip.putNextEntry(new ZipEntry(VALIDATOR_REPORT));
                zip.write(validate(installDir).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        monitor.step("Done");
    }

    /**
     * Lists, relative to root, the files below it that an include names and no exclude does.
     * Patterns are forward-slash paths or globs relative to root; a folder that matches stands for
     * every file below it.
     */
    static List<Path> select(Path root, List<String> includes, List<String> excludes) throws IOException {
        // A missing root gives no files instead of an exception from Files.walk.
        if (!Files.isDirectory(root)) {
            return Collections.emptyList();
        }
        List<PathMatcher> included = matchers(root, includes);
        List<PathMatcher> excluded = matchers(root, excludes);
        // The walk stream holds open directory handles, so it is closed by the try.
        try (Stream<Path> files = Files.walk(root)) {
            // Paths are made relative before matching, so patterns are compared against paths such
            // as bundles/fixlevel.properties; sorting by Path fixes the order of the zip entries.
            return files.filter(Files::isRegularFile)
                    .map(root::relativize)
                    .filter(file -> matches(file, included) && !matches(file, excluded))
                    .sorted()
                    .collect(Collectors.toList());
        }
    }

    private static List<PathMatcher> matchers(Path root, List<String> patterns) {
        return patterns.stream()
                .map(pattern -> root.getFileSystem().getPathMatcher("glob:" + pattern))
                .collect(Collectors.toList());
    }

    private static boolean matches(Path file, List<PathMatcher> matchers) {
        // Each leading part of the path is tried in turn: for bundles/sample.bundle.txt, first
        // bundles, then the whole path. A matching folder therefore covers every file below it,
        // for excludes as well. An empty matcher list matches nothing, so without includes no file
        // is picked.
        for (int count = 1; count <= file.getNameCount(); count++) {
            Path fileOrFolder = file.subpath(0, count);
            if (matchers.stream().anyMatch(matcher -> matcher.matches(fileOrFolder))) {
                return true;
            }
        }
        return false;
    }

    private void addFile(ZipOutputStream zip, Path root, Path file, String folder) throws IOException {
        // Zip entry names use '/', whatever the platform's separator.
        String name = folder + forwardSlashes(file);
        zip.putNextEntry(new ZipEntry(name));
        Files.copy(root.resolve(file), zip);
        zip.closeEntry();
        monitor.step("Added " + name);
    }

    /**
     * Checks that the paths the collectors rely on exist, one line per check.
     */
    private String validate(Path installDir) {
        ArchiverConfiguration configuration = ArchiverConfiguration.createEmpty();
        List<Path> checked = new ArrayList<Path>();
        checked.add(installDir.resolve("profiles"));
        for (String profileName : new ProfileSeeker(installDir, configuration).getInstalledProfiles()) {
            ProfileInfoCollector profileInfo = new ProfileInfoCollector(installDir, profileName, configuration);
            // profileRootPath is built from installDir, so relativizing against installDir later
            // gives paths such as profiles/alpha/configuration.
            checked.add(Paths.get(profileInfo.profileRootPath, "configuration"));
            checked.add(Paths.get(profileInfo.profileRootPath, "logs"));
            checked.add(Paths.get(profileInfo.getLogConfigPath()));
        }
        checked.add(installDir.resolve(PathConstants.BUNDLES_FOLDER_PATH));
        StringBuilder report = new StringBuilder();
        for (Path path : checked) {
            // Existence is checked when the report is made. For example, a deleted log
            // configuration gives "MISSING profiles/beta/configuration/logging.properties".
            String line = (Files.exists(path) ? "OK " : "MISSING ") + forwardSlashes(installDir.relativize(path));
            report.append(line).append('\n');
            monitor.step(line);
        }
        return report.toString();
    }

    private static String forwardSlashes(Path path) {
        return path.toString().replace(File.separatorChar, '/');
    }
}
