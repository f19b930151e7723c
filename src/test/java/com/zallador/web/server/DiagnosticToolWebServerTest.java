/*
 * Sends HTTP requests to the running web server through the inherited send helper and checks the
 * install-dir endpoint and the page with its script. The temp and installation fields are
 * inherited from ServerTestBase.
 */
package com.zallador.web.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

class DiagnosticToolWebServerTest extends ServerTestBase {

    @Test
    void setsAndAnswersTheInstallDir() throws Exception {
        // Before any folder is set, the GET answers 409 with a JSON message.
        HttpResponse<String> unset = send("GET", "/install-dir", null);
        assertEquals(409, unset.statusCode());
        assertEquals("{\"message\":\"No installDir set\"}", unset.body());
        // Each of an empty string, a path that does not exist and a plain file is refused with 400
        // and a JSON message body.
        for (String wrong : List.of("", temp.resolve("missing").toString(),
                installation.resolve("bundles/fixlevel.properties").toString())) {
            HttpResponse<String> refused = send("PUT", "/install-dir", wrong);
            assertEquals(400, refused.statusCode(), wrong);
            assertTrue(refused.body().startsWith("{\"message\":\""), refused.body());
        }
        // An accepted PUT answers 200 with the folder's path, and a later GET returns the same
        // path.
        HttpResponse<String> set = send("PUT", "/install-dir", installation.toString());
        assertEquals(200, set.statusCode());
        assertEquals(installation.toString(), set.body());
        assertEquals(installation.toString(), send("GET", "/install-dir", null).body());
    }

    @Test
    void servesThePageAndItsScript() throws Exception {
        HttpResponse<String> page = send("GET", "/", null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<script src=\"diagnostic-collector.js\">"));
        HttpResponse<String> script = send("GET", "/diagnostic-collector.js", null);
        assertEquals(200, script.statusCode());
        // The script is expected to call the archive endpoint that FileCollectionHandlerTest
        // exercises.
        assertTrue(script.body().contains("'/file-collection/archive'"));
    }
}
