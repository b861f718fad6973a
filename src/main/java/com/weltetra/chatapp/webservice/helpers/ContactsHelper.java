package com.weltetra.chatapp.webservice.helpers;

import com.weltetra.chatapp.ChatApp;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.webservice.Response;

import java.util.ArrayList;
import java.util.Map;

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
 * Helper class that handles managing your contacts. 
 *
 */
public class ContactsHelper extends BaseWebServiceHelper {
	
	
	/**
	 * Search for contacts
	 * @param type - the search type
	 * @param query - username that's a match (optional)
	 * @param page - -1 to cancel (optional)
	 * @param limit - the limit (optional)
	 * @param token - auth token
	 * @param distance - nearby radius
	 * @param filters - a map to specify additional filters
	 * @return Response object 
	 */
	public Response searchContacts(String type, String query, int page, int limit, String token, 
			int distance, Map<String, String> filters){
		Response returnResponse = null; 
		
		try{
			httpclient = new DefaultHttpClient();
			// The token travels in the query string, while the search fields go in the form body.
			httppost = new HttpPost(ChatApp.SERVER_DOMAIN + "/api/contacts/search?token=" + token); 
			
			nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("type", type));
			// A null query is left out of the form rather than sent as an empty value.
			if (query != null)
				nameValuePairs.add(new BasicNameValuePair("query", query));
			// Passing -1 leaves the page or limit parameter out entirely, so the server falls back
			// to its own paging.
			if (page != -1)
				nameValuePairs.add(new BasicNameValuePair("page", "" + page));
			if (limit != -1)
				nameValuePairs.add(new BasicNameValuePair("limit", "" + limit));
			// Distance is always sent, even when it is zero.
			nameValuePairs.add(new BasicNameValuePair("distance", "" + distance));
			
			if (filters != null){
				for(String key : filters.keySet()) {
					// The only_photo key is sent under its own name. Every other key is wrapped,
					// so {"age": "30"} is posted as equals[age]=30. Pairs follow the map's
					// iteration order.
					if (key.equals("only_photo")) {
						nameValuePairs.add(new BasicNameValuePair(key, filters.get(key)));
					} else {
						nameValuePairs.add(new BasicNameValuePair("equals[" + key + "]", filters.get(key)));
					}
				}
			}
			
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			httpresponse = httpclient.execute(httppost);
			
			if (httpresponse.getStatusLine().getStatusCode() == 200 || httpresponse.getStatusLine().getStatusCode() == 500){
                String response = EntityUtils.toString(httpresponse.getEntity());
                
                JSONObject jsonObj = new JSONObject(response);
                boolean success = BaseWebServiceHelper.getSuccess(jsonObj);
                
                // if there was no error, there will be a data array. the result key is the array
                Object message = success ? getUsersFromJSONArray(
                		BaseWebServiceHelper.getData(jsonObj).getJSONObject("contacts").getJSONArray("result") )
                					: BaseWebServiceHelper.getMessage(jsonObj);
                
					// On success the message is a User[] built from data.contacts.result, which
					// may be empty. On failure it is the data.message string.
					returnResponse = new Response(success, message);
			} else {
				throw new HttpResponseException(httpresponse.getStatusLine()
						.getStatusCode(), httpresponse.getStatusLine()
						.getReasonPhrase());
			}
			
			
		} catch (HttpResponseException e){
			e.printStackTrace();
			// The HTTP status is dropped here. Callers only see this fixed text.
			returnResponse = new Response(false, "Server error.");
		} catch (Exception e){
			e.printStackTrace();
			// A parse failure, a missing contacts or result key, or a lost connection all return
			// null. Callers must check for it.
			returnResponse = null; 
		}
		
		return returnResponse; 
	}
	
	
	/**
	 * Get Blocked users
	 * @param page
	 * @param limit
	 * @return Response object
	 */
	public Response getBlockedUsers(int page, int limit, String token){
		Response returnResponse = null; 
		
		try{
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(ChatApp.SERVER_DOMAIN + "/api/contacts/search?token=" + token); 
			
			nameValuePairs = new ArrayList<NameValuePair>(4);
			// Both values are fixed, and no paging parameters are posted.
			nameValuePairs.add(new BasicNameValuePair("type", "friends"));
			nameValuePairs.add(new BasicNameValuePair("include_block", "-1"));
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			httpresponse = httpclient.execute(httppost);
			
			if (httpresponse.getStatusLine().getStatusCode() == 200 || httpresponse.getStatusLine().getStatusCode() == 500){
                String response = EntityUtils.toString(httpresponse.getEntity());
                JSONObject jsonObj = new JSONObject(response);
                boolean success = BaseWebServiceHelper.getSuccess(jsonObj);
                
                // if there was no error, there will be a data array.
                Object message = success ? getUsersFromJSONArray(
                		BaseWebServiceHelper.getData(jsonObj).getJSONObject("contacts").getJSONArray("result") )
					: BaseWebServiceHelper.getMessage(jsonObj);
                
					// Users are parsed the same way as in searchContacts, from
					// data.contacts.result.
					returnResponse = new Response(success, message);
			} else {
				throw new HttpResponseException(httpresponse.getStatusLine()
						.getStatusCode(), httpresponse.getStatusLine()
						.getReasonPhrase());
			}
			
			
		} catch (HttpResponseException e){
			e.printStackTrace();
			returnResponse = new Response(false, "Server error.");
		} catch (Exception e){
			returnResponse = null; 
		}
		
		return returnResponse; 
	}

	
	
	
	/**
	 * Add the contact to your list
	 * @param username - who u add
	 * @return Response object
	 */
	public Response addContact(String username, String token){
		Response returnResponse = null; 
		
		try{
			httpclient = new DefaultHttpClient();
			
			// spaces aren't allowed in the URL path, so substitute %20 (encoded space) in place 
			if (username.contains(" "))
			{
				// Without this, the space makes HttpGet's URI parsing throw
				// IllegalArgumentException, and the generic catch returns null. Only spaces are
				// replaced; for example, "john doe" becomes "john%20doe".
				username = username.replace(" ", "%20");
			}
			
			// use a get request instead of post since we aren't sending any parameter lists
			httpget = new HttpGet(ChatApp.SERVER_DOMAIN + "/api/contacts/add/" + username + "?token=" + token);
			
			httpresponse = httpclient.execute(httpget);
			
			if (httpresponse.getStatusLine().getStatusCode() == 200 || httpresponse.getStatusLine().getStatusCode() == 500){
                String response = EntityUtils.toString(httpresponse.getEntity());
                
                JSONObject jsonObj = new JSONObject(response);
                boolean success = BaseWebServiceHelper.getSuccess(jsonObj);
                
                // if there was no error, no data will be returned
                String message = success ? null : BaseWebServiceHelper.getMessage(jsonObj);
                
					returnResponse = new Response(success, message);
			} else {
				throw new HttpResponseException(httpresponse.getStatusLine()
						.getStatusCode(), httpresponse.getStatusLine()
						.getReasonPhrase());
			}
			
		} catch (HttpResponseException e){
			e.printStackTrace();
			returnResponse = new Response(false, "Server error.");
		} catch (Exception e){
			e.printStackTrace();
			returnResponse = null; 
		}
		
		return returnResponse; 
	}
	
	/**
	 * Deletes a contact from your list
	 * @param username - who u delete
	 * @return Response object
	 */
	public Response deleteContact(String username, String token){
		Response returnResponse = null; 
		
		try{
			httpclient = new DefaultHttpClient();
			
			// spaces aren't allowed in the URL path, so substitute %20 (encoded space) in place 
			if (username.contains(" "))
			{
				// This uses the same space encoding as addContact. Without it, the request fails
				// and null is returned.
				username = username.replace(" ", "%20");
			}
			
			// use a get request instead of post since we aren't sending any parameter lists
			httpget = new HttpGet(ChatApp.SERVER_DOMAIN + "/api/contacts/delete/" + username + "?token=" + token);
			
			httpresponse = httpclient.execute(httpget);
			
			
			if (httpresponse.getStatusLine().getStatusCode() == 200 || httpresponse.getStatusLine().getStatusCode() == 500){
                String response = EntityUtils.toString(httpresponse.getEntity());
                
                JSONObject jsonObj = new JSONObject(response);
                
                boolean success = BaseWebServiceHelper.getSuccess(jsonObj);
                
                // if there was no error, no data will be returned
                String message = success ? null : BaseWebServiceHelper.getMessage(jsonObj);
                
					returnResponse = new Response(success, message);
			} else {
				throw new HttpResponseException(httpresponse.getStatusLine()
						.getStatusCode(), httpresponse.getStatusLine()
						.getReasonPhrase());
			}
		} catch (HttpResponseException e){
			e.printStackTrace();
			returnResponse = new Response(false, "Server error.");
		} catch (Exception e){
			// Transport and parse failures return null. Only a status other than 200 or 500 gives
			// a failed Response.
			returnResponse = null; 
		}
		
		return returnResponse; 
	}
	
	/**
	 * Marks a contact as favorite. Not implemented; always reports failure.
	 * @param username - who u fave
	 * @return Response object
	 */
	public Response favoriteContact(String username){
		return new Response(false, "Server error.");
	}
	
	/**
	 * Unfavorite a contact. Not implemented; always reports failure.
	 * @param username - who to unfave
	 * @return Response object
	 */
	public Response unfavoriteContact(String username){
		return new Response(false, "Server error.");
	}
	
	
	/**
	 * Blocks a contact 
	 * @param username - who to block 
	 * @param token
	 * @return Response object
	 */
	public Response blockContact(String username, String token){
		Response returnResponse = null; 
		
		try{
			httpclient = new DefaultHttpClient();
			
			// spaces aren't allowed in the URL path, so substitute %20 (encoded space) in place 
			if (username.contains(" "))
			{
				// This uses the same space encoding as addContact. Without it, HttpGet rejects the
				// URI and the method returns null.
				username = username.replace(" ", "%20");
			}
			
			// use a get request instead of post since we aren't sending any parameter lists
			httpget = new HttpGet(ChatApp.SERVER_DOMAIN + "/api/contacts/block/" + username + "?token=" + token);
			
			httpresponse = httpclient.execute(httpget);
			
			
			if (httpresponse.getStatusLine().getStatusCode() == 200 || httpresponse.getStatusLine().getStatusCode() == 500){
                String response = EntityUtils.toString(httpresponse.getEntity());
                
                JSONObject jsonObj = new JSONObject(response);
                
                boolean success = BaseWebServiceHelper.getSuccess(jsonObj);
                
                // if there was no error, no data will be returned
                String message = success ? null : BaseWebServiceHelper.getMessage(jsonObj);
                
					returnResponse = new Response(success, message);
			} else {
				throw new HttpResponseException(httpresponse.getStatusLine()
						.getStatusCode(), httpresponse.getStatusLine()
						.getReasonPhrase());
			}
			
		} catch (HttpResponseException e){
			e.printStackTrace();
			returnResponse = new Response(false, "Server error.");
		} catch (Exception e){
			returnResponse = null; 
		}
		
		return returnResponse; 
	}
	
	
	/**
	 * Unblocks the blocked user
	 * @param username - who u want to unblock
	 * @param token
	 * @return Response object
	 */
	public Response unblockContact(String username, String token){
		Response returnResponse = null; 
		
		try{
			httpclient = new DefaultHttpClient();
			
			// spaces aren't allowed in the URL path, so substitute %20 (encoded space) in place 
			if (username.contains(" "))
			{
				// This uses the same space encoding as addContact. Without it, the method returns
				// null instead of a Response.
				username = username.replace(" ", "%20");
			}
			
			// use a get request instead of post since we aren't sending any parameter lists
			httpget = new HttpGet(ChatApp.SERVER_DOMAIN + "/api/contacts/unblock/" + username + "?token=" + token);
			
			httpresponse = httpclient.execute(httpget);
			
			if (httpresponse.getStatusLine().getStatusCode() == 200 || httpresponse.getStatusLine().getStatusCode() == 500){
                
                String response = EntityUtils.toString(httpresponse.getEntity());
                
                JSONObject jsonObj = new JSONObject(response);
                
                boolean success = BaseWebServiceHelper.getSuccess(jsonObj);
                
                // if there was no error, no data will be returned
                String message = success ? null : BaseWebServiceHelper.getMessage(jsonObj);
                
					returnResponse = new Response(success, message);
			} else {
				throw new HttpResponseException(httpresponse.getStatusLine()
						.getStatusCode(), httpresponse.getStatusLine()
						.getReasonPhrase());
			}
			
		} catch (HttpResponseException e){
			e.printStackTrace();
			returnResponse = new Response(false, "Server error.");
		} catch (Exception e){
			returnResponse = null; 
		}
		
		return returnResponse; 
	}
	
	/**
	 * Sets an alias. Not implemented; always reports failure.
	 * @param username
	 * @param alias
	 * @return Response object
	 */
	public Response aliasContact(String username, String alias){
		return new Response(false, "Server error.");
	}

	
	/**
	 * Helper function that extracts users from a JSON Array
	 * @param jsonArr - the array of users
	 * @return User[] array
	 * @throws JSONException
	 * @note be sure to wrap this in a try-catch block
	 */
	public static User[] getUsersFromJSONArray(JSONArray jsonArr) throws JSONException{
		// The array is sized up front, so an empty JSONArray yields an empty User[], never null.
		User[] userArr = new User[jsonArr.length()];
		
		for (int i = 0; i < jsonArr.length(); i++){
			// Every element must be a JSON object. Any other element throws JSONException, and no
			// array is returned.
			JSONObject jsonObj = jsonArr.getJSONObject(i);
			userArr[i] = new User();
			userArr[i].parseJSON(jsonObj);
		}
		
		return userArr;
	}
}
