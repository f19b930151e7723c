/*
 * Builds one Undertow HTTP listener whose routing table maps classpath pages, scripts, images and
 * stylesheet assets, plus the REST endpoints for install directory, file collection and logging
 * setup. Every handler shares one ServerState instance. The static helpers give those handlers a
 * common way to write JSON bodies, to write JSON errors shaped as {"message": ...}, and to parse a
 * JSON request body into a typed object before calling back. start and stop only forward to
 * Undertow.
 */
package com.zallador.web.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.web.server.models.ServerState;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.BlockingHandler;
import io.undertow.server.handlers.resource.ClassPathResourceManager;
import io.undertow.server.handlers.resource.ResourceHandler;
import io.undertow.util.Headers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Collections;

import org.jboss.logging.Logger;

public class DiagnosticToolWebServer {

    private static Logger log = Logger.getLogger(DiagnosticToolWebServer.class);

    /**
     * This is package-visible so the launcher's shutdown hook can read the archives; the same
     * instance is passed to every handler built below.
     */
    ServerState serverState;
    private Undertow undertow;

    /**
     * Port 0 lets the operating system choose a free port on the loopback address; getPort reports
     * the port chosen for the listener.
     */
    public DiagnosticToolWebServer() {
        this(0, InetAddress.getLoopbackAddress().getHostAddress());
    }

    public DiagnosticToolWebServer(int port, String host) {
        serverState = new ServerState();
        // "/" is answered with index.html through the welcome file, and request paths are resolved
        // under this classpath package.
        ResourceHandler mainResources = resources("com/zallador/web/server/").addWelcomeFiles("index.html");
        var installDirHandler = new InstallDirHandler(serverState);
        var fileCollectionHandler = new FileCollectionHandler(serverState);
        var loggingSetupHandler = new LoggingSetupHandler(serverState);
        // createDiagnosticCollection refuses to run on an IO thread, so its route alone is wrapped
        // in a BlockingHandler. The {id}, {profile} and {category} template segments reach
        // handlers as query parameters.
        HttpHandler routes = Handlers.routing()
                .get("/", mainResources)
                    .get("/diagnostic-collector.js", mainResources)
                    .get("/mdbootstrap/*", resources(""))
                    .get("/imgs/*", resources("com/zallador/resources/"))
                    .get("/install-dir", installDirHandler)
                        .put("/install-dir", installDirHandler)
                    .get("/file-collection", fileCollectionHandler)
                        .put("/file-collection", fileCollectionHandler)
                        .post("/file-collection/archive",
                                new BlockingHandler(fileCollectionHandler::createDiagnosticCollection))
                        .get("/file-collection/archive/{id}/progress", fileCollectionHandler::getCollectionProgress)
                        .get("/file-collection/archive/{id}", fileCollectionHandler::getCollectionArchive)
                        .get("/file-collection/headless-config", fileCollectionHandler::exportHeadlessConfiguration)
                    .get("/logging-setup", loggingSetupHandler)
                        .put("/logging-setup/{profile}/{category}", loggingSetupHandler::updateLoggerCategory)
                        .delete("/logging-setup/{profile}/{category}", loggingSetupHandler::deleteLoggerCategory)
                        .get("/logging-setup/headless-config", loggingSetupHandler::exportHeadlessConfiguration);

        undertow = Undertow.builder()
                .addHttpListener(port, host, routes)
                .build();
    }

    /**
     * Each call builds a new resource handler that reads from the current thread's context class
     * loader; the prefix "" means the classpath root.
     */
    private static ResourceHandler resources(String prefix) {
        ClassLoader resourceLoader = Thread.currentThread().getContextClassLoader();
        return Handlers.resource(new ClassPathResourceManager(resourceLoader, prefix));
    }

    /**
     * Reports the host string of the first listener bound to an inet socket address, or null if
     * there is none.
     */
    public String getHost() {
        for (Undertow.ListenerInfo listener : undertow.getListenerInfo()) {
            SocketAddress address = listener.getAddress();
            if (address instanceof InetSocketAddress) {
                return ((InetSocketAddress) address).getHostString();
            }
        }
        return null;
    }

    /**
     * Same lookup as getHost, returning the port of the first inet listener, or -1 if there is
     * none.
     */
    public int getPort() {
        for (Undertow.ListenerInfo listener : undertow.getListenerInfo()) {
            SocketAddress address = listener.getAddress();
            if (address instanceof InetSocketAddress) {
                return ((InetSocketAddress) address).getPort();
            }
        }
        return -1;
    }

    public void start() {
        undertow.start();
    }

    public void stop() {
        undertow.stop();
    }

    // API helper methods

    static ThreadLocal<ObjectMapper> objectMapper = new ThreadLocal<ObjectMapper>() {
        @Override
        protected ObjectMapper initialValue() {
            // Each thread gets its own mapper, created on that thread's first use.
            return new ObjectMapper();
        }
    };

    /**
     * Wraps the message as a single-field object; for example, "Not done" is sent as
     * {"message":"Not done"}.
     */
    public static void sendError(HttpServerExchange exchange, int statusCode, String message) {
        sendResponse(exchange, statusCode, Collections.singletonMap("message", message));
    }

    public static void sendResponse(HttpServerExchange exchange, int statusCode, Object response) {
        // Once headers have gone out, the status and body can no longer change, so this only logs
        // a stack trace showing the caller and sends nothing.
        if (exchange.isResponseStarted()) {
            log.infov(new Exception("Stack trace"), "The response has already been started");
        } else {
            exchange.setStatusCode(statusCode);
            final ByteBuffer bytes;
            try {
                bytes = ByteBuffer.wrap(objectMapper.get().writeValueAsBytes(response));
            } catch (JsonProcessingException e) {
                // A serialization failure is rethrown unchecked, so it reaches the caller as an
                // exception rather than as an error response.
                throw new IllegalStateException(e);
            }
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
            exchange.getResponseSender().send(bytes);
        }
    }

    public interface JSONValueCallback<T> {
        void handle(HttpServerExchange exchange, T value);
    }

    /**
     * The whole body is received asynchronously, and the callback runs once all bytes have
     * arrived, with the parsed value. Malformed JSON or a type mismatch answers 400 with the
     * exception text and skips the callback.
     */
    public static <T> void readObject(HttpServerExchange exchange, Class<T> klass, JSONValueCallback<T> callback) {
        exchange.getRequestReceiver().receiveFullBytes((xchg, message) -> {
            try {
                callback.handle(xchg, objectMapper.get().readValue(message, klass));
            } catch (IOException e) {
                sendError(exchange, 400, e.toString());
            }
        });
    }
}
