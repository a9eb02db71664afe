/*
 * Exposes load-test control under /api/load with endpoints to start, stop, report status and fetch
 * the summary. Each endpoint calls the single injected LoadTestService and keeps no state of its
 * own.
 */
package selvitor.controller;

import selvitor.model.LoadTestConfig;
import selvitor.model.LoadTestSummary;
import selvitor.service.LoadTestService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api/load")
public class LoadTestController {

    @Autowired
    private LoadTestService loadTestService;

    @PostMapping("/start")
    public Mono<Map<String, Object>> startLoadTest(@RequestBody LoadTestConfig config) {
        return loadTestService.startTest(config);
    }

    @PostMapping("/stop")
    public Mono<LoadTestSummary> stopLoadTest() {
        // Takes no body; the service decides which test to stop and returns its summary.
        return loadTestService.stopTest();
    }

    @GetMapping("/status")
    public Mono<Map<String, Object>> getStatus() {
        // getStatus returns a plain map rather than a Mono, so it is wrapped with Mono.just. The
        // service is called when this method runs, not when the Mono is subscribed.
        return Mono.just(loadTestService.getStatus());
    }

    @GetMapping("/summary")
    public Mono<LoadTestSummary> getSummary() {
        return loadTestService.getSummary();
    }
}
