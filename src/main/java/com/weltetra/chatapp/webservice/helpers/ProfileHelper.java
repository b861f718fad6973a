/*
 * Wraps the server's profile endpoints, each call building a fresh DefaultHttpClient and sending a
 * GET or a UTF-8 form POST with the token in the query string. A reply with status 200 or 500 is
 * parsed as JSON and turned into a Response from its success flag, its data or its message. Any
 * other status is thrown as an HttpResponseException and caught as a failed Response with fixed
 * text. The client, request, pair list and reply live in inherited fields that each call
 * overwrites, so an instance keeps only the objects of its latest request.
 */
package com.weltetra.chatapp.webservice.helpers;

import com.weltetra.chatapp.ChatApp;
import com.weltetra.chatapp.models.Chat;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.webservice.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ProfileHelper extends BaseWebServiceHelper {
	public Response getProfileInfo(String username, String token) {
		Response response;
		
		try {
			// Initialize
			httpclient = new DefaultHttpClient();
			// Only spaces in the username are escaped, so "a b" becomes "a%20b" and other reserved
			// characters pass through unchanged. A null username throws here, and the generic
			// catch turns that into failure(e).
			httpget = new HttpGet(ChatApp.SERVER_DOMAIN+"/api/profile/get_info/"+username.replace(" ", "%20")+"?token="+token);
			// This puts the token in the request's HttpClient parameters, which configure the
			// client and add no query field; the server gets the token from the URL built above.
			httpget.getParams().setParameter("token", token);
			
			// Send request
			httpresponse = httpclient.execute(httpget);
			
			// OK
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					|| httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				// A 500 reply is parsed like a 200 one, so a server error reply with success false
				// yields its message. A body that is not JSON throws JSONException, which goes to
				// failure(e).
				JSONObject jsonResponse = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
				
				// Successful
				boolean success = getSuccess(jsonResponse);
				// On failure this is the server's message; on success it is replaced below by the
				// map.
				Object result =  (success) ? getData(jsonResponse).getJSONObject("properties") : getMessage(jsonResponse);
				// On success, return the user together with contacts and chats
				if(success) {
					User user = new User();
					user.parseJSON(getData(jsonResponse).getJSONObject("properties"));
					// The contacts are read from data.contacts and the chats from
					// data.chats.result. If either key is missing, a JSONException makes the whole
					// call fail even though the server reported success.
					User[] contacts = ContactsHelper.getUsersFromJSONArray(getData(jsonResponse).getJSONArray("contacts"));
					List<Chat> chats = MessagesHelper.getChatsFromJSONArr(getData(jsonResponse).getJSONObject("chats").getJSONArray("result"));
					// Callers read the values under "user", "contacts" and "chats" as a User, a
					// User[] and a List<Chat>.
					Map<String, Object> dataMap = new HashMap<String, Object>();
					dataMap.put("user", user);
					dataMap.put("contacts", contacts);
					dataMap.put("chats", chats);
					result = dataMap;
				}
				response = new Response(success, result);
			}
			else {
				// A status such as 404 gets here and is caught below, so its reason phrase is only
				// printed, not returned.
				throw new HttpResponseException(httpresponse.getStatusLine().getStatusCode(),
						httpresponse.getStatusLine().getReasonPhrase());
			} 
		} 
		// HTTP Response Exception
		catch(HttpResponseException e) {
			e.printStackTrace();
			// This text has no trailing period, unlike the "Server error." the other methods of
			// this class return, so callers matching on the text must allow for both.
			response = new Response(false, "Server error");
		}
		catch (Exception e) {
			response = failure(e);
		}
		
		return response;
	}
	
	/**
	 * Get multiple profile's information from server.
	 * Accepted parameters: $usernames
	 * @param usernames
	 * @param token 
	 */
	public Response getProfileInfos(HashSet<String> usernames, String token) {
		Response response = null;
		
		try {
			// Initialize
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(ChatApp.SERVER_DOMAIN+"/api/profile/get_infos?token="+token);
			// HashSet order is unspecified, so the index each name gets need not match the order
			// the names were added. An empty set sends an empty form, and a null set throws into
			// failure(e).
			nameValuePairs = new ArrayList<NameValuePair>(usernames.size());
			
			// Add name value pairs
			int i=0;
			// The index is post-incremented, so the first name is sent as usernames[0], the second
			// as usernames[1], and so on.
			for(String username : usernames)
				nameValuePairs.add(new BasicNameValuePair("usernames["+i++ +"]", username));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			// Send request
			httpresponse = httpclient.execute(httppost);
			
			// OK
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					|| httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				JSONObject jsonResponse = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
				
				// Successful
				boolean success = getSuccess(jsonResponse);
				// The properties are returned as the raw JSONArray, not parsed into User objects,
				// so callers must read the JSON themselves.
				Object result =  (success) ? getData(jsonResponse).getJSONArray("properties") : getMessage(jsonResponse);
				return new Response(success, result);
			}
			else {
				throw new HttpResponseException(httpresponse.getStatusLine().getStatusCode(),
						httpresponse.getStatusLine().getReasonPhrase());
			} 
		} 
		// HTTP Response Exception
		catch(HttpResponseException e) {
			e.printStackTrace();
			response = new Response(false, "Server error.");
		}
		catch (Exception e) {
			response = failure(e);
		}
		
		return response;
	}
	
	/**
	 * Get specific profile property/information from server.
	 * Accepted parameters: $property
	 * @param property
	 * @param token 
	 */
	public Response getProfileProperty(String property, String token) {
		Response response = null;
		
		try {
			// Initialize
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(ChatApp.SERVER_DOMAIN+"/api/profile/get_property?token="+token);
			nameValuePairs = new ArrayList<NameValuePair>(2);
			
			// Add name value pairs
			nameValuePairs.add(new BasicNameValuePair("property", property));
			// Only the property name is sent, and the server answers for the user the token
			// belongs to.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			// Send request
			httpresponse = httpclient.execute(httppost);
			
			// OK
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					|| httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				JSONObject jsonResponse = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
				
				// Successful
				boolean success = getSuccess(jsonResponse);
				// On success the result is the property value as a string. If the key is missing,
				// getString throws and the call fails.
				String message =  (success) ? getData(jsonResponse).getString("property") : getMessage(jsonResponse);
				response = new Response(success, message);
			}
			else {
				throw new HttpResponseException(httpresponse.getStatusLine().getStatusCode(),
						httpresponse.getStatusLine().getReasonPhrase());
			} 
		} 
		// HTTP Response Exception
		catch(HttpResponseException e) {
			e.printStackTrace();
			response = new Response(false, "Server error.");
		}
		catch (Exception e) {
			response = failure(e);
		}
		
		return response;
	}
	
	/**
	 * Set a profile property value in server.
	 * Accepted parameters: $property, $value
	 * @param property
	 * @param value
	 * @param token 
	 */
	public Response setProfileProperty(String property, String value, String token) {
		Response response = null;
		
		try {
			// Initialize
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(ChatApp.SERVER_DOMAIN+"/api/profile/set_property?token="+token);
			nameValuePairs = new ArrayList<NameValuePair>(2);
			
			// Add name value pairs
			nameValuePairs.add(new BasicNameValuePair("property", property));
			nameValuePairs.add(new BasicNameValuePair("value", value));
			// Both the name and the new value go in one form body, so one call changes exactly one
			// property.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			// Send request
			httpresponse = httpclient.execute(httppost);
			
			// OK
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					|| httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				JSONObject jsonResponse = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
				
				// Successful
				boolean success = getSuccess(jsonResponse);
				// A successful set carries no data, so the result is null and callers should check
				// only the success flag.
				String message =  (success) ? null : getMessage(jsonResponse);
				response = new Response(success, message);
			}
			else {
				throw new HttpResponseException(httpresponse.getStatusLine().getStatusCode(),
						httpresponse.getStatusLine().getReasonPhrase());
			} 
		} 
		// HTTP Response Exception
		catch(HttpResponseException e) {
			e.printStackTrace();
			response = new Response(false, "Server error.");
		}
		catch (Exception e) {
			response = failure(e);
		}
		
		return response;
	}
	
	/**
	 * Deactivate a user from app.
	 */
	public Response deactivateAccount(String token) {
		Response response = null;
		
		try {
			// Initialize
			httpclient = new DefaultHttpClient();
			// The POST has no body; the token in the URL is the only thing that names the account.
			httppost = new HttpPost(ChatApp.SERVER_DOMAIN+"/api/profile/delete?token="+token);
			
			// Send request
			httpresponse = httpclient.execute(httppost);
			
			// OK
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					|| httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				JSONObject jsonResponse = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
				
				// Successful
				boolean success = getSuccess(jsonResponse);
				// The server's message is dropped even when success is false, so a caller gets a
				// null result either way and cannot show a reason.
				response = new Response(success, null);
			}
			else {
				throw new HttpResponseException(httpresponse.getStatusLine().getStatusCode(),
						httpresponse.getStatusLine().getReasonPhrase());
			} 
		} 
		// HTTP Response Exception
		catch(HttpResponseException e) {
			e.printStackTrace();
			response = new Response(false, "Server error.");
		}
		catch (Exception e) {
			response = failure(e);
		}
		
		// This is null if no reply came.
		return response;
	}
}
