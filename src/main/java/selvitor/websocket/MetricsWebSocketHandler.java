/*
 * Pushes each load-test metrics item to a connected WebSocket client as a text frame, interleaved
 * with a periodic ping, while draining and discarding anything the client sends.
 */
package selvitor.websocket;

import selvitor.service.LoadTestService;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.socket.WebSocketHandler;
import org.springframework.web.reactive.socket.WebSocketMessage;
import org.springframework.web.reactive.socket.WebSocketSession;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Component
public class MetricsWebSocketHandler implements WebSocketHandler {

    @Autowired
    private LoadTestService loadTestService;

    @Override
    public Mono<Void> handle(WebSocketSession session) {
        // The first ping goes out 15 seconds after connecting, and the interval never completes on
        // its own.
        Flux<WebSocketMessage> heartbeat = Flux.interval(Duration.ofSeconds(15))
                .map(t -> session.textMessage("{\"type\":\"ping\"}"));

        Flux<WebSocketMessage> metrics = loadTestService.getMetricsStream()
                .map(session::textMessage);

        // Frames from both sources go out in arrival order.
        Flux<WebSocketMessage> output = Flux.merge(heartbeat, metrics);

        // Incoming messages are consumed and ignored
        Mono<Void> input = session.receive()
                .doOnNext(msg -> {})
                .then();

        // Both Monos complete empty, so the session ends when either finishes, and the other is
        // cancelled.
        return Mono.zip(session.send(output), input).then();
    }
}
