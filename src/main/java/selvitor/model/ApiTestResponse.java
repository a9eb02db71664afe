/*
 * Holds the outcome of one executed request: status, headers, body text, elapsed time and size.
 */
package selvitor.model;

import java.util.Map;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ApiTestResponse {
    private int status;
    private String statusText;
    private Map<String, String> headers;
    private String body;
    private long time;
    private long size;
}
