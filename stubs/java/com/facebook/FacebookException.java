// Stand-in for the Facebook SDK's FacebookException (not served). The stand-in login never fails
// with it; it cancels instead.
package com.facebook;

public class FacebookException extends RuntimeException {
}
