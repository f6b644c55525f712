// Stand-in for Facebook Account Kit's AccountKitError (not served). The stand-in's only error is
// asking for the current account when none is logged in.
package com.facebook.accountkit;

public final class AccountKitError {
    private final Type errorType;

    AccountKitError(Type errorType) {
        this.errorType = errorType;
    }

    public Type getErrorType() {
        return errorType;
    }

    public enum Type {
        INTERNAL_ERROR("No account is logged in");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
