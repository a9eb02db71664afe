/*
 * Holds one load test's aggregated results as a Lombok-generated value object with a builder;
 * nothing here computes or checks the values, so callers fill each field.
 */
package selvitor.model;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class LoadTestSummary {
    private long startTime;
    private long endTime;
    private long durationMs;
    private long totalRequests;
    private long totalErrors;
    private double avgLatency;
    private double minLatency;
    private double maxLatency;
    private double p50Latency;
    private double p95Latency;
    private double p99Latency;
    private double requestsPerSecond;
    private double errorRate;
    private List<MetricSnapshot> snapshots;
    private Map<String, Long> latencyDistribution;
}
