/*
 * Sends the chat and message requests to the server, one method per endpoint. Each call builds a
 * fresh DefaultHttpClient and keeps the request, reply and form pairs in inherited fields, which
 * the next call overwrites. A status of 200 or 500 is read as a JSON object whose success flag
 * picks the payload. When the flag holds, the payload is a parsed list, a string or null; when it
 * does not, it is the server's message. Any other status throws an HttpResponseException, which
 * the method catches as a failed "Server error." Response, and other exceptions, JSON errors among
 * them, go to failure. The two static parsers turn result arrays into Message and Chat models.
 */
package com.weltetra.chatapp.webservice.helpers;

import android.util.Log;

import com.weltetra.chatapp.ChatApp;
import com.weltetra.chatapp.models.Chat;
import com.weltetra.chatapp.models.Message;
import com.weltetra.chatapp.webservice.Response;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesHelper extends BaseWebServiceHelper {
		
	/**
	 * On success the payload is a List<Chat>, otherwise a message String. Fails when parsing fails,
	 * including a success body without data.chats.result, and returns null without a reply.
	 */
	public Response openChats(int page, int limit, String token) {
		Response response = null;
		try {
			httpclient = new DefaultHttpClient();
		    // Parameters are concatenated into the query unencoded: page 1, limit 20 and token t
		    // give ?token=t&page=1&limit=20.
		    httpget = new HttpGet(ChatApp.SERVER_DOMAIN + "/api/messages/open_chats?token=" + token + "&page=" + page + "&limit=" + limit);
		    httpresponse = httpclient.execute(httpget);
	        if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ||
	            httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
	        	JSONObject jsonResponse = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
	        	boolean success = getSuccess(jsonResponse);
	        	// The list comes from data.chats.result; if any of those keys is missing,
	        	// getJSONObject or getJSONArray throws and the generic catch decides the result
	        	// instead.
	        	Object data = (success) ? getChatsFromJSONArr(getData(jsonResponse).getJSONObject("chats").getJSONArray("result")) : 
	        								getMessage(jsonResponse);
	        	response = new Response(success, data);
	        }
	        else throw new HttpResponseException(
	            		httpresponse.getStatusLine().getStatusCode(), 
	            		httpresponse.getStatusLine().getReasonPhrase());
		}
        catch(HttpResponseException ex) {
        	ex.printStackTrace();
        	response = new Response(false, "Server error.");
        }
		catch(Exception ex) {
			response = failure(ex);
		}
		return response;
	}
	
	/**
	 * The payload is null on success. Returns null if no reply comes, and fails if the JSON
	 * parsing throws.
	 */
	public Response startTyping(String username, String token) {
		Response response = null;
		try {
			httpclient = new DefaultHttpClient();
		    httpget = new HttpGet(ChatApp.SERVER_DOMAIN + "/api/messages/typing/start?token=" + token + "&username=" + username);
		    httpresponse = httpclient.execute(httpget);
	        if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ||
		        httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
	        	JSONObject jsonResponse = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
	        	boolean success = getSuccess(jsonResponse);
	        	// A success carries no payload, only the flag.
	        	String msg = (success) ? null : getMessage(jsonResponse);
	        	response = new Response(success, msg);
	        }
	        else throw new HttpResponseException(
	            		httpresponse.getStatusLine().getStatusCode(), 
	            		httpresponse.getStatusLine().getReasonPhrase());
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
	
	/**
	 * Same request shape as startTyping but against typing/stop: the payload is null on success
	 * and the server's message otherwise.
	 */
	public Response stopTyping(String username, String token) {
		Response response = null;
		try {
			httpclient = new DefaultHttpClient();
			httpget = new HttpGet(ChatApp.SERVER_DOMAIN + "/api/messages/typing/stop?token=" + token + "&username=" + username);
			httpresponse = httpclient.execute(httpget);
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK || 
				httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				JSONObject jsonResponse = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
				boolean success = getSuccess(jsonResponse);
				String msg = (success) ? null : getMessage(jsonResponse);
				response = new Response(success, msg);
			}
			else throw new HttpResponseException(
	            		httpresponse.getStatusLine().getStatusCode(),
	            		httpresponse.getStatusLine().getReasonPhrase());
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
	
	public Response closeChat(int chatId, String username, String token) {
		Response response = null;
		try {
			httpclient = new DefaultHttpClient();
			// The username parameter is optional. With username null, token t and chatId 5 the
			// query is ?token=t&chat_id=5; with username u it is ?token=t&username=u&chat_id=5.
			httpget = new HttpGet(ChatApp.SERVER_DOMAIN + "/api/messages/close_chat?" +
									"token=" + token + 
									(username != null ? "&username=" + username : "") +
									"&chat_id=" + chatId);
			httpresponse = httpclient.execute(httpget);
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK || 
				httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				JSONObject jsonResponse = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
				boolean success = getSuccess(jsonResponse);
				String msg = (success) ? null : getMessage(jsonResponse);
				response = new Response(success, msg);
			}
			else throw new HttpResponseException(
	            		httpresponse.getStatusLine().getStatusCode(), 
	            		httpresponse.getStatusLine().getReasonPhrase());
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
	
	/**
	 * Sends the chat id to messages/read; the result holds only the success flag, plus the
	 * server's message on failure.
	 */
	public Response read(int chatId, String token) {
		Response response = null;
		try {
			httpclient = new DefaultHttpClient();
			String query = "?token=" + token + "&chat_id=" + chatId;
			httpget = new HttpGet(ChatApp.SERVER_DOMAIN + "/api/messages/read" + query);
			httpresponse = httpclient.execute(httpget);
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK || 
				httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				JSONObject jsonResponse = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
				boolean success = getSuccess(jsonResponse);
				String msg = (success) ? null : getMessage(jsonResponse);
				response = new Response(success, msg);
			}
			else throw new HttpResponseException(
	            		httpresponse.getStatusLine().getStatusCode(), 
	            		httpresponse.getStatusLine().getReasonPhrase());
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
	
	public Response invite(int chatId, String username, String token) {
		Response response = null;
		try {
			httpclient = new DefaultHttpClient();
			String query = "?chat_id=" + chatId + "&token=" + token;
			// The invited username is a path segment, not a query parameter: chatId 7, username u
			// and token t give /api/messages/invite/u?chat_id=7&token=t.
			httpget = new HttpGet(ChatApp.SERVER_DOMAIN + "/api/messages/invite/" + username + query);
			httpresponse = httpclient.execute(httpget);
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK || 
				httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				JSONObject jsonResponse = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
				boolean success = getSuccess(jsonResponse);
				String msg = (success) ? null : getMessage(jsonResponse);
				response = new Response(success, msg);
			}
			else throw new HttpResponseException(
	            		httpresponse.getStatusLine().getStatusCode(), 
	            		httpresponse.getStatusLine().getReasonPhrase());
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
	
	public Response getMessageHistory(int chatId, int page, int limit, String token) {
		Response response = null;
		try {
			httpclient = new DefaultHttpClient();
		    // The token goes both in the query string and, below, in the form body.
		    httppost = new HttpPost(ChatApp.SERVER_DOMAIN + "/api/messages/history?token=" + token);
		    // Capacity 4 matches the most pairs this method adds.
		    nameValuePairs = new ArrayList<NameValuePair>(4);
		    nameValuePairs.add(new BasicNameValuePair("chat_id", Integer.toString(chatId)));
		    // A page of -1 drops both page and limit, so limit is then ignored. Page 2 with limit
		    // 20 posts chat_id, page=2, limit=20 and token.
		    if (page != -1) nameValuePairs.add(new BasicNameValuePair("page", page + ""));
		    if (page != -1) nameValuePairs.add(new BasicNameValuePair("limit", limit + ""));
		    nameValuePairs.add(new BasicNameValuePair("token", token));
		    // The form is encoded as UTF-8 so non-ASCII values are sent intact.
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		    
		    httpresponse = httpclient.execute(httppost);
	        if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK || 
	        	httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
	        	JSONObject jsonResponse = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
	        	boolean success = getSuccess(jsonResponse);
	        	// Messages are read from data.messages.result; a missing key throws and ends in
	        	// the generic catch.
	        	Object data = (success) ? (getMessagesFromJSONArr(getData(jsonResponse).getJSONObject("messages").getJSONArray("result"))) 
	        							: (getMessage(jsonResponse)); 
	        	response = new Response(success, data);
	        }
	        else throw new HttpResponseException(
	            		httpresponse.getStatusLine().getStatusCode(), 
	            		httpresponse.getStatusLine().getReasonPhrase());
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
		
	public Response addMessage(int chat_id, String[] participants, String text, String file, String token) {
		Response response = null;
		try {
			httpclient = new DefaultHttpClient();
		    httppost = new HttpPost(ChatApp.SERVER_DOMAIN + "/api/messages/add?token=" + token);
		    nameValuePairs = new ArrayList<NameValuePair>();

		    // a new chat is identified by its participants instead of an id
		    if (chat_id == -1) {
		    	// participants must be non-null when chat_id is -1. A null array throws, and the
		    	// generic catch then fails the call. For example, {"u1","u2"} posts
		    	// participants[0]=u1 and participants[1]=u2.
		    	for (int i = 0; i < participants.length; i++)
		    		nameValuePairs.add(new BasicNameValuePair("participants[" + i + "]", participants[i]));
		    }
		    else nameValuePairs.add(new BasicNameValuePair("chat_id", Integer.toString(chat_id)));
		    nameValuePairs.add(new BasicNameValuePair("text", text));
		    nameValuePairs.add(new BasicNameValuePair("token", token));
		    // A null file leaves the field out entirely rather than sending an empty value.
		    if (file != null) nameValuePairs.add(new BasicNameValuePair("file", file));
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		    
		    httpresponse = httpclient.execute(httppost);
	        if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ||
	        	httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
	        	String responseStr = EntityUtils.toString(httpresponse.getEntity());
	        	// The raw body is logged at info level before parsing, so the text is in the log
	        	// even when parsing then fails.
	        	Log.i(getClass().getSimpleName(), "response: " + responseStr);
	        	JSONObject jsonResponse = new JSONObject(responseStr);
	        	boolean success = getSuccess(jsonResponse);
	        	// On success the payload is the string data.message, not a model object.
	        	String msg = (success) ? (getData(jsonResponse).getString("message")) : getMessage(jsonResponse);
	        	response = new Response(success, msg);
	        }
	        else throw new HttpResponseException(
	            		httpresponse.getStatusLine().getStatusCode(), 
	            		httpresponse.getStatusLine().getReasonPhrase());
		}
        catch(HttpResponseException ex) {
        	ex.printStackTrace();
        	response = new Response(false, "Server error.");
        }
		catch(Exception ex) {
			response = failure(ex);
		}
		return response;
	}
	
	/**
	 * Builds one Message per array element, in order. An empty array gives an empty list, and an
	 * element that is not an object makes getJSONObject throw, so no list is returned.
	 */
	public static List<Message> getMessagesFromJSONArr(JSONArray jsonArr) throws JSONException {
		List<Message> messages = new ArrayList<Message>(jsonArr.length());
		for (int i = 0; i < jsonArr.length(); i++) {
			Message m = new Message();
			m.parseJSON(jsonArr.getJSONObject(i));
			messages.add(m);
		}
		return messages;
	}
	
	// chats without a last message are skipped
	public static List<Chat> getChatsFromJSONArr(JSONArray jsonArr) throws JSONException {
		// The capacity is the array length, though skipped chats leave the list shorter: three
		// elements, one left without a last message, give two chats.
		List<Chat> chats = new ArrayList<Chat>(jsonArr.length());
		for (int i = 0; i < jsonArr.length(); i++) {
			Chat c = new Chat();
			c.parseJSON(jsonArr.getJSONObject(i));
			if (c.lastMessage != null) chats.add(c);
		}
		return chats;
	}
}
