/*
 * Builds HTTP requests through a fluent RequestBuilder that only records its settings as deferred
 * actions. execute then creates a fresh scribe Request, applies the recorded settings in the order
 * they were added, sends it and wraps the reply. A response that Response does not count as
 * successful is thrown as OAuthClientException carrying that response, so only 2xx and 3xx replies
 * come back as return values.
 */
package com.obmevan.oauth.clients;

import com.obmevan.oauth.vos.Response;
import com.obmevan.share.utils.time.Time;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.scribe.model.Request;
import org.scribe.model.Verb;

/**
 * Sends HTTP requests with scribe, unsigned; a failed connection throws scribe's OAuthException.
 */
public class Client {
    public RequestBuilder requestTo(String url) {
        return new RequestBuilder(url);
    }

    public Response execute(RequestBuilder builder) throws OAuthClientException {
        final Request request = new Request(builder._verb, builder._url);
        builder._settings.forEach(setting -> setting.accept(request));
        final Response response = new Response(request.send());
        // A 308 counts as success and returns normally; a 503, for example, is thrown.
        if (!response.isSuccessful()) {
            throw new OAuthClientException(response);
        }
        return response;
    }

    public static class RequestBuilder {
        private final String _url;
        private final List<Consumer<Request>> _settings = new ArrayList<>();
        private Verb _verb = Verb.GET;

        RequestBuilder(String url) {
            _url = url;
        }

        public RequestBuilder verb(Verb verb) {
            _verb = verb;
            return this;
        }

        public RequestBuilder header(String name, Object value) {
            // String.valueOf turns a null value into the text null.
            return with(request -> request.addHeader(name, String.valueOf(value)));
        }

        public RequestBuilder contentType(String contentType) {
            return header("Content-Type", contentType);
        }

        public RequestBuilder connectTimeout(Time.VO.Duration timeout) {
            // The milliseconds are cast to int, so a duration above Integer.MAX_VALUE milliseconds
            // (about 24.8 days) wraps.
            return with(request -> request.setConnectTimeout((int) timeout.toMillis(), TimeUnit.MILLISECONDS));
        }

        public RequestBuilder readTimeout(Time.VO.Duration timeout) {
            return with(request -> request.setReadTimeout((int) timeout.toMillis(), TimeUnit.MILLISECONDS));
        }

        public RequestBuilder body(byte[] body) {
            // The builder keeps a reference to the array, not a copy, until execute passes it on.
            return with(request -> request.addPayload(body));
        }

        private RequestBuilder with(Consumer<Request> setting) {
            _settings.add(setting);
            return this;
        }
    }

    public static class OAuthClientException extends Exception {
        private final Response _response;

        OAuthClientException(Response response) {
            // The message carries only the status code, such as HTTP 503; the full reply stays
            // reachable through getResponse.
            super("HTTP " + response.code());
            _response = response;
        }

        public Response getResponse() {
            return _response;
        }
    }
}
