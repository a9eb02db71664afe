/*
 * Carries one point-in-time set of load-test figures. Lombok generates accessors, equals, hashCode
 * and a builder, but no no-argument constructor, so instances are made through the builder.
 */
package selvitor.model;

import java.util.Map;

import lombok.Builder;
import lombok.Data;

/**
 * Represents a snapshot of metrics collected during load testing.
 */
@Data
@Builder
public class MetricSnapshot {

    private long timestamp;
    private double requestsPerSecond;
    private double avgLatency;
    private double minLatency;
    private double maxLatency;
    private double p95Latency;
    private double p99Latency;
    private double errorRate;
    private long totalRequests;
    private long totalErrors;
    private int activeUsers;
    /**
     * Free text; no fixed set of values is enforced.
     */
    private String status;

    // Latency distribution buckets
    private Map<String, Long> latencyDistribution;
}
