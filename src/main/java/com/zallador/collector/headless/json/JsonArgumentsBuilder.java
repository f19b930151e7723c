/*
 * Gathers the arguments of a headless run through chained calls and turns them into a
 * DiagnosticArguments with build. The add methods append to what earlier calls collected and never
 * replace it, while the with and switch methods overwrite their value. build snapshots the three
 * path lists, so the builder can be changed and built again, as a test does to switch the
 * validator. The logging map is passed on as it is.
 */
package com.zallador.collector.headless.json;

import com.zallador.collector.headless.DiagnosticArguments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * JsonArgumentsBuilder gathers the arguments of a headless diagnostic run.
 */
public class JsonArgumentsBuilder {

    private String installDir;
    private String outputDir;
    private String updateManagerDir;
    /**
     * Lists start empty, so a build without any add call gives empty lists and never null.
     */
    private List<String> includes = new ArrayList<String>();
    private List<String> excludes = new ArrayList<String>();
    private List<String> sumIncludes = new ArrayList<String>();
    private boolean installationValidator;
    private Map<String, Map<String, String>> loggingSetup = new LinkedHashMap<String, Map<String, String>>();

    public JsonArgumentsBuilder withInstallDir(String installDir) {
        // Left null unless set; build does not check it.
        this.installDir = installDir;
        return this;
    }

    /**
     * @param outputDir where the archive goes; null means the system's temporary folder
     */
    public JsonArgumentsBuilder withOutputDir(String outputDir) {
        this.outputDir = outputDir;
        return this;
    }

    public JsonArgumentsBuilder withUpdateManagerDir(String updateManagerDir) {
        this.updateManagerDir = updateManagerDir;
        return this;
    }

    public JsonArgumentsBuilder addIncludes(String... paths) {
        // Duplicates are kept, and the order of the calls is the order of the patterns.
        includes.addAll(Arrays.asList(paths));
        return this;
    }

    public JsonArgumentsBuilder addExcludes(String... paths) {
        excludes.addAll(Arrays.asList(paths));
        return this;
    }

    /**
     * These paths are relative to the update manager's folder, not to the installation.
     */
    public JsonArgumentsBuilder addSUMIncludes(String... paths) {
        sumIncludes.addAll(Arrays.asList(paths));
        return this;
    }

    /**
     * The last call wins; the flag is false unless switched on.
     */
    public JsonArgumentsBuilder switchInstallationValidator(boolean on) {
        this.installationValidator = on;
        return this;
    }

    public JsonArgumentsBuilder addLoggingSetup(String profileName, Map<String, String> levels) {
        // The levels are copied, so later changes to the caller's map are not seen. A second call
        // for the same profile replaces its levels and keeps the profile's first position in the
        // insertion order.
        loggingSetup.put(profileName, new LinkedHashMap<String, String>(levels));
        return this;
    }

    public DiagnosticArguments build() {
        // List.copyOf gives immutable snapshots and rejects null elements. A null output folder
        // becomes the java.io.tmpdir property, read at build time.
        return new DiagnosticArguments(installDir,
                Objects.requireNonNullElse(outputDir, System.getProperty("java.io.tmpdir")),
                updateManagerDir, List.copyOf(includes), List.copyOf(excludes), List.copyOf(sumIncludes),
                installationValidator, loggingSetup);
    }
}
