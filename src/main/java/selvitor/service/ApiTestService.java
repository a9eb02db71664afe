/*
 * Sends the single HTTP request that an ApiTestRequest describes and maps the reply into an
 * ApiTestResponse carrying status, reason phrase, flattened headers, body text, elapsed
 * milliseconds and body length. Errors raised while building, sending or reading fall through to
 * onErrorResume. That turns them into a response with status 0, statusText "Error" and the
 * exception message as body, so callers get a value instead of a failed Mono.
 */
package selvitor.service;

import selvitor.model.ApiTestRequest;
import selvitor.model.ApiTestResponse;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class ApiTestService {

    /**
     * Only these methods get a body attached, and a body set on any other method is dropped.
     */
    private static final Set<String> BODY_METHODS = Set.of("POST", "PUT", "PATCH");

    @Autowired
    private WebClient.Builder webClientBuilder;

    public Mono<ApiTestResponse> executeSingleRequest(ApiTestRequest request) {
        // Deferred, so that a URL that can't be parsed fails inside the Mono and the clock starts on send
        return Mono.defer(() -> {
            long requestStart = System.currentTimeMillis();
            // A null method means GET, and upper-casing lets "post" match BODY_METHODS.
            String method = request.getMethod() != null ? request.getMethod().toUpperCase() : "GET";

            // Each call builds its own client from the shared injected builder.
            WebClient.RequestBodySpec spec = webClientBuilder.build()
                    .method(HttpMethod.valueOf(method))
                    .uri(request.getUrl());
            if (request.getHeaders() != null) {
                request.getHeaders().forEach(spec::header);
            }
            // A body method with a null body sends an empty string instead.
            WebClient.RequestHeadersSpec<?> send = BODY_METHODS.contains(method)
                    ? spec.bodyValue(request.getBody() != null ? request.getBody() : "")
                    : spec;

            // The body is read inside exchangeToMono, and defaultIfEmpty makes a reply with no
            // body still reach map with "" instead of producing an empty result.
            return send.exchangeToMono(response -> response.bodyToMono(String.class)
                    .defaultIfEmpty("")
                    .map(body -> {
                        Map<String, String> headers = new LinkedHashMap<>();
                        // Repeated header values are joined into one string, for example two
                        // Set-Cookie values become "a, b", and LinkedHashMap keeps the reply's
                        // header order.
                        response.headers().asHttpHeaders()
                                .forEach((name, values) -> headers.put(name, String.join(", ", values)));
                        int code = response.statusCode().value();
                        // Unknown codes have no reason phrase, so a 599 reports statusText "599".
                        // Time includes reading the body, and size counts decoded characters.
                        return ApiTestResponse.builder()
                                .status(code)
                                .statusText(response.statusCode() instanceof HttpStatus known
                                        ? known.getReasonPhrase() : String.valueOf(code))
                                .headers(headers)
                                .body(body)
                                .time(System.currentTimeMillis() - requestStart)
                                .size(body.length())
                                .build();
                    }));
        }).onErrorResume(err -> Mono.just(ApiTestResponse.builder()
                .status(0)
                .statusText("Error")
                .body(err.getMessage())
                .build()));
    }
}
