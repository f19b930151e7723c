/*
 * Starts the diagnostic web server on localhost port 20002 and opens the start page in the default
 * browser when "--open-browser" is passed. It then registers a shutdown hook that logs each
 * collection archive as status then path, for example "DONE: /out/x.zip", and stops the server.
 */
package com.zallador.web.server;

import com.zallador.web.server.models.CollectionArchive;

import java.awt.Desktop;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Arrays;

import org.jboss.logging.Logger;

public class DiagnosticToolWebLauncher {

    private static URI startPage = URI.create("http://localhost:20002/");
    private static Logger log = Logger.getLogger(DiagnosticToolWebLauncher.class);

    public static void main(String[] args) {
        DiagnosticToolWebServer server = new DiagnosticToolWebServer(startPage.getPort(), startPage.getHost());
        server.start();
        if (Arrays.asList(args).contains("--open-browser")) {
            openBrowser();
        }
        // This thread runs only when the JVM shuts down; main returns right after registering it,
        // and the server keeps serving until then.
        Thread listCreatedZips = new Thread(() -> {
            for (CollectionArchive archive : server.serverState.getCollectionArchives().values()) {
                log.infov("{1}: {0}", Paths.get(archive.getDir(), archive.getFile()), archive.getStatus());
            }
            server.stop();
        }, "ListCollectedZips");
        Runtime.getRuntime().addShutdownHook(listCreatedZips);
    }

    private static void openBrowser() {
        try {
            Desktop.getDesktop().browse(startPage);
        } catch (Exception e) {
            log.warnv(e, "Couldn't open default web browser");
        }
    }
}
