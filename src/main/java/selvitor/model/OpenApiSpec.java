/*
 * Lombok data holder pairing document metadata with a list of endpoints; the nested info type has
 * its own builder and accessors.
 */
package selvitor.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * OpenAPI 规范对象
 * 用于表示 OpenAPI 文档的结构
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenApiSpec {
    private OpenApiInfo info;
    /**
     * No default is given, so it stays null unless the builder or setter supplies a list.
     */
    private List<OpenApiEndpoint> endpoints;
    
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OpenApiInfo {
        private String title;
        private String version;
        private String description;
        private String baseUrl;
        private String specVersion;
    }
}
