/*
 * Plain holder for one HTTP request to send: URL, method, headers and body.
 */
package selvitor.model;

import java.util.Map;

import lombok.Data;

@Data
public class ApiTestRequest {
    private String url;
    private String method;
    private Map<String, String> headers;
    private String body;
}
