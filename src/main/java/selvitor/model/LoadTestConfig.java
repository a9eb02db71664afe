/*
 * Settings for a load run: the request to repeat plus duration, concurrent users and ramp-up.
 */
package selvitor.model;

import java.util.Map;

import lombok.Data;

@Data
public class LoadTestConfig {
    private String url;
    private String method;
    private Map<String, String> headers;
    private String body;
    private int durationSeconds;
    private int concurrentUsers;
    private int rampUpSeconds;
}
