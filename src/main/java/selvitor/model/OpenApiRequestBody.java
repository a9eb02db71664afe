/*
 * Holds one OpenAPI request body, with Lombok accessors, a builder and empty and full
 * constructors.
 */
package selvitor.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Represents a request body from OpenAPI specification.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenApiRequestBody {

    private String contentType;
    private boolean required;
    private String description;
    /**
     * Untyped, so any schema representation can be stored.
     */
    private Object schema;
    private String example;
}
