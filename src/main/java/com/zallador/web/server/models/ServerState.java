/*
 * Holds server-wide state that is derived lazily from an installation directory: the directory
 * itself, the selectable collection items and the per-profile logging levels, each cached in a
 * volatile field where null means "not computed yet". Changing the directory through setInstallDir
 * clears both derived caches, so the next getter rebuilds them from the new location. Both
 * derivations walk the installed profiles with ProfileSeeker and ProfileInfoCollector. The
 * collection-archive map is kept separately and is never cleared.
 */
package com.zallador.web.server.models;

import com.zallador.archiver.impl.ArchiverConfiguration;
import com.zallador.collector.headless.program.config.DefaultDiagnosticArguments;
import com.zallador.collector.impl.InstallDirException;
import com.zallador.collector.impl.InstallInfoCollector;
import com.zallador.collector.impl.ProfileInfoCollector;
import com.zallador.collector.impl.ProfileSeeker;
import com.zallador.configeditor.LogConfigurationEditor;
import com.zallador.configeditor.LogConfigurationException;
import com.zallador.configeditor.impl.PropertiesLogConfigEditor;
import com.zallador.resources.PathConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ServerState is entry point object for all the server object access.
 * And for lazy resolution from installation dir.
 * 
 * 
 */
public class ServerState {
    private static Logger log = LogManager.getLogger(ServerState.class);

    /**
     * Relative profile paths that start unselected; they are set to false only when the profile
     * already lists them, because replace ignores absent keys.
     */
    private static final List<String> DEFAULT_PROFILE_EXCLUDES = Collections.unmodifiableList(Arrays.asList(
            "configuration/org.eclipse.core.runtime", "configuration/org.eclipse.osgi"));
    
    /**
     * Empty archiver configuration passed to every seeker and collector built here.
     */
    public static final ArchiverConfiguration DUMMY_ARCHIVE = ArchiverConfiguration.createEmpty();
    
    private volatile String installDir;
    private volatile CollectionItems collectionItems;
    private volatile LoggingSetup loggingSetup;
    
    /**
     * Concurrent map, so null keys or values are rejected; setInstallDir does not reset it.
     */
    private Map<String, CollectionArchive> collectionArchives = new ConcurrentHashMap<String, CollectionArchive>();
    
    
    public String getInstallDir() {
        // If detection yields null, the field stays null and detection is retried on the next
        // call.
        if (installDir == null) {
            installDir = initInstallDir();
        }
        return installDir;
    }
    
    private String initInstallDir() {
        String dir = null;
        try {
            CodeSource codeSource = ServerState.class.getProtectionDomain().getCodeSource();
            if (codeSource == null) {
                log.debug("No location for ServerState class provided");
            } else {
                // Turns the code source URL into a filesystem path via URI and asks
                // DefaultDiagnosticArguments for the installation root starting there.
                Path installPath = DefaultDiagnosticArguments.findInstallationRootDir(Paths.get(codeSource.getLocation().toURI()));
                if (installPath != null) {
                    dir = installPath.toString();
                }
            }
        } catch(Exception e) {
            // Any failure, such as a location that is not a file URI, is logged and yields null.
            log.debug("Couldn't imply installation directory from tool location", e);
        }
        return dir;
    }

    public void setInstallDir(final String installDir) {
        // A null argument always resets the caches; an equal non-null directory, e.g. "/opt/a" set
        // twice, leaves them intact.
        if(installDir == null || !installDir.equals(this.installDir)) {
            this.installDir = installDir;
            this.collectionItems = null;
            this.loggingSetup = null;
        }
    }
    
    /**
     * Reads the installDir field rather than getInstallDir, so auto-detection is not triggered
     * here and an unset directory raises InstallDirException.
     */
    public CollectionItems getCollectionItems() throws InstallDirException {
        if (collectionItems == null) {
            collectionItems = initCollectionItems();
        }
        return collectionItems;
    }
    
    private CollectionItems initCollectionItems()
                throws InstallDirException {
        if (installDir == null || installDir.isEmpty()) {
            throw new InstallDirException("No installDir specified");
        }
        CollectionItems newItems = new CollectionItems();
        Path installPath = Paths.get(installDir);
        
        List<CollectionItems.Profile> installedProfiles = newItems.getProfiles();
        ProfileSeeker profileSeeker = new ProfileSeeker(installPath, DUMMY_ARCHIVE);
        for (String profileName : profileSeeker.getInstalledProfiles()) {
            ProfileInfoCollector profileInfo = new ProfileInfoCollector(installPath, profileName, DUMMY_ARCHIVE);
            Path profileRootPath = Paths.get(profileInfo.profileRootPath);
            
            CollectionItems.Profile profile = new CollectionItems.Profile(profileName);
            Map<String, Boolean> items = profile.getItems();
            // Paths become keys relative to the profile root, e.g. root /x/p1 and file
            // /x/p1/logs/a.log give "logs/a.log"; backslashes become slashes so keys match
            // DEFAULT_PROFILE_EXCLUDES on Windows.
            profileInfo.getConfigFilesByProfile().forEach((abspath) -> {
                items.put(
                        CollectionItems.forwardSlashPath(profileRootPath.relativize(Paths.get(abspath))), Boolean.TRUE);
            });
            profileInfo.getLogNamesByProfile().forEach((abspath) -> {
                items.put(
                        CollectionItems.forwardSlashPath(profileRootPath.relativize(Paths.get(abspath))), Boolean.TRUE);
            });
            //special p2 monitor path
            items.put("p2", Boolean.TRUE);
            //by default these folders are un-selected
            DEFAULT_PROFILE_EXCLUDES.forEach((excluded) -> items.replace(excluded,  Boolean.FALSE));
            
            installedProfiles.add(profile);
        }
        
        Map<String, Boolean> installItems = newItems.getInstallItems();
        InstallInfoCollector installInfo = new InstallInfoCollector(installPath, DUMMY_ARCHIVE);
        // Install-level keys are relative to the installation directory itself.
        installInfo.getAvailablePaths().forEach((abspath) -> {
            installItems.put(
                    CollectionItems.forwardSlashPath(installPath.relativize(abspath)), Boolean.TRUE);
        });
        //special case: the bundles folder is un-selected by default
        installItems.put(CollectionItems.forwardSlashPath(PathConstants.BUNDLES_FOLDER_PATH), Boolean.FALSE);
        // Only freshly derived items get this flag; items supplied through setCollectionItems keep
        // their own value.
        newItems.shouldRunInstallationValidator = true;
        return newItems;
    }

    /**
     * Replaces the cache without checking the directory; a later change of directory discards it.
     */
    public void setCollectionItems(CollectionItems collectionItems) {
        this.collectionItems = collectionItems;
    }
    
    public LoggingSetup getLoggingSetup() throws IOException, LogConfigurationException {
        if (loggingSetup == null) {
            loggingSetup = initLoggingSetup();
        }
        return loggingSetup;
    }
    
    private LoggingSetup initLoggingSetup() throws IOException, LogConfigurationException {
        if (installDir == null || installDir.isEmpty()) {
            throw new InstallDirException("No installDir specified");
        }
        Map<String, Map<String, String>> profileLevels = new LinkedHashMap<String, Map<String, String>>();
        Path installPath = Paths.get(installDir);
        
        ProfileSeeker profileSeeker = new ProfileSeeker(installPath, DUMMY_ARCHIVE);
        for (String profileName : profileSeeker.getInstalledProfiles()) {
            ProfileInfoCollector profileInfo = new ProfileInfoCollector(installPath, profileName, DUMMY_ARCHIVE);
            // Each profile's log configuration file is parsed as properties; a failure for any
            // profile propagates and nothing is cached.
            LogConfigurationEditor editor = new PropertiesLogConfigEditor(new File(profileInfo.getLogConfigPath()));
            profileLevels.put(profileName, editor.getLoggers());
        }
        return new LoggingSetup(profileLevels);
    }

    public void setLoggingSetup(LoggingSetup loggingSetup) {
        this.loggingSetup = loggingSetup;
    }
    
    /**
     * Returns the live map, so callers add and remove archives on it directly.
     */
    public Map<String, CollectionArchive> getCollectionArchives() {
        return this.collectionArchives;
    }
}
