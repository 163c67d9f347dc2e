package com.sylavio.aiassistant.ai;

import java.net.http.HttpClient;
import java.time.Duration;

/** Builds the HTTP clients the network classes share. */
final class Http {
    private Http() {}

    /**
     * An HTTP/1.1 client (local servers such as Ollama speak it reliably; hosted APIs accept it too)
     * with the given connect timeout. Redirects are followed (except HTTPS to HTTP) only when asked.
     */
    static HttpClient client(int connectTimeoutSeconds, boolean followRedirects) {
        return HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(Math.max(1, connectTimeoutSeconds)))
                .followRedirects(followRedirects ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER)
                .build();
    }
}
