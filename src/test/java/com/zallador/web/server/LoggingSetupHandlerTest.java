package com.zallador.web.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class LoggingSetupHandlerTest extends ServerTestBase {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void readsChangesAddsAndDeletesLoggers() throws Exception {
        assertEquals(409, send("GET", "/logging-setup", null).statusCode());
        setInstallDir();
        assertEquals(mapper.readTree("{\"alpha\":{\"com.zallador\":\"FINE\",\"org.eclipse\":\"WARNING\"},"
                + "\"beta\":{\"com.zallador\":\"FINE\",\"org.eclipse\":\"WARNING\"}}"),
                mapper.readTree(send("GET", "/logging-setup", null).body()));

        HttpResponse<String> changed = send("PUT", "/logging-setup/alpha/org.eclipse", "FINE");
        assertEquals(200, changed.statusCode());
        assertEquals("FINE", changed.body());
        assertEquals(200, send("PUT", "/logging-setup/alpha/com.example", "SEVERE").statusCode());
        assertEquals(200, send("DELETE", "/logging-setup/alpha/com.zallador", null).statusCode());
        assertEquals(List.of("# sample data", "handlers=java.util.logging.ConsoleHandler",
                "org.eclipse.level=FINE", "com.example.level=SEVERE"),
                Files.readAllLines(installation.resolve("profiles/alpha/configuration/logging.properties")));
        String alpha = "{\"com.example\":\"SEVERE\",\"org.eclipse\":\"FINE\"}";
        assertEquals(mapper.readTree(alpha), mapper.readTree(send("GET", "/logging-setup", null).body()).get("alpha"));
        assertEquals(404, send("PUT", "/logging-setup/%2E%2E/org.eclipse", "FINE").statusCode());

        HttpResponse<String> headless = send("GET", "/logging-setup/headless-config", null);
        assertEquals("attachment; filename=\"diagnostic-logging.json\"",
                headless.headers().firstValue("Content-Disposition").orElse(null));
        assertEquals(mapper.readTree(alpha), mapper.readTree(headless.body()).at("/loggingSetup/alpha"));
    }
}
