package com.renletro.utils.http;

/**
 * Generic HTTP response codes. This is scoped to the response the server returns to the client. This
 * is not part of the data model.
 */
public enum Code {
    /**
     * Values below 100 are local progress states, not HTTP codes. isSuccess, isRedirect and
     * isFailure are all false for them.
     */
    NOT_SET(0),
    PENDING(1),                                 // Pending response status update
    SCHEDULED(2),
    IN_PROGRESS(3),
    PAUSED(10),

    CONTINUE(100),
    CONTINUE_NEW_PROTOCOL(101),

    SUCCESS_OK(200),
    SUCCESS_CREATED(201),                       // Item was created i.e., via POST
    SUCCESS_ACCEPTED(202),
    SUCCESS_NOT_AUTHORITATIVE(203),
    SUCCESS_NO_CONTENT(204),                    // Valid but empty response
    SUCCESS_RESET_OK(205),
    SUCCESS_PARTIAL(206),
    /**
     * 304 sits in the success group, but isRedirect also returns true for it, so it is both a
     * success and a redirect.
     */
    SUCCESS_NOT_MODIFIED_SINCE(304),

    REDIRECTION_FOUND_CHOICE_MADE(300),
    REDIRECTION_FOUND_PREMANENT(301),
    REDIRECTION_FOUND_USE_OLD(302),          // Use the given URL for 'this request'
    REDIRECTION_FOUND_USE_ALT(303),              // Use the existing alternate URL for future
                                                 // requests
    REDIRECTION_USE_PROXY(305),
    REDIRECTION_FOUND_TEMPORARY(307),

    CLIENT_ERROR_BAD_REQUEST(400),              // Something wrong with the request
    CLIENT_ERROR_UNAUTHORIZED(401),
    CLIENT_ERROR_PAYMENT_REQUIRED(402),
    CLIENT_ERROR_FORBIDDEN(403),
    CLIENT_ERROR_NOT_FOUND(404),                // Requested resource not found
    CLIENT_ERROR_METHOD_NOT_ALLOWED(405),
    CLIENT_ERROR_ACCEPT_NOT_SUPPORTED(406),
    CLIENT_ERROR_UNAUTHORIZED_PROXY(407),
    CLIENT_ERROR_REQUEST_TIMEOUT(408),
    CLIENT_ERROR_CONFLICT(409),
    CLIENT_ERROR_GONE(410),                     // Resource has gone away (perm.)
    CLIENT_ERROR_LENGTH_REQUIRED(411),          // Client should add content length header
    CLIENT_ERROR_PRECONDITION_FAILED(412),      // Condition header not valid
    CLIENT_ERROR_REQUEST_ENTITY_TOO_LARGE(413),
    CLIENT_ERROR_URI_TOO_LONG(414),
    CLIENT_ERROR_UNSUPPORTED_MEDIA(415),
    CLIENT_ERROR_INVALID_RANGE(416),
    CLIENT_ERROR_FAILED_EXPECTATION(417),
    CLIENT_ERROR_UNPROCESSABLE_ENTITY(422),     // i.e., Can't serialize result requested
    CLIENT_ERROR_LOCKED(423),                   // Temporarily locked
    CLIENT_ERROR_FAILED_DEPENDENCY(424),
    CLIENT_ERROR_TOO_MANY_REQUESTS(429),
    CLIENT_ERROR_HEADER_TOO_LARGE(431),
    CLIENT_ERROR_NO_RESPONSE(444),
    CLIENT_ERROR_RETRY_WITH(449),

    SERVER_ERROR_INTERNAL(500),
    SERVER_ERROR_NOT_IMPLEMENTED(501),
    SERVER_ERROR_BAD_GATEWAY(502),              // Invalid response from server
    SERVER_ERROR_SERVICE_UNAVAILABLE(503),      // Server overloaded
    SERVER_ERROR_GATEWAY_TIMEOUT(504),          // Server has not responded in timely manner
    SERVER_ERROR_UNSUPPORTED_HTTP_VERSION(505),
    SERVER_ERROR_LOOP_DETECTED(508),
    SERVER_ERROR_READ_TIMEOUT(598),             // Waiting for response from other server
    SERVER_ERROR_CONNECT_TIMEOUT(599),          // Could not contact other server
    /**
     * Integer.MAX_VALUE cannot clash with any real code. EXPIRED is neither success, redirect nor
     * failure, and isComplete is false for it.
     */
    EXPIRED(Integer.MAX_VALUE);

    public static final String NAME = "status";

    /**
     * Instance state is simply the HTTP code value.
     */
    private final int value;
    
    private Code(final int value) {
        this.value = value;
    }

    public int value() { return this.value; }

    /**
     * Construct an instance of this class from the code value passed. Any value less than 0 will
     * return SERVER_ERROR_INTERNAL which is as good as its gets!
     *
     * @param value The value of the code we are constructing the enum value for.
     * @return An instance of Code or, if the value did not match any known codes,
     * NOT_SET or, if the value was less than 0, SERVER_ERROR_INTERNAL.
     */
    public static Code valueOf(int value) {
        // Unknown non-negative values, including 0, map to NOT_SET; e.g. valueOf(418) returns
        // NOT_SET.
        Code result = NOT_SET;

        // Any negative value maps to SERVER_ERROR_INTERNAL before the lookup.
        if (0 > value) {
            return SERVER_ERROR_INTERNAL;
        }

        // Every constant has a distinct value, so the first match is the only match.
        for (Code c : Code.values()) {
            if (c.value() == value) {
                result = c;
                break;
            }
        }
        // Anything else is invalid...
        return result;
    }

    /**
     * Are we successful (i.e., 1XX, 2XX)?
     *
     * @return Returns true if at least 100 and less than 300, with the exception of not modified,
     * which is very definitely successful when you factor in the web as a cache network!
     */
    public boolean isSuccess() {
        return (value() < 300 && value() >= 100) || (value() == 304);
    }

    public boolean isRedirect() {
        return value() >= 300 && value() < 400;
    }

    public boolean isFailure() {
        // Covers 400 to 599, including the 598 and 599 timeouts.
        return value() >= 400 && value() < 600;
    }

    // 503 Service unavailable
    // 504 Gateway timeout
    // 408 Request timeout
    public boolean isRetry() {
        // Only these three codes are retryable. 598 and 599 are failures but not retries.
        return value() == 503 || value() == 504 || value() == 408;
    }

    public boolean isInProgress() {
        return equals(IN_PROGRESS);
    }

    public boolean isScheduled() {
        return equals(SCHEDULED);
    }

    public boolean isPending() {
        boolean result = false;

        switch (this) {
        // NOT_SET counts as pending, so a status that was never assigned still reads as awaiting a
        // result.
        case NOT_SET:
        case PENDING:
            result = true;
            break;
        default:
            break;
        }

        return result;
    }

    public boolean isPaused() {
        return equals(PAUSED);
    }

    public boolean isComplete() {
        // Every code not listed below is complete, including 1XX codes such as CONTINUE and all
        // failures.
        boolean result = true;

        switch (this) {
        case NOT_SET:
        case PENDING:
        case SCHEDULED:
        case IN_PROGRESS:
        case PAUSED:
        case EXPIRED:
            result = false;
            break;
        default:
            break;
        }

        return result;
    }
}
