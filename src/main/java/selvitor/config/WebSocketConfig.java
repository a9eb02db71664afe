/*
 * Routes WebSocket connections on /ws/metrics to the injected metrics handler in this reactive
 * WebFlux application. The URL mapping picks the handler for the path, and the adapter bean lets
 * the dispatcher call that handler.
 */
package selvitor.config;

import selvitor.websocket.MetricsWebSocketHandler;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.HandlerMapping;
import org.springframework.web.reactive.handler.SimpleUrlHandlerMapping;
import org.springframework.web.reactive.socket.server.support.WebSocketHandlerAdapter;

@Configuration
public class WebSocketConfig {

    @Autowired
    private MetricsWebSocketHandler metricsWebSocketHandler;

    @Bean
    public HandlerMapping webSocketHandlerMapping() {
        SimpleUrlHandlerMapping mapping = new SimpleUrlHandlerMapping();
        mapping.setUrlMap(Map.of("/ws/metrics", metricsWebSocketHandler));
        // A negative order puts this mapping ahead of the default-ordered ones, so they cannot
        // claim /ws/metrics first.
        mapping.setOrder(-1); // Run before annotation-based mappings
        return mapping;
    }

    @Bean
    public WebSocketHandlerAdapter handlerAdapter() {
        // Lets the dispatcher invoke the WebSocketHandler that the mapping returns and carry out
        // the connection upgrade.
        return new WebSocketHandlerAdapter();
    }
}
