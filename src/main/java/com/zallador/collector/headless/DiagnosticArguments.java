package com.zallador.collector.headless;

import java.util.List;
import java.util.Map;

/**
 * DiagnosticArguments holds what a headless diagnostic run collects and sets up; it is sent as JSON
 * for a headless run. Include and exclude paths have forward slashes and are relative to the
 * installation, SUM includes to the update manager's directory.
 */
public class DiagnosticArguments {

    private final String installDir;
    private final String outputDir;
    private final String updateManagerDir;
    private final List<String> includes;
    private final List<String> excludes;
    private final List<String> sumIncludes;
    private final boolean installationValidator;
    private final Map<String, Map<String, String>> loggingSetup;

    public DiagnosticArguments(String installDir, String outputDir, String updateManagerDir,
            List<String> includes, List<String> excludes, List<String> sumIncludes,
            boolean installationValidator, Map<String, Map<String, String>> loggingSetup) {
        this.installDir = installDir;
        this.outputDir = outputDir;
        this.updateManagerDir = updateManagerDir;
        this.includes = includes;
        this.excludes = excludes;
        this.sumIncludes = sumIncludes;
        this.installationValidator = installationValidator;
        this.loggingSetup = loggingSetup;
    }

    public String getInstallDir() {
        return installDir;
    }

    public String getOutputDir() {
        return outputDir;
    }

    public String getUpdateManagerDir() {
        return updateManagerDir;
    }

    public List<String> getIncludes() {
        return includes;
    }

    public List<String> getExcludes() {
        return excludes;
    }

    public List<String> getSumIncludes() {
        return sumIncludes;
    }

    public boolean getInstallationValidator() {
        return installationValidator;
    }

    /**
     * @return profile name to logger category to level
     */
    public Map<String, Map<String, String>> getLoggingSetup() {
        return loggingSetup;
    }
}
