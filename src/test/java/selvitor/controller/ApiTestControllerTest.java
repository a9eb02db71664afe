/*
 * Starts the whole application on a random port and calls /api/test/single, pointing it at the
 * application's own endpoints so the reported response can be checked against known output. One
 * case compares a plain GET of /api/load/status with a direct fetch. One sends a lowercase method
 * with headers and a JSON body to /api/load/start. One targets a port with no listener and expects
 * the error form.
 */
package selvitor.controller;

import static org.hamcrest.Matchers.containsString;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.web.reactive.server.WebTestClient;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApiTestControllerTest {

    @LocalServerPort
    private int port;

    @Autowired
    private WebTestClient client;

    /**
     * Posts the map as JSON and requires 200 from the test endpoint itself, even when the target
     * fails, then hands back the body for JSON path checks.
     */
    private WebTestClient.BodyContentSpec testSingle(Map<String, Object> request) {
        return client.post().uri("/api/test/single").bodyValue(request)
                .exchange().expectStatus().isOk().expectBody();
    }

    @Test
    void reportsTheTargetsResponse() {
        // Fetches the target directly first, so the expected body and its length are known.
        String target = client.get().uri("/api/load/status").exchange()
                .expectBody(String.class).returnResult().getResponseBody();

        // No method is given, which exercises the GET default.
        testSingle(Map.of("url", "http://localhost:" + port + "/api/load/status"))
                .jsonPath("$.status").isEqualTo(200)
                .jsonPath("$.statusText").isEqualTo("OK")
                .jsonPath("$.body").isEqualTo(target)
                .jsonPath("$.size").isEqualTo(target.length())
                .jsonPath("$.headers['Content-Type']").isEqualTo("application/json");
    }

    @Test
    void sendsMethodHeadersAndBody() {
        // /api/load/start answers only with the Content-Type header and a JSON body
        String config = "{\"url\":\"http://localhost:" + port + "/api/load/status\",\"durationSeconds\":1}";
        // The lowercase "post" checks that the method is upper-cased, which is also what makes the
        // body get sent.
        testSingle(Map.of("url", "http://localhost:" + port + "/api/load/start", "method", "post",
                        "headers", Map.of("Content-Type", "application/json"), "body", config))
                .jsonPath("$.status").isEqualTo(200)
                .jsonPath("$.body").value(containsString("\"status\":\"started\""));
        // Stops the run just started, so a later start in a shared application context isn't
        // answered with already_running.
        client.post().uri("/api/load/stop").exchange().expectStatus().isOk();
    }

    @Test
    void reportsAFailedRequestAsError() throws IOException {
        int closedPort;
        // Binding to port 0 picks a free port, and closing the socket leaves nothing listening
        // there, so the request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        testSingle(Map.of("url", "http://localhost:" + closedPort + "/"))
                .jsonPath("$.status").isEqualTo(0)
                .jsonPath("$.statusText").isEqualTo("Error")
                .jsonPath("$.body").value(containsString("Connection refused"));
    }
}
