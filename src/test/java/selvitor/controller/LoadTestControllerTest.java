/*
 * Drives the load-test endpoints end to end against the application's own status endpoint. One
 * test starts a run, checks that a second start reports already_running, polls status and stops
 * it. The other reads the first WebSocket metrics message, waits for a short run to finish by
 * itself and checks the summary's consistency.
 */
package selvitor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.socket.WebSocketMessage;
import org.springframework.web.reactive.socket.client.ReactorNettyWebSocketClient;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LoadTestControllerTest {

    @LocalServerPort
    private int port;

    @Autowired
    private WebTestClient client;

    /**
     * Ten users with a one-second ramp-up, targeting /api/load/status, so the run needs no outside
     * server.
     */
    private Map<?, ?> start(int durationSeconds) {
        Map<String, Object> config = Map.of("url", "http://localhost:" + port + "/api/load/status",
                "concurrentUsers", 10, "durationSeconds", durationSeconds, "rampUpSeconds", 1);
        return client.post().uri("/api/load/start").bodyValue(config).exchange()
                .expectBody(Map.class).returnResult().getResponseBody();
    }

    private Map<?, ?> call(String method, String path) {
        return client.method(HttpMethod.valueOf(method)).uri(path).exchange()
                .expectStatus().isOk().expectBody(Map.class).returnResult().getResponseBody();
    }

    /**
     * JSON numbers may arrive as Integer or Long, so both are read through Number.
     */
    private static long number(Object value) {
        return ((Number) value).longValue();
    }

    @Test
    void startStatusAndStop() throws InterruptedException {
        Map<?, ?> started = start(3);
        assertEquals("started", started.get("status"));
        // The echoed config arrives as an Integer, which is why it equals the int 3.
        assertEquals(3, ((Map<?, ?>) started.get("config")).get("durationSeconds"));
        assertEquals("already_running", start(3).get("status"));

        // One second covers the ramp-up, so some requests have been counted by then.
        Thread.sleep(1000);
        Map<?, ?> status = call("GET", "/api/load/status");
        assertEquals(true, status.get("running"));
        assertTrue(number(status.get("totalRequests")) > 0);

        assertTrue(number(call("POST", "/api/load/stop").get("totalRequests")) > 0);
        assertEquals(false, call("GET", "/api/load/status").get("running"));
    }

    @Test
    void streamsMetricsAndSummarisesACompletedTest() throws InterruptedException {
        // A two-second run that is never stopped and is left to complete by itself.
        start(2);
        AtomicReference<String> snapshot = new AtomicReference<>();
        // Takes only the first metrics message and blocks at most five seconds for it.
        new ReactorNettyWebSocketClient()
                .execute(URI.create("ws://localhost:" + port + "/ws/metrics"), session -> session.receive()
                        .map(WebSocketMessage::getPayloadAsText)
                        .next()
                        .doOnNext(snapshot::set)
                        .then())
                .block(Duration.ofSeconds(5));
        assertTrue(snapshot.get().contains("\"status\":\"running\""), snapshot.get());

        // Polls every 200 ms for up to six seconds until the run reports it is no longer running.
        long deadline = System.currentTimeMillis() + 6000;
        while (Boolean.TRUE.equals(call("GET", "/api/load/status").get("running"))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        Thread.sleep(100);
        Map<?, ?> summary = call("GET", "/api/load/summary");
        List<?> snapshots = (List<?>) summary.get("snapshots");
        assertEquals("completed", ((Map<?, ?>) snapshots.get(snapshots.size() - 1)).get("status"));
        // Summing every latency bucket must give totalRequests, so each request falls into exactly
        // one bucket.
        long distributed = ((Map<?, ?>) summary.get("latencyDistribution")).values().stream()
                .mapToLong(LoadTestControllerTest::number).sum();
        assertEquals(number(summary.get("totalRequests")), distributed);
        // A second read 100 ms later must show the same durationMs, so a completed run's duration
        // stays fixed rather than growing.
        Thread.sleep(100);
        assertEquals(summary.get("durationMs"), call("GET", "/api/load/summary").get("durationMs"));
    }
}
