/*
 * Serves the logging-setup API. GET returns the state's LoggingSetup as JSON. PUT and DELETE on
 * /{profile}/{category} add, change or remove one logger in a profile's log configuration file
 * through a properties-based editor, and mirror the change into LoggingSetup. The headless-config
 * route exports the recorded levels of each profile as DiagnosticArguments JSON. Edits and the
 * export hold the lock on state, the same monitor FileCollectionHandler uses.
 */
package com.zallador.web.server;

import com.zallador.collector.headless.DiagnosticArguments;
import com.zallador.collector.headless.json.JsonArgumentsBuilder;
import com.zallador.collector.impl.InstallDirException;
import com.zallador.collector.impl.ProfileInfoCollector;
import com.zallador.configeditor.LogConfigurationEditor;
import com.zallador.configeditor.LogConfigurationException;
import com.zallador.configeditor.impl.PropertiesLogConfigEditor;
import com.zallador.web.server.models.LoggingSetup;
import com.zallador.web.server.models.ServerState;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderMap;
import io.undertow.util.Headers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Map;

public class LoggingSetupHandler extends ServerStateHandler {

    /**
     * Marks a deletion. deleteLoggerCategory passes this constant itself, which the identity
     * checks below recognize.
     */
    private static final String DELETE_OP = "<delete>";

    public LoggingSetupHandler(ServerState state) {
        super(state);
    }

    @Override
    public void handleRequest(HttpServerExchange exchange) throws Exception {
        exchange.setStatusCode(200);
        try {
            DiagnosticToolWebServer.sendResponse(exchange, 200, state.getLoggingSetup());
        } catch (InstallDirException e) {
            DiagnosticToolWebServer.sendError(exchange, 409 /*Conflict*/, e.getMessage());
        }
    }

    public void updateLoggerCategory(HttpServerExchange exchange) throws Exception {
        // The request body is the new level as plain text; any exception from the update is
        // answered with 500 and its text.
        exchange.getRequestReceiver().receiveFullString((xchg, loggingLevel) -> {
            try {
                updateLoggerCategory(xchg, loggingLevel);
            } catch (Exception e) {
                DiagnosticToolWebServer.sendError(xchg, 500, e.toString());
            }
        }, StandardCharsets.UTF_8);
    }

    private void updateLoggerCategory(HttpServerExchange exchange, String loggingLevel) throws Exception {
        // A missing or invalid profile ends the exchange with 404 and an empty body, before any
        // file is touched.
        String profileName = exchange.getQueryParameters().getOrDefault("profile", new ArrayDeque<>()).peekFirst();
        if (profileName == null || !isProfileName(profileName)) {
            exchange.setStatusCode(404);
            exchange.endExchange();
            return;
        }
        String categoryName = exchange.getQueryParameters().get("category").peekFirst();
        // The lock makes reading the configuration, changing it and updating LoggingSetup a single
        // step with respect to the other handlers.
        synchronized (state) {
            LogConfigurationEditor editor = getLogConfigEditor(profileName);
            Map<String, String> categories = editor.getLoggers();
            // An existing category is deleted on delete and edited otherwise. A new category is
            // added for a level, while a delete leaves everything unchanged but still answers 200.
            if (categories.containsKey(categoryName)) {
                if (loggingLevel == DELETE_OP) {
                    editor.deleteLogger(categoryName);
                    state.getLoggingSetup().getLoggerLevels(profileName).remove(categoryName);
                } else {
                    editor.editLogger(categoryName, loggingLevel);
                    state.getLoggingSetup().getLoggerLevels(profileName).put(categoryName, loggingLevel);
                }
            } else {
                if (loggingLevel != DELETE_OP) {
                    editor.addLogger(categoryName, loggingLevel);
                    state.getLoggingSetup().getLoggerLevels(profileName).put(categoryName, loggingLevel);
                }
            }
        }
        exchange.setStatusCode(200);
        exchange.getResponseHeaders().add(Headers.CONTENT_TYPE, "text/plain; charset=UTF-8");
        // The response echoes the level, or "<delete>" for a deletion.
        exchange.getResponseSender().send(loggingLevel);
    }

    /**
     * Accepts only a single plain name segment. "p1" passes; "a/b" has two names, "/x" has a root,
     * and "p1/" becomes "p1", which no longer equals the input, so all three fail.
     */
    private static boolean isProfileName(String name) {
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            return false;
        }
        try {
            Path path = Paths.get(name);
            return path.getRoot() == null && path.getNameCount() == 1
                    && path.getFileName().toString().equals(name);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Finds the properties log configuration file for this profile under the install directory and
     * opens an editor on it. getInstallDir throws InstallDirException when no directory is set.
     */
    private LogConfigurationEditor getLogConfigEditor(String profileName)
            throws IOException, LogConfigurationException {
        String installDir = getInstallDir();
        ProfileInfoCollector profileInfo = new ProfileInfoCollector(Paths.get(installDir),
                profileName, ServerState.DUMMY_ARCHIVE);
        return new PropertiesLogConfigEditor(new File(profileInfo.getLogConfigPath()));
    }

    public void deleteLoggerCategory(HttpServerExchange exchange) throws Exception {
        // Called straight from the route with no body read, so exceptions propagate out of this
        // handler instead of becoming a 500 JSON body.
        updateLoggerCategory(exchange, DELETE_OP);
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
        responseHeaders.put(Headers.CACHE_CONTROL, "no-cache");
        responseHeaders.put(Headers.CONTENT_DISPOSITION,
                "attachment; filename=\"diagnostic-logging.json\"");
        DiagnosticToolWebServer.sendResponse(exchange, 200, headlessConfiguration);
    }

    /**
     * Only profiles recorded in LoggingSetup are exported, and the arguments are built after the
     * lock is released.
     */
    private DiagnosticArguments createDiagnosticArguments() throws IOException, LogConfigurationException {
        var configBuilder = new JsonArgumentsBuilder()
                .withInstallDir(getInstallDir());
        synchronized (state) {
            LoggingSetup loggingSetup = state.getLoggingSetup();
            for (String profileName : loggingSetup.getProfileNames()) {
                configBuilder.addLoggingSetup(profileName, loggingSetup.getLoggerLevels(profileName));
            }
        }
        return configBuilder.build();
    }
}
