/*
 * Wraps the chat server's file endpoints: an upload and two lookups by filename. Each call builds
 * a fresh DefaultHttpClient and keeps the request and reply in inherited fields, which the next
 * call overwrites. Every method reads the body when the status is 200 or 500. Any other status
 * throws an HttpResponseException, which the same method catches and turns into a failed "Server
 * error." Response, while other exceptions go to failure. Unlike the message calls, a body that
 * parses as a JSON object is the error case, and plain text is the successful payload.
 */
package com.weltetra.chatapp.webservice.helpers;

import com.weltetra.chatapp.ChatApp;
import com.weltetra.chatapp.webservice.Response;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FileHelper extends BaseWebServiceHelper {
	
	/**
	 * Returns null when no reply comes, such as on a network failure. A missing file is a failed
	 * Response.
	 */
	public Response uploadFile(String filepath) {
		Response response = null;
		try {
			// No existence check is made before the request is built; the FileNotFoundException
			// catch below covers a file that cannot be read.
			File file = new File(filepath);
			httpclient = new DefaultHttpClient();
		    httppost = new HttpPost(ChatApp.SERVER_DOMAIN + "/api/upload_file");
	        // The body is a multipart form in browser-compatible mode, with one part named "file"
	        // that holds the file's contents.
	        MultipartEntity mEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        FileBody fileBody = new FileBody(file);
	        mEntity.addPart("file", fileBody);
	        httppost.setEntity(mEntity);
	        httpresponse = httpclient.execute(httppost);
	        
	        // A 500 is read like a 200, so its body goes through the same JSON check below instead
	        // of becoming "Server error.".
	        if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ||
	        	httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
	        	String stringResponse = EntityUtils.toString(httpresponse.getEntity());
	        	try {
	        		// If the body parses as a JSON object it is an error reply: success is false
	        		// and the text comes from getMessage.
	        		JSONObject jsonResponse = new JSONObject(stringResponse);
	        		response = new Response(false, getMessage(jsonResponse));
	        	} catch (JSONException e) {
	        		// a non-JSON body is the uploaded file's name
	        		response = new Response(true, stringResponse);
	        	}
	        } else {
	        	throw new HttpResponseException(
	            		httpresponse.getStatusLine().getStatusCode(), 
	            		httpresponse.getStatusLine().getReasonPhrase());
	        }
		}
		catch(HttpResponseException ex) {
        	ex.printStackTrace();
        	response = new Response(false, "Server error.");
        }
		catch(FileNotFoundException ex) {
			ex.printStackTrace();
			response = new Response(false, "File not found.");
		}
		catch(Exception e) {
			// Any other exception, such as an I/O failure, is left to the inherited failure helper
			// to produce the result.
			response = failure(e);
		}
		return response;
	}
	
	public Response getFileURL(String filename) {
		Response response = null;
		try {
			httpclient = new DefaultHttpClient();
		    // The filename is appended to the path as given, without encoding.
		    httpget = new HttpGet(ChatApp.SERVER_DOMAIN + "/api/get_file_url/" + filename);
	        httpresponse = httpclient.execute(httpget);
	        if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ||
	        	httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
	        	String stringResponse = EntityUtils.toString(httpresponse.getEntity());
	        	try {
	        		JSONObject jsonResponse = new JSONObject(stringResponse);
	        		response = new Response(false, getMessage(jsonResponse));
	        	} catch (JSONException e) {
	        		// Plain text is the successful payload, returned exactly as the server sent
	        		// it.
	        		response = new Response(true, stringResponse);
	        	}
	        } else {
	        	throw new HttpResponseException(
	            		httpresponse.getStatusLine().getStatusCode(), 
	            		httpresponse.getStatusLine().getReasonPhrase());
	        }
		}
		catch(HttpResponseException ex) {
        	ex.printStackTrace();
        	response = new Response(false, "Server error.");
        }
		catch(Exception e) {
			response = failure(e);
		}
		return response;
	}
	
	public Response getImage(String filename) {
		Response response = null;
		try {
			httpclient = new DefaultHttpClient();
		    httpget = new HttpGet(ChatApp.SERVER_DOMAIN + "/api/image/" + filename);
	        httpresponse = httpclient.execute(httpget);
	        // As in the calls above, a status other than 200 or 500 is thrown and becomes
	        // "Server error.", so an error page is not taken for the image.
	        if (httpresponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK &&
	        	httpresponse.getStatusLine().getStatusCode() != HttpStatus.SC_INTERNAL_SERVER_ERROR)
	        	throw new HttpResponseException(
	            		httpresponse.getStatusLine().getStatusCode(), 
	            		httpresponse.getStatusLine().getReasonPhrase());
	        // The whole entity is read as a String, so the image reaches the caller as text in the
	        // payload.
	        String stringResponse = EntityUtils.toString(httpresponse.getEntity());
        	try {
        		JSONObject jsonResponse = new JSONObject(stringResponse);
        		response = new Response(false, getMessage(jsonResponse));
        	} catch (JSONException e) {
        		response = new Response(true, stringResponse);
        	}
		}
		catch(HttpResponseException ex) {
        	ex.printStackTrace();
        	response = new Response(false, "Server error.");
        }
		catch(Exception e) {
			response = failure(e);
		}
		return response;
	}
	
}
