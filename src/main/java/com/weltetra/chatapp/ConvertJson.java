/*
 * Cuts the text after the last "message" key, or after "token" when none is found, up to the last
 * closing quote and braces.
 */
package com.weltetra.chatapp;

public class ConvertJson {

    public static String getMessage(String s) {
        int start = s.lastIndexOf("message");
        int end = s.lastIndexOf("\"}}");

        // skip past the key and its "\":\"" separator
        if(start > 1) {
            start += "message".length()+1+2;
        }
        else {
            start = s.lastIndexOf("token") + "token".length()+1+2;
        }
        return s.substring(start, end);
    }
}
