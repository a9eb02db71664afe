/*
 * Records one load-test request's outcome; Lombok generates accessors, equals, hashCode and
 * toString.
 */
package selvitor.model;

import lombok.Data;

@Data
public class LoadTestResult {
    private long timestamp;
    private int statusCode;
    private String statusText;
    private long latencyMs;
    private boolean error;
    private String errorMessage;
    private long responseSize;
}
