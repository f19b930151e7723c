package com.zallador.collector.impl;

import com.zallador.archiver.impl.ArchiverConfiguration;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/**
 * ProfileInfoCollector lists the entries of one profile: &lt;installDir&gt;/profiles/&lt;name&gt;.
 */
public class ProfileInfoCollector {

    public String profileRootPath;

    public ProfileInfoCollector(Path installDir, String profileName, ArchiverConfiguration configuration) {
        this.profileRootPath = installDir.resolve("profiles").resolve(profileName).toString();
    }

    /**
     * @return the paths of the files and folders directly inside the configuration folder
     */
    public List<String> getConfigFilesByProfile() {
        return entriesOf("configuration");
    }

    /**
     * @return the paths of the files and folders directly inside the logs folder
     */
    public List<String> getLogNamesByProfile() {
        return entriesOf("logs");
    }

    public String getLogConfigPath() {
        return Paths.get(profileRootPath, "configuration", "logging.properties").toString();
    }

    private List<String> entriesOf(String folder) {
        return ProfileSeeker.listEntries(Paths.get(profileRootPath, folder)).stream()
                .map(Path::toString)
                .collect(Collectors.toList());
    }
}
