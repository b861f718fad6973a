package com.weltetra.chatapp.webservice.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

import com.weltetra.chatapp.webservice.Response;

/**
 * Base Web Service Helper. Use the derived classes 
 * and do not instantiate this class 
 *
 */
public class BaseWebServiceHelper {
	
	/**
	 * These fields hold the state of one request, and each helper call overwrites them. One
	 * instance should therefore serve only one request at a time.
	 */
	HttpClient httpclient;
    HttpPost httppost;
    HttpGet httpget; 
    HttpResponse httpresponse;
    InputStream inputStream;
    StringBuffer buffer;
    
    List<NameValuePair> nameValuePairs; 
    
    /**
     * Get the value of 'success' from a JSONObject 
     * @param jsonObj
     * @return value of success or false if not found
     * @throws JSONException 
     */
    public static boolean getSuccess(JSONObject jsonObj) throws JSONException{
    	// A missing key means failure. A value that is neither a boolean nor the text true/false
    	// throws JSONException instead.
    	return jsonObj.has("success") ? jsonObj.getBoolean("success") : false; 
    }
    
    /**
     * Get the message object from a JSONObject
     * @param jsonObj
     * @return Message string 
     * @throws JSONException
     */
    public static String getMessage(JSONObject jsonObj) throws JSONException{ 
    	// The error text is nested under data, not at the top level. A reply without data.message
    	// throws.
    	return jsonObj.getJSONObject("data").getString("message");
    }
    
    /**
     * Get the data object from a JSONObject
     * @param jsonObj
     * @return JSONObject representing the data
     * @throws JSONException
     */
    public static JSONObject getData(JSONObject jsonObj) throws JSONException{
    	return jsonObj.getJSONObject("data");
    }
    
    /**
     * What a helper call gives when it throws, once the error is printed: null when no reply came
     * (an IOException, such as a lost connection), which callers take as no connection, and a
     * failed Response for a reply that can't be read or a request that can't be made.
     */
    static Response failure(Exception e) {
    	e.printStackTrace();
    	return e instanceof IOException ? null : new Response(false, "Server error.");
    }
}
