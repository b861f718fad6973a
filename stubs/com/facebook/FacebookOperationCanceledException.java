// Stand-in for the Facebook SDK 3.x's FacebookOperationCanceledException (a cancelled login or
// permission request). The stand-in Session never cancels, so it is never thrown.
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
}
