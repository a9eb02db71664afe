/*
 * One path-and-method pair from an OpenAPI specification, with its parameters, request body and
 * responses, built through Lombok's builder or either constructor.
 */
package selvitor.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Represents an endpoint (path and method) from OpenAPI specification.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenApiEndpoint {

    private String path;
    /**
     * Kept as a plain string, so nothing here checks that it is a valid HTTP verb.
     */
    private String method;
    private List<OpenApiParameter> parameters;
    private OpenApiRequestBody requestBody;
    private List<OpenApiResponse> responses;
}
