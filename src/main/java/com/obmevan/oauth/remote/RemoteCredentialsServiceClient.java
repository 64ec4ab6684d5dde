package com.obmevan.oauth.remote;

/**
 * Client of the remote credentials service, a sign-in service not rebuilt here: only its exception.
 */
public class RemoteCredentialsServiceClient {
    public static class APIException extends RuntimeException {
    }
}
