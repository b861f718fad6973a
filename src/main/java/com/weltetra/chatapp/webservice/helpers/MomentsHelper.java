package com.weltetra.chatapp.webservice.helpers;

import com.weltetra.chatapp.ChatApp;
import com.weltetra.chatapp.models.Moment;
import com.weltetra.chatapp.webservice.Response;

import java.util.ArrayList;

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

/**
 * Each method replaces the inherited httpclient, request and nameValuePairs fields with new
 * objects, so calls on one instance share that state.
 */
public class MomentsHelper extends BaseWebServiceHelper {
	/**
	 * Search for moments.
	 * Accepted parameters: $username, $page, $limit, $type, $sort, $distance
	 * @param token
	 * @param username
	 * @param page
	 * @param limit
	 * @param searchType
	 * @param sortBy
	 * @param maxDistance
	 * @return
	 */
	public Response searchMoments(String token, String username, int page, int limit, String searchType, String sortBy, int maxDistance) {
		Response response = null;
		
		try {
			// Initialize
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(ChatApp.SERVER_DOMAIN+"/api/moments/search?token="+token);
			// The initial capacity of 6 covers the three fixed pairs plus the three optional ones.
			nameValuePairs = new ArrayList<NameValuePair>(6);
			
			// Add name value pairs
			nameValuePairs.add(new BasicNameValuePair("username", username));
			// page and limit are always sent as decimal text, so 2 becomes "2".
			nameValuePairs.add(new BasicNameValuePair("page", ""+page));
			nameValuePairs.add(new BasicNameValuePair("limit", ""+limit));
			// A null searchType or sortBy is left out of the request, not sent as an empty value.
			if (searchType != null)
				nameValuePairs.add(new BasicNameValuePair("type", searchType));
			if (sortBy != null)
				nameValuePairs.add(new BasicNameValuePair("sort", sortBy));
			// Any negative maxDistance leaves the distance filter out of the request. A value of 0
			// is still sent as "0".
			if (maxDistance > -1)
				nameValuePairs.add(new BasicNameValuePair("distance", ""+maxDistance));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			// Send request
			httpresponse = httpclient.execute(httppost);
			
			// OK
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					|| httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				JSONObject jsonResponse = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
				
				// Successful
				boolean success = getSuccess(jsonResponse);
				// On success the result is a Moment[] taken from data.moments.result; on failure
				// it is the server's message string. Callers must check success before casting.
				Object result =  (success) ? getMomentsFromJSONArr(getData(jsonResponse).getJSONObject("moments").getJSONArray("result")) : getMessage(jsonResponse);
				response = new Response(success, result);
			}
			else {
				// This is caught just below and becomes Response(false, "Server error.").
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
		
		// This is null when no reply comes, such as on a network failure; a malformed JSON body
		// gives a failed Response. Callers must handle null as well as a failed Response.
		return response;
	}
	
	/**
	 * Add a moment to the server.
	 * Accepted parameters: $name, $photos
	 * @param name
	 * @param photos
	 * @param mention
	 * @param location
	 * @param token 
	 */
	public Response addMoment(String name, String[] photos, String[] mention, String location, String token) {
		Response response = null;
		
		try {
			// Initialize
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(ChatApp.SERVER_DOMAIN+"/api/moments/add?token="+token);
			nameValuePairs = new ArrayList<NameValuePair>();
			
			// Add name value pairs
			nameValuePairs.add(new BasicNameValuePair("name", name));
			// The photos are sent as indexed fields photos[0], photos[1] and so on, in array
			// order. An empty array sends only the name. A null array throws, and the call fails.
			for(int i=0; i<photos.length; i++) 
				nameValuePairs.add(new BasicNameValuePair("photos["+i+"]", photos[i]));
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			// Send request
			httpresponse = httpclient.execute(httppost);
			
			// OK
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					|| httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				JSONObject jsonResponse = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
				
				// Successful
				boolean success = getSuccess(jsonResponse);
				String message =  (success) ? null : getMessage(jsonResponse);
				// On success the message is null, so success is the only result.
				return new Response(success, message);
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
	 * Delete a moment from the server.
	 * @param moment_id
	 * @param token
	 */
	public Response deleteMoment(int moment_id, String token) {
		// TODO: implement deleteMoment
		
		return new Response(false, "Server error.");
	}
	
	/**
	 * Add a moment's comment to the server.
	 * Accepted parameters: $moment_id, $username, $comment
	 * @param moment_id
	 * @param username
	 * @param comment
	 * @param token 
	 */
	public Response addMomentComment(int moment_id, String username, String comment, String token) {
		Response response = null;
		
		try {
			// Initialize
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(ChatApp.SERVER_DOMAIN+"/api/moments/add_comment?token="+token);
			nameValuePairs = new ArrayList<NameValuePair>();
			
			// Add name value pairs
			nameValuePairs.add(new BasicNameValuePair("moment_id", Integer.toString(moment_id)));
			nameValuePairs.add(new BasicNameValuePair("username", username));
			nameValuePairs.add(new BasicNameValuePair("comment", comment));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			// Send request
			httpresponse = httpclient.execute(httppost);
			
			// OK
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					|| httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				JSONObject jsonResponse = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
				
				// Successful
				boolean success = getSuccess(jsonResponse);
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
	 * Delete a moment's comment from the server. 
	 * @param moment_id
	 * @param moment_comment_id
	 * @param token 
	 */
	public Response deleteMomentComment(int moment_id, int moment_comment_id, String token) {
		// TODO: implement deleteMomentComment
		
		return new Response(false, "Server error.");
	}
	
	/**
	 * Like a moment in the server.
	 * @param moment_id
	 * @param token
	 */
	public Response likeMoment(int moment_id, String token) {
		Response response = null;
		
		try {
			// Initialize
			httpclient = new DefaultHttpClient();
			// The moment id is part of the path and the token is in the query. No request body is
			// sent.
			httpget = new HttpGet(ChatApp.SERVER_DOMAIN+"/api/moments/like/"+moment_id+"?token="+token);
			
			// Send request
			httpresponse = httpclient.execute(httpget);
			
			// OK
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					|| httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				JSONObject jsonResponse = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
				
				// Successful
				boolean success = getSuccess(jsonResponse);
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
	 * Unlike a moment in the server.
	 * @param moment_id
	 * @param token
	 */
	public Response unlikeMoment(int moment_id, String token) {
		Response response = null;
		
		try {
			// Initialize
			httpclient = new DefaultHttpClient();
			httpget = new HttpGet(ChatApp.SERVER_DOMAIN+"/api/moments/unlike/"+moment_id+"?token="+token);
			
			// Send request
			httpresponse = httpclient.execute(httpget);
			
			// OK
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					|| httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				JSONObject jsonResponse = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
				
				// Successful
				boolean success = getSuccess(jsonResponse);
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
	 * Block a moment in the server.
	 * @param moment_id
	 * @param token
	 */
	public Response blockMoment(int moment_id, String token) {
		Response response = null;
		
		try {
			// Initialize
			httpclient = new DefaultHttpClient();
			httpget = new HttpGet(ChatApp.SERVER_DOMAIN+"/api/moments/block/"+moment_id+"?token="+token);
			
			// Send request
			httpresponse = httpclient.execute(httpget);
			
			// OK
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					|| httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				JSONObject jsonResponse = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
				
				// Successful
				boolean success = getSuccess(jsonResponse);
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
	
	/*
	 * ======================================================================
	 * Helper Methods
	 * ======================================================================
	 */
	
	public static Moment[] getMomentsFromJSONArr(JSONArray jsonArr) throws JSONException {
		// The array is sized from the JSON array, so an empty result gives a zero-length array,
		// not null.
		Moment[] moments = new Moment[jsonArr.length()];
		
		for(int i=0; i<jsonArr.length(); i++) {
			JSONObject momentJson = jsonArr.getJSONObject(i);
			moments[i] = new Moment();
			// A fresh Moment is created for each element, so no entries are shared between
			// results.
			moments[i].parseJSON(momentJson);
		}
		return moments;
	}
}
