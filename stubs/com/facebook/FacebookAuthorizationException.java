// Stand-in for the Facebook SDK 3.x's FacebookAuthorizationException (a refused login or
// permission). The stand-in Session never refuses, so it is never thrown.
package com.facebook;

public class FacebookAuthorizationException extends RuntimeException {
}
