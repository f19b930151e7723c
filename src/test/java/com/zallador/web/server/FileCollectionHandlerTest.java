/*
 * Exercises the file-collection endpoints over HTTP against the sample installation. It lists the
 * default selection, changes it with PUT, and creates archives through POST. Each archive is
 * followed by polling its progress resource until it leaves RUNNING, then downloaded through its
 * download link. The test also checks the downloadable headless configuration and the answers for
 * unknown archives. Both tests first expect 409 while no installation folder is set.
 */
package com.zallador.web.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.web.server.models.CollectionItems;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

class FileCollectionHandlerTest extends ServerTestBase {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void listsAndChangesTheItemsToCollect() throws Exception {
        assertEquals(409, send("GET", "/file-collection", null).statusCode());
        setInstallDir();
        String listed = send("GET", "/file-collection", null).body();
        CollectionItems items = mapper.readValue(listed, CollectionItems.class);
        // Profiles are listed by folder name in sorted order.
        assertEquals(List.of("alpha", "beta"),
                items.getProfiles().stream().map(CollectionItems.Profile::getName).collect(Collectors.toList()));
        // Item keys are relative to the profile's folder and map to whether each item is collected
        // by default; only configuration/org.eclipse.osgi starts unselected here.
        assertEquals(Map.of("configuration/config.ini", true, "configuration/logging.properties", true,
                "configuration/org.eclipse.osgi", false, "logs/system.log", true, "logs/trace.log", true, "p2", true),
                items.getProfiles().get(0).getItems());
        // The profiles folder is not an install item, so only bundles remains, unselected by
        // default.
        assertEquals(Map.of("bundles", false), items.getInstallItems());
        assertNull(items.getUpdateManager().getDirectory());
        assertFalse(items.getUpdateManager().getFixes() || items.getUpdateManager().getLogs());
        assertTrue(items.shouldRunInstallationValidator);

        String changed = changeSelection(listed);
        HttpResponse<String> put = send("PUT", "/file-collection", changed);
        assertEquals(200, put.statusCode());
        // The PUT echoes the selection; comparing trees ignores key order and whitespace.
        assertEquals(mapper.readTree(changed), mapper.readTree(put.body()));
        assertEquals(mapper.readTree(changed), mapper.readTree(send("GET", "/file-collection", null).body()));
        // Truncated JSON is refused with 400.
        assertEquals(400, send("PUT", "/file-collection", "{\"profiles\":").statusCode());
    }

    /**
     * Unselects a log file, selects bundles, sets the update manager with fixes and logs on and
     * switches the validator off.
     */
    private String changeSelection(String itemsJson) throws Exception {
        // The JSON pointer /profiles/0/items reaches alpha's items, since profiles are sorted by
        // name.
        ObjectNode items = (ObjectNode) mapper.readTree(itemsJson);
        ((ObjectNode) items.at("/profiles/0/items")).put("logs/trace.log", false);
        ((ObjectNode) items.get("installItems")).put("bundles", true);
        items.set("updateManager", mapper.valueToTree(
                new CollectionItems.UpdateManager(temp.resolve("update-manager").toString(), true, true)));
        return items.put("shouldRunInstallationValidator", false).toString();
    }

    @Test
    void createsFollowsAndDownloadsAnArchive() throws Exception {
        assertEquals(409, send("POST", "/file-collection/archive", null).statusCode());
        setInstallDir();
        // The default selection yields the selected profile files in sorted order, with the
        // validation report as the last entry and no bundles.
        assertEquals(List.of("profiles/alpha/configuration/config.ini",
                "profiles/alpha/configuration/logging.properties", "profiles/alpha/logs/system.log",
                "profiles/alpha/logs/trace.log", "profiles/alpha/p2/monitor.txt",
                "profiles/beta/configuration/config.ini", "profiles/beta/configuration/logging.properties",
                "profiles/beta/logs/system.log", "installation-validator.txt"), archiveEntries());

        send("PUT", "/file-collection", changeSelection(send("GET", "/file-collection", null).body()));
        // After the change, both bundle files are in, alpha's trace log is out, there is no
        // report, and the update manager's files appear under update-manager/.
        assertEquals(List.of("bundles/fixlevel.properties", "bundles/sample.bundle.txt",
                "profiles/alpha/configuration/config.ini", "profiles/alpha/configuration/logging.properties",
                "profiles/alpha/logs/system.log", "profiles/alpha/p2/monitor.txt",
                "profiles/beta/configuration/config.ini", "profiles/beta/configuration/logging.properties",
                "profiles/beta/logs/system.log", "update-manager/data/logs/sum.log",
                "update-manager/logs/update.log"), archiveEntries());

        HttpResponse<String> headless = send("GET", "/file-collection/headless-config", null);
        // The headless configuration is served as an attachment named diagnostic-collection.json.
        assertEquals("attachment; filename=\"diagnostic-collection.json\"",
                headless.headers().firstValue("Content-Disposition").orElse(null));
        // The update manager choices show up as two SUM include paths; data/logs is the value of
        // PathConstants.SUM_LOGS_PATH.
        assertEquals("[\"data/logs\",\"logs\"]", mapper.readTree(headless.body()).get("sumIncludes").toString());
        // An unknown archive id gives 404 for both its progress and its download.
        assertEquals(404, send("GET", "/file-collection/archive/unknown/progress", null).statusCode());
        assertEquals(404, send("GET", "/file-collection/archive/unknown", null).statusCode());
    }

    /**
     * Creates an archive, follows it until it ends, downloads and deletes its zip.
     */
    private List<String> archiveEntries() throws Exception {
        HttpResponse<String> accepted = send("POST", "/file-collection/archive", null);
        assertEquals(202, accepted.statusCode());
        // The 202 answer's Location header names the archive's progress resource.
        String progress = accepted.headers().firstValue("Location").orElseThrow();
        JsonNode archive;
        // Polls every 20 ms until the status is no longer RUNNING.
        do {
            Thread.sleep(20);
            archive = mapper.readTree(send("GET", progress, null).body());
        } while (archive.get("status").asText().equals("RUNNING"));
        // The archive's log is the failure message, so a failed run shows its steps.
        assertEquals("DONE", archive.get("status").asText(), archive.get("log").asText());
        HttpResponse<byte[]> zip = send("GET", archive.get("downloadLink").asText(), null,
                HttpResponse.BodyHandlers.ofByteArray());
        // The zip lies at the progress fields dir and file; it is deleted after its download.
        Files.delete(Paths.get(archive.get("dir").asText(), archive.get("file").asText()));
        assertEquals("application/zip", zip.headers().firstValue("Content-Type").orElse(null));
        List<String> entries = new ArrayList<String>();
        // Entry names are collected in the zip's own order, which the callers compare exactly.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        return entries;
    }
}
