/*
 * Provides one shared HTTP client, a per-request timeout and a Gson instance, all static, for
 * other classes to reuse.
 */
package com.priviza.core;

import com.google.gson.Gson;

import java.net.http.HttpClient;
import java.time.Duration;

/**
 * Shared HTTP plumbing for all Nova facade sub-systems.
 */
public final class NovaHttp {
    private NovaHttp() {}

    public static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * The client's connectTimeout covers only connecting, so callers must apply this value to each
     * request themselves.
     */
    public static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);
    public static final Gson GSON = new Gson();
}
