/*
 * Lombok data holder for one response: status code as a string, description, media type and an
 * untyped schema.
 */
package selvitor.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenApiResponse {
    private String statusCode;
    private String description;
    private String contentType;
    private Object schema;
}
