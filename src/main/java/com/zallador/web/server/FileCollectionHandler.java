/*
 * Serves the file-collection API: reading and replacing the selected collection items, starting a
 * collection run, polling its progress, downloading the resulting zip, and exporting the selection
 * as a headless JSON configuration. Both the run and the export turn the current selection into
 * DiagnosticArguments through one builder method. That method needs an install directory set
 * first; without one, either request answers 409. Each run is stored under a random UUID in the
 * state's archive map before it starts, so the progress and download routes can find it by the
 * {id} segment while the run updates it.
 */
package com.zallador.web.server;

import com.zallador.collector.headless.DiagnosticArguments;
import com.zallador.collector.headless.app.HeadlessDiagnostic;
import com.zallador.collector.headless.json.JsonArgumentsBuilder;
import com.zallador.collector.impl.InstallDirException;
import com.zallador.configeditor.LogConfigurationException;
import com.zallador.resources.PathConstants;
import com.zallador.web.server.models.CollectionArchive;
import com.zallador.web.server.models.CollectionItems;
import com.zallador.web.server.models.ServerState;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderMap;
import io.undertow.util.Headers;
import io.undertow.util.Methods;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;

public class FileCollectionHandler extends ServerStateHandler {

    public FileCollectionHandler(ServerState state) {
        super(state);
    }

    @Override
    public void handleRequest(HttpServerExchange exchange) throws Exception {
        // PUT replaces the stored items with the parsed body and echoes the stored items back; any
        // other method just returns them.
        if (exchange.getRequestMethod().equals(Methods.PUT)) {
            DiagnosticToolWebServer.readObject(exchange, CollectionItems.class, (xchg, items) -> {
                state.setCollectionItems(items);
                sendCollectionItems(xchg);
            });
        } else {
            sendCollectionItems(exchange);
        }
    }

    private void sendCollectionItems(HttpServerExchange exchange) {
        exchange.setStatusCode(200);
        try {
            // Reading the items can throw InstallDirException when no install directory is set,
            // which is answered with 409.
            DiagnosticToolWebServer.sendResponse(exchange, 200, state.getCollectionItems());
        } catch (InstallDirException e) {
            DiagnosticToolWebServer.sendError(exchange, 409 /*Conflict*/, e.getMessage());
        }
    }

    public void createDiagnosticCollection(HttpServerExchange exchange) throws Exception {
        // The run blocks this thread until the collection finishes, so it must not run on an
        // Undertow IO thread.
        if (exchange.isInIoThread()) {
            throw new IllegalStateException("Wrap in an io.undertow.server.handlers.BlockingHandler");
        }
        final DiagnosticArguments args;
        try {
            args = createDiagnosticArguments();
        } catch (InstallDirException e) {
            DiagnosticToolWebServer.sendError(exchange, 409 /*Conflict*/, e.getMessage());
            return;
        }
        // The archive is registered before the response goes out, so a client that follows the
        // Location header at once can already find it.
        CollectionArchive archive = new CollectionArchive();
        String id = UUID.randomUUID().toString();
        state.getCollectionArchives().put(id, archive);
        HeadlessDiagnostic diagnostic = new HeadlessDiagnostic(args);
        // The archive's monitor receives the diagnostic's progress, and the progress route
        // serializes it from there.
        diagnostic.setProgressMonitor(archive.newMonitor());
        exchange.getResponseHeaders().put(Headers.LOCATION, "/file-collection/archive/" + id + "/progress");
        // The 202 response carrying the initial archive state is sent before perform(), so the
        // client polls for progress instead of waiting; from here on this method only updates the
        // shared archive.
        DiagnosticToolWebServer.sendResponse(exchange, 202 /*Accepted*/, archive);
        try {
            diagnostic.perform();
            Path archivePath = diagnostic.getArchivePath().toAbsolutePath();
            // The directory is stored with a trailing separator. The launcher and the download
            // route rejoin it with the file name through Paths.get.
            archive.setDir(archivePath.getParent().toString() + File.separator);
            archive.setFile(archivePath.getFileName().toString());
            archive.setDownloadLink("/file-collection/archive/" + id);
            archive.setStatus(CollectionArchive.Status.DONE);
        } catch (IOException | LogConfigurationException e) {
            // The response has already been sent, so a failure is recorded instead: it is appended
            // to the archive log and the status becomes ERROR, both visible through the progress
            // route.
            archive.getLog().append("\n").append(e);
            archive.setStatus(CollectionArchive.Status.ERROR);
        }
    }

    public void getCollectionProgress(HttpServerExchange exchange) throws Exception {
        // "id" comes from the route template, so it is always present. An unknown id gives 404
        // with an empty body.
        String archiveId = exchange.getQueryParameters().get("id").peekFirst();
        CollectionArchive collectedArchive = state.getCollectionArchives().get(archiveId);
        if (collectedArchive == null) {
            exchange.setStatusCode(404);
        } else {
            DiagnosticToolWebServer.sendResponse(exchange, 200, collectedArchive);
        }
    }

    public void getCollectionArchive(HttpServerExchange exchange) throws Exception {
        String archiveId = exchange.getQueryParameters().get("id").peekFirst();
        CollectionArchive collectedArchive = state.getCollectionArchives().get(archiveId);
        if (collectedArchive == null) {
            exchange.setStatusCode(404);
        } else if (collectedArchive.getStatus() != CollectionArchive.Status.DONE) {
            DiagnosticToolWebServer.sendError(exchange, 409, "Not done");
        } else {
            Path zip = Paths.get(collectedArchive.getDir(), collectedArchive.getFile());
            try (FileChannel channel = FileChannel.open(zip)) {
                // The whole zip is memory-mapped read-only and sent as one buffer. The attachment
                // disposition offers it for download under its own file name.
                ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
                HeaderMap responseHeaders = exchange.getResponseHeaders();
                responseHeaders.put(Headers.CONTENT_TYPE, "application/zip");
                responseHeaders.put(Headers.CONTENT_DISPOSITION,
                        "attachment; filename=\"" + collectedArchive.getFile() + "\"");
                exchange.getResponseSender().send(buffer);
            }
        }
    }

    public void exportHeadlessConfiguration(HttpServerExchange exchange) throws Exception {
        final DiagnosticArguments headlessConfiguration;
        try {
            headlessConfiguration = createDiagnosticArguments();
        } catch (InstallDirException e) {
            DiagnosticToolWebServer.sendError(exchange, 409, e.getMessage());
            return;
        }
        HeaderMap responseHeaders = exchange.getResponseHeaders();
        // Cache-Control no-cache plus an attachment name makes the browser download
        // diagnostic-collection.json instead of showing the JSON.
        responseHeaders.put(Headers.CACHE_CONTROL, "no-cache");
        responseHeaders.put(Headers.CONTENT_DISPOSITION,
                "attachment; filename=\"diagnostic-collection.json\"");
        DiagnosticToolWebServer.sendResponse(exchange, 200, headlessConfiguration);
    }

    /**
     * getInstallDir runs before the lock and throws InstallDirException when no directory is set.
     * The rest holds the lock on state, the same monitor LoggingSetupHandler uses.
     */
    private DiagnosticArguments createDiagnosticArguments() {
        var configBuilder = new JsonArgumentsBuilder()
                .withInstallDir(getInstallDir());
        synchronized (state) {
            configBuilder.withOutputDir(null);
            configBuilder.withUpdateManagerDir(
                    state.getCollectionItems().getUpdateManager().getDirectory());
            var collectionItems = state.getCollectionItems();
            for (var profile : collectionItems.getProfiles()) {
                String base = "profiles/" + profile.getName() + "/";
                configBuilder.addIncludes(
                        base + "configuration/*",
                        base + "logs/*");
                Map<String, Boolean> selectedItems = profile.getItems();
                // configuration and logs are included whole, so only deselected items there are excluded
                selectedItems.forEach((item, selected) -> {
                    // With profile "p1", {"logs/a.log": false} adds the exclude
                    // "profiles/p1/logs/a.log". {"bin/x": true} adds the include
                    // "profiles/p1/bin/x", and {"bin/y": false} adds nothing.
                    if (item.startsWith("configuration/")
                            || item.startsWith("logs/")) {
                        if (!selected) {
                            configBuilder.addExcludes(base + item);
                        }
                    } else {
                        if (selected) {
                            configBuilder.addIncludes(base + item);
                        }
                    }
                });
            }
            // Install items are used as given, without a profile base, and only the selected ones
            // are included.
            collectionItems.getInstallItems().forEach((item, selected) -> {
                if (selected) {
                    configBuilder.addIncludes(item);
                }
            });
            var updateManager = collectionItems.getUpdateManager();
            String sumDir = updateManager.getDirectory();
            // The fix-level file and the update manager logs are considered only when an update
            // manager directory is set, and each only when its flag is on.
            if (sumDir != null) {
                if (updateManager.getFixes()) {
                    configBuilder.addIncludes(CollectionItems.forwardSlashPath(PathConstants.FIX_LEVEL_PATH));
                }
                if (updateManager.getLogs()) {
                    configBuilder.addSUMIncludes(
                            CollectionItems.forwardSlashPath(PathConstants.SUM_LOGS_PATH),
                            "logs");
                }
            }
            configBuilder.switchInstallationValidator(collectionItems.shouldRunInstallationValidator);
            return configBuilder.build();
        }
    }
}
