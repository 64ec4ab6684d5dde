/*
 * Wraps a scribe response, exposing its status code, a success test and a case-insensitive header
 * lookup.
 */
package com.obmevan.oauth.vos;

import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;

import java.util.Map;

public class Response {
    private final org.scribe.model.Response _response;

    public Response(org.scribe.model.Response response) {
        _response = response;
    }

    public int code() {
        return _response.getCode();
    }

    // True for 2xx and 3xx, such as 308 "resume incomplete".
    public boolean isSuccessful() {
        return _response.isSuccessful();
    }

    public Optional<String> header(String name) {
        // Takes the first entry whose name matches ignoring case, so header("range") finds Range;
        // entries with a null name never match, and no match gives Optional.absent().
        return FluentIterable.from(_response.getHeaders().entrySet())
                .firstMatch(header -> name.equalsIgnoreCase(header.getKey()))
                .transform(Map.Entry::getValue);
    }
}
