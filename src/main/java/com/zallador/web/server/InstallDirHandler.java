/*
 * GET returns the stored install directory as UTF-8 plain text, or 409 when none is set. PUT takes
 * the raw body as a path, checks that it names an existing directory, stores it in the shared
 * state and echoes it back.
 */
package com.zallador.web.server;

import com.zallador.collector.impl.InstallDirException;
import com.zallador.web.server.models.ServerState;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.Methods;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class InstallDirHandler extends ServerStateHandler {

    public InstallDirHandler(ServerState state) {
        super(state);
    }

    @Override
    public void handleRequest(HttpServerExchange exchange) throws Exception {
        if (exchange.getRequestMethod().equals(Methods.PUT)) {
            // The whole body is read as UTF-8 text and is the path itself, with no JSON wrapping.
            exchange.getRequestReceiver().receiveFullString(this::receiveInstallDir, StandardCharsets.UTF_8);
        } else {
            sendInstallDir(exchange);
        }
    }

    private void receiveInstallDir(HttpServerExchange exchange, String dir) {
        // Every rejection answers 400 and leaves the stored directory unchanged; for example, the
        // path of a regular file yields "Not a directory: " followed by the path.
        if (dir == null || dir.isEmpty()) {
            DiagnosticToolWebServer.sendError(exchange, 400 /*Bad Request*/, "No installDir specified");
        } else {
            try {
                Path dirPath = Paths.get(dir);
                if (Files.notExists(dirPath)) {
                    DiagnosticToolWebServer.sendError(exchange, 400, "Directory does not exist: " + dir);
                    return;
                } else if (!Files.isDirectory(dirPath)) {
                    DiagnosticToolWebServer.sendError(exchange, 400, "Not a directory: " + dir);
                    return;
                }
                state.setInstallDir(dir);
            } catch (InvalidPathException e) {
                DiagnosticToolWebServer.sendError(exchange, 400, e.getMessage());
                return;
            }
            sendInstallDir(exchange);
        }
    }

    private void sendInstallDir(HttpServerExchange exchange) {
        try {
            exchange.setStatusCode(200);
            exchange.getResponseHeaders().add(Headers.CONTENT_TYPE, "text/plain; charset=UTF-8");
            // getInstallDir throws before anything is sent, so the 409 branch can still set its
            // own status and body.
            exchange.getResponseSender().send(getInstallDir());
        } catch (InstallDirException e) {
            DiagnosticToolWebServer.sendError(exchange, 409 /*Conflict*/, e.getMessage());
        }
    }
}
