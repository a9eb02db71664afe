/*
 * Holds one OpenAPI parameter as a mutable object; Lombok supplies accessors, a builder, an empty
 * constructor and an all-field constructor.
 */
package selvitor.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Represents a parameter from OpenAPI specification.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenApiParameter {

    private String name;
    private String in; // query, path, header, cookie
    private boolean required;
    private String type;
    private String format;
    private String description;
    private String example;
    /**
     * Typed as Object, so a default of any kind fits, unlike the String example.
     */
    private Object defaultValue;
    private List<String> enumValues;
}
