package com.syvitia.sdk.error;

/**
 * The outcome of an SDK operation: none, a business error (the SDK's own check failed) or a
 * remote error (the request or the server failed), with a code and the exception behind it.
 */
public class IGGError {

    /**
     * NONE marks success; isNone and isOccurred are always opposites.
     */
    private enum Kind {
        NONE, BUSINESS, REMOTE
    }

    private Kind kind;
    private int code;
    private Exception original;

    private IGGError(Kind kind, Exception original, int code) {
        this.kind = kind;
        this.original = original;
        this.code = code;
    }

    public static IGGError NoneError() {
        return new IGGError(Kind.NONE, null, 0);
    }

    public static IGGError businessError(Exception original, int code) {
        return new IGGError(Kind.BUSINESS, original, code);
    }

    public static IGGError remoteError(Exception original, int code) {
        return new IGGError(Kind.REMOTE, original, code);
    }

    /**
     * Code 0 here means no status is known, as when the request threw before any answer came.
     */
    public static IGGError remoteError(Exception original) {
        return new IGGError(Kind.REMOTE, original, 0);
    }

    public boolean isNone() {
        return kind == Kind.NONE;
    }

    public boolean isOccurred() {
        return kind != Kind.NONE;
    }

    @Override
    public String toString() {
        // Example: remoteError(null, 404) prints "REMOTE 404"; when there is an exception, its
        // text follows.
        return kind + " " + code + (original != null ? " " + original : "");
    }
}
