/*
 * Checks that findInstallationRootDir walks up from a tool location to the folder holding
 * profiles, and returns null when no such folder exists.
 */
package com.zallador.collector.headless.program.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zallador.SampleInstallation;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultDiagnosticArgumentsTest {

    @Test
    void findsTheNearestFolderThatHoldsProfiles(@TempDir Path temp) throws Exception {
        Path installation = SampleInstallation.copyTo(temp);
        // The jar path need not exist; only its parents are tested for a profiles folder.
        assertEquals(installation, DefaultDiagnosticArguments.findInstallationRootDir(
                installation.resolve("tools/diagnostic-tool-web.jar")));
        assertEquals(installation, DefaultDiagnosticArguments.findInstallationRootDir(installation));
        // update-manager lies beside the installation, so this is null only as long as no folder
        // above temp holds a profiles folder.
        assertNull(DefaultDiagnosticArguments.findInstallationRootDir(temp.resolve("update-manager/logs")));
    }
}
