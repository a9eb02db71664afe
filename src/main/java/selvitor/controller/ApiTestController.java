/*
 * Handles POST /api/test/single by passing the deserialized ApiTestRequest straight to
 * ApiTestService. The controller adds no logic of its own. It returns the service's Mono as it is,
 * and WebFlux writes the ApiTestResponse as JSON once that Mono emits.
 */
package selvitor.controller;

import selvitor.model.ApiTestRequest;
import selvitor.model.ApiTestResponse;
import selvitor.service.ApiTestService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api/test")
public class ApiTestController {

    @Autowired
    private ApiTestService apiTestService;

    @PostMapping("/single")
    public Mono<ApiTestResponse> testSingle(@RequestBody ApiTestRequest request) {
        return apiTestService.executeSingleRequest(request);
    }
}
