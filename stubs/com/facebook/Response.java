// Stand-in for the Facebook SDK 3.x's Response: the callers only receive it, so it carries nothing.
package com.facebook;

public class Response {

    Response() {
    }
}
