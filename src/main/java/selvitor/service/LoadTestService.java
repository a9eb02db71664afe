package selvitor.service;

import selvitor.model.LoadTestConfig;
import selvitor.model.LoadTestResult;
import selvitor.model.LoadTestSummary;
import selvitor.model.MetricSnapshot;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Schedulers;

@Service
public class LoadTestService {

    @Autowired
    private WebClient.Builder webClientBuilder;

    private final ObjectMapper objectMapper = new ObjectMapper();

    // Sink for streaming metric snapshots as JSON to subscribers
    private final Sinks.Many<String> metricsSink = Sinks.many()
            .multicast()
            .directBestEffort();

    // Test state
    private volatile boolean running = false;
    private volatile LoadTestConfig currentConfig;
    private volatile long startTime;
    private volatile long endTime; // set when the test completes, fails or is stopped
    private volatile long deadlineMs; // absolute deadline — no request may be issued after this
    private Disposable testDisposable;
    private Disposable metricsDisposable;

    // Rolling metrics (last 10 seconds window)
    private final ConcurrentLinkedQueue<LoadTestResult> rollingWindow = new ConcurrentLinkedQueue<>();
    private final CopyOnWriteArrayList<LoadTestResult> allResults = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<MetricSnapshot> snapshots = new CopyOnWriteArrayList<>();

    // Counters
    private final AtomicLong totalRequests = new AtomicLong(0);

    private final AtomicLong totalErrors = new AtomicLong(0);
    private final AtomicInteger activeUsers = new AtomicInteger(0);

    public Flux<String> getMetricsStream() {
        return metricsSink.asFlux();
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized Mono<Map<String, Object>> startTest(LoadTestConfig config) {
        if (running) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("status", "already_running");
            return Mono.just(result);
        }

        // Reset all state
        running = true;
        currentConfig = config;
        startTime = System.currentTimeMillis();
        deadlineMs = startTime + config.getDurationSeconds() * 1000L; // absolute cutoff

        rollingWindow.clear();
        allResults.clear();
        snapshots.clear();
        totalRequests.set(0);
        totalErrors.set(0);
        activeUsers.set(0);

        WebClient client = webClientBuilder.build();

        int durationSeconds = config.getDurationSeconds();
        int concurrentUsers = config.getConcurrentUsers();
        int rampUpSeconds = config.getRampUpSeconds();

        // Hard cutoff via `.take(Duration)` on the outer stream as a safety net
        // beyond the configured duration.
        int hardCutoffSeconds = durationSeconds + 2;
        
        testDisposable = Flux.interval(Duration.ofMillis(100))
                .onBackpressureDrop()
                .takeWhile(tick -> running)
                .take(Duration.ofSeconds(durationSeconds))
                .flatMap(tick -> {
                    // Hard guard — if marked as stopped OR past absolute deadline,
                    // return Mono.empty() so no new requests are made.
                    if (!running) return Mono.empty();
                    if (System.currentTimeMillis() >= deadlineMs) return Mono.empty();

                    double elapsedSec = (System.currentTimeMillis() - startTime) / 1000.0;
                    int currentUsers;

                    if (rampUpSeconds > 0 && elapsedSec < rampUpSeconds) {
                        double rampProgress = elapsedSec / rampUpSeconds;
                        currentUsers = Math.max(1, (int) Math.ceil(concurrentUsers * rampProgress));
                    } else {
                        currentUsers = concurrentUsers;
                    }

                    activeUsers.set(currentUsers);

                    // Fire requests for this tick
                    int requestsThisTick = Math.max(1, currentUsers / 10);
                    return Flux.range(0, requestsThisTick)
                            .flatMap(i -> executeRequest(client, config),
                                     Math.max(1, currentUsers));
                }, Math.max(1, concurrentUsers))
                .doOnNext(loadResult -> {
                    allResults.add(loadResult);
                    rollingWindow.add(loadResult);
                    totalRequests.incrementAndGet();
                    if (loadResult.isError()) {
                        totalErrors.incrementAndGet();
                    }
                })
                .take(Duration.ofSeconds(hardCutoffSeconds))
                .subscribeOn(Schedulers.boundedElastic())
                .subscribe(
                        item -> {},
                        err -> {
                            System.err.println("Load test error: " + err.getMessage());
                            // Emit a final snapshot with error status
                            emitMetricSnapshot("error");
                            endTime = System.currentTimeMillis();
                            running = false;
                            stopMetricsEmitter();
                        },
                        () -> {
                            if (running) {
                                // Test completed naturally (reached duration)
                                endTime = System.currentTimeMillis();
                                running = false;
                                emitMetricSnapshot("completed");
                                stopMetricsEmitter();
                            }
                        }
                );

        // Metric snapshot emitter (every second)
        metricsDisposable = Flux.interval(Duration.ofSeconds(1))
                .takeWhile(tick -> running)
                .doOnNext(tick -> {
                    // Clean rolling window (keep last 10 seconds)
                    long cutoff = System.currentTimeMillis() - 10000;
                    rollingWindow.removeIf(r -> r.getTimestamp() < cutoff);
                    emitMetricSnapshot("running");
                })
                .subscribeOn(Schedulers.boundedElastic())
                .subscribe();

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "started");
        result.put("config", config);
        result.put("startTime", startTime);
        return Mono.just(result);
    }

    public Mono<LoadTestSummary> stopTest() {
        if (!running) {
            // Already stopped — return current summary
            return Mono.just(buildSummary());
        }
        endTime = System.currentTimeMillis();
        running = false;

        // Cancel main stream
        if (testDisposable != null && !testDisposable.isDisposed()) {
            testDisposable.dispose();
        }

        // Stop metrics emitter immediately so no more snapshots are emitted
        stopMetricsEmitter();

        // Emit a final "stopped" snapshot
        emitMetricSnapshot("stopped");

        return Mono.just(buildSummary());
    }

    private void stopMetricsEmitter() {
        if (metricsDisposable != null && !metricsDisposable.isDisposed()) {
            metricsDisposable.dispose();
        }
    }

    public Map<String, Object> getStatus() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("running", running);
        result.put("totalRequests", totalRequests.get());
        result.put("totalErrors", totalErrors.get());
        result.put("activeUsers", activeUsers.get());
        result.put("elapsedMs", running ? (System.currentTimeMillis() - startTime) : 0);
        return result;
    }

    public Mono<LoadTestSummary> getSummary() {
        return Mono.just(buildSummary());
    }

    // ─── Private Helpers ───────────────────────────────────────────────

    private Mono<LoadTestResult> executeRequest(WebClient client, LoadTestConfig config) {
        // ── Hard guard: never fire a new request after the deadline ──
        long now = System.currentTimeMillis();
        if (now >= deadlineMs) {
            return Mono.empty(); // silently drop — don't count this as a request
        }

        // Clamp the per-request timeout to whatever time is left on the clock (min 500ms, max 10s)
        long remainingMs = deadlineMs - now;
        long requestTimeoutMs = Math.min(10_000L, Math.max(500L, remainingMs));

        long requestStart = System.currentTimeMillis();
        String targetUrl = config.getUrl();
        String method = config.getMethod() != null ? config.getMethod().toUpperCase() : "GET";

        WebClient.RequestHeadersSpec<?> spec;
        switch (method) {
            case "POST" -> {
                var bodySpec = client.post().uri(targetUrl);
                spec = bodySpec.bodyValue(config.getBody() != null ? config.getBody() : "");
            }
            case "PUT" -> {
                var bodySpec = client.put().uri(targetUrl);
                spec = bodySpec.bodyValue(config.getBody() != null ? config.getBody() : "");
            }
            case "DELETE" -> spec = client.delete().uri(targetUrl);
            case "PATCH" -> {
                var bodySpec = client.patch().uri(targetUrl);
                spec = bodySpec.bodyValue(config.getBody() != null ? config.getBody() : "");
            }
            default -> spec = client.get().uri(targetUrl);
        }

        if (config.getHeaders() != null) {
            for (Map.Entry<String, String> entry : config.getHeaders().entrySet()) {
                spec = spec.header(entry.getKey(), entry.getValue());
            }
        }

        return spec
                .exchangeToMono(response -> {
                    long latency = System.currentTimeMillis() - requestStart;
                    return response.bodyToMono(String.class)
                            .defaultIfEmpty("")
                            .map(body -> {
                                LoadTestResult r = new LoadTestResult();
                                r.setTimestamp(System.currentTimeMillis());
                                r.setStatusCode(response.statusCode().value());
                                r.setStatusText(String.valueOf(response.statusCode().value()));
                                r.setLatencyMs(latency);
                                r.setError(response.statusCode().isError());
                                r.setResponseSize(body.length());
                                return r;
                            });
                })
                // Per-request timeout: clamped to the time left in the test
                .timeout(Duration.ofMillis(requestTimeoutMs))
                .onErrorResume(err -> {
                    long latency = System.currentTimeMillis() - requestStart;
                    LoadTestResult r = new LoadTestResult();
                    r.setTimestamp(System.currentTimeMillis());
                    r.setStatusCode(0);
                    r.setStatusText(err instanceof TimeoutException ? "Timeout" : "Error");
                    r.setLatencyMs(latency);
                    r.setError(true);
                    r.setErrorMessage(err instanceof TimeoutException
                            ? "Request timed out (deadline approaching)"
                            : err.getMessage());
                    r.setResponseSize(0);
                    return Mono.just(r);
                });
    }

    private synchronized void emitMetricSnapshot(String status) {
        if ("running".equals(status) && !running) return; // the test ended while this tick waited
        try {
            List<LoadTestResult> windowResults = new ArrayList<>(rollingWindow);

            double[] latencies = windowResults.stream()
                    .mapToDouble(LoadTestResult::getLatencyMs)
                    .sorted()
                    .toArray();

            double avg = latencies.length > 0 ?
                    Arrays.stream(latencies).average().orElse(0) : 0;
            double min = latencies.length > 0 ? latencies[0] : 0;
            double max = latencies.length > 0 ? latencies[latencies.length - 1] : 0;
            double p95 = percentile(latencies, 95);
            double p99 = percentile(latencies, 99);

            long elapsed = System.currentTimeMillis() - startTime;
            double rps = elapsed > 0 ? (totalRequests.get() * 1000.0) / elapsed : 0;
            double errorRate = totalRequests.get() > 0 ?
                    (totalErrors.get() * 100.0) / totalRequests.get() : 0;

            Map<String, Long> distribution = buildLatencyDistribution(latencies);

            MetricSnapshot snapshot = MetricSnapshot.builder()
                    .timestamp(System.currentTimeMillis())
                    .requestsPerSecond(round2(rps))
                    .avgLatency(round2(avg))
                    .minLatency(round2(min))
                    .maxLatency(round2(max))
                    .p95Latency(round2(p95))
                    .p99Latency(round2(p99))
                    .errorRate(round2(errorRate))
                    .totalRequests(totalRequests.get())
                    .totalErrors(totalErrors.get())
                    .activeUsers(activeUsers.get())
                    .status(status)
                    .latencyDistribution(distribution)
                    .build();

            snapshots.add(snapshot);

            String json = objectMapper.writeValueAsString(snapshot);
            metricsSink.tryEmitNext(json);

        } catch (Exception e) {
            System.err.println("Error emitting metric snapshot: " + e.getMessage());
        }
    }

    private Map<String, Long> buildLatencyDistribution(double[] latencies) {
        Map<String, Long> dist = new LinkedHashMap<>();
        dist.put("0-10", 0L);
        dist.put("10-25", 0L);
        dist.put("25-50", 0L);
        dist.put("50-100", 0L);
        dist.put("100-250", 0L);
        dist.put("250-500", 0L);
        dist.put("500-1000", 0L);
        dist.put("1000+", 0L);

        for (double l : latencies) {
            if (l < 10) dist.merge("0-10", 1L, Long::sum);
            else if (l < 25) dist.merge("10-25", 1L, Long::sum);
            else if (l < 50) dist.merge("25-50", 1L, Long::sum);
            else if (l < 100) dist.merge("50-100", 1L, Long::sum);
            else if (l < 250) dist.merge("100-250", 1L, Long::sum);
            else if (l < 500) dist.merge("250-500", 1L, Long::sum);
            else if (l < 1000) dist.merge("500-1000", 1L, Long::sum);
            else dist.merge("1000+", 1L, Long::sum);
        }
        return dist;
    }

    private Map<String, Long> buildOverallLatencyDistribution() {
        double[] allLatencies = allResults.stream()
                .mapToDouble(LoadTestResult::getLatencyMs)
                .sorted()
                .toArray();
        return buildLatencyDistribution(allLatencies);
    }

    private double percentile(double[] sorted, int p) {
        if (sorted.length == 0) return 0;
        int index = (int) Math.ceil(p / 100.0 * sorted.length) - 1;
        return sorted[Math.max(0, Math.min(index, sorted.length - 1))];
    }

    private double round2(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    private LoadTestSummary buildSummary() {
        double[] allLatencies = allResults.stream()
                .mapToDouble(LoadTestResult::getLatencyMs)
                .sorted()
                .toArray();

        double avg = allLatencies.length > 0 ?
                Arrays.stream(allLatencies).average().orElse(0) : 0;
        double min = allLatencies.length > 0 ? allLatencies[0] : 0;
        double max = allLatencies.length > 0 ? allLatencies[allLatencies.length - 1] : 0;
        double p50 = percentile(allLatencies, 50);
        double p95 = percentile(allLatencies, 95);
        double p99 = percentile(allLatencies, 99);

        long endTime = running ? System.currentTimeMillis() : this.endTime;
        long duration = endTime - startTime;
        double rps = duration > 0 ? (totalRequests.get() * 1000.0) / duration : 0;
        double errorRate = totalRequests.get() > 0 ?
                (totalErrors.get() * 100.0) / totalRequests.get() : 0;

        return LoadTestSummary.builder()
                .startTime(startTime)
                .endTime(endTime)
                .durationMs(duration)
                .totalRequests(totalRequests.get())
                .totalErrors(totalErrors.get())
                .avgLatency(round2(avg))
                .minLatency(round2(min))
                .maxLatency(round2(max))
                .p50Latency(round2(p50))
                .p95Latency(round2(p95))
                .p99Latency(round2(p99))
                .requestsPerSecond(round2(rps))
                .errorRate(round2(errorRate))
                .snapshots(new ArrayList<>(snapshots))
                .latencyDistribution(buildOverallLatencyDistribution())
                .build();
    }
}
