/*
 * Runs HeadlessDiagnostic on a copy of the sample installation in a temporary folder and reads the
 * written zips back. One test checks which files the include, exclude and SUM patterns put into
 * the archive, and in what order. The other checks the validation report and that the report
 * appears only when the validator is switched on.
 */
package com.zallador.collector.headless.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.SampleInstallation;
import com.zallador.collector.headless.json.JsonArgumentsBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeadlessDiagnosticTest {

    /**
     * JUnit gives each test a fresh temporary folder and removes it afterwards, so the copies
     * never leak between tests.
     */
    @TempDir
    Path temp;

    @Test
    void collectsWhatAnIncludeNamesLessWhatAnExcludeNames() throws Exception {
        Path installation = SampleInstallation.copyTo(temp);
        HeadlessDiagnostic diagnostic = new HeadlessDiagnostic(new JsonArgumentsBuilder()
                .withInstallDir(installation.toString())
                .withOutputDir(temp.resolve("out").toString())
                .withUpdateManagerDir(temp.resolve("update-manager").toString())
                .addIncludes("profiles/*/logs/*", "bundles")
                .addExcludes("profiles/alpha/logs/trace.log", "bundles/sample.bundle.txt")
                .addSUMIncludes("logs")
                .build());
        List<String> steps = new ArrayList<String>();
        diagnostic.setProgressMonitor(steps::add);
        diagnostic.perform();
        // The installation's files come first in sorted order and the update manager's follow,
        // since they are added afterwards; the LinkedHashMap keeps the zip's entry order.
        assertEquals(List.of("bundles/fixlevel.properties", "profiles/alpha/logs/system.log",
                "profiles/beta/logs/system.log", "update-manager/logs/update.log"),
                List.copyOf(entries(diagnostic.getArchivePath()).keySet()));
        assertTrue(steps.contains("Added update-manager/logs/update.log"), steps.toString());
    }

    @Test
    void validatesTheInstallationOnlyWhenSwitchedOn() throws Exception {
        Path installation = SampleInstallation.copyTo(temp);
        // Removing beta's log configuration makes exactly that report line MISSING.
        Files.delete(installation.resolve("profiles/beta/configuration/logging.properties"));
        JsonArgumentsBuilder arguments = new JsonArgumentsBuilder()
                .withInstallDir(installation.toString())
                .withOutputDir(temp.resolve("out").toString());
        HeadlessDiagnostic validated = new HeadlessDiagnostic(arguments.switchInstallationValidator(true).build());
        validated.perform();
        // The order is the profiles folder, then for each profile, sorted by name, its
        // configuration, logs and log configuration, and the bundles folder last.
        assertEquals(List.of("OK profiles", "OK profiles/alpha/configuration", "OK profiles/alpha/logs",
                "OK profiles/alpha/configuration/logging.properties", "OK profiles/beta/configuration",
                "OK profiles/beta/logs", "MISSING profiles/beta/configuration/logging.properties", "OK bundles"),
                entries(validated.getArchivePath()).get(HeadlessDiagnostic.VALIDATOR_REPORT).lines().toList());

        // Reusing the builder works because build snapshots its lists; only the validator flag
        // changes.
        HeadlessDiagnostic unvalidated = new HeadlessDiagnostic(arguments.switchInstallationValidator(false).build());
        unvalidated.perform();
        // With no includes and no report, the zip has no entries at all.
        assertEquals(Map.of(), entries(unvalidated.getArchivePath()));
        assertNotEquals(validated.getArchivePath(), unvalidated.getArchivePath());
    }

    /**
     * Reads every entry's content as UTF-8, keyed by name in the zip's order.
     */
    private static Map<String, String> entries(Path zip) throws Exception {
        Map<String, String> entries = new LinkedHashMap<String, String>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
