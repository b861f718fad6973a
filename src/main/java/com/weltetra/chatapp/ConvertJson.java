package com.weltetra.chatapp;

public class ConvertJson {

    /**
     * Returns the last "message" value, or the "token" value when "message" is not found after
     * index 1.
     */
    public static String getMessage(String s) {
        int i = s.lastIndexOf("message");
        // The value must be closed by the sequence quote, brace, brace, which ends the slice.
        int j = s.lastIndexOf("\"}}");

        // skip past the key and its "\":\"" separator
        if(i > 1) {
            i += "message".length()+1+2;
        }
        else {
            i = s.lastIndexOf("token") + "token".length()+1+2;
        }
        s = s.substring(i, j);
        return s;
    }
}
