package com.weltetra.chatapp.webservice.helpers;

import android.util.Log;

import com.weltetra.chatapp.ChatApp;
import com.weltetra.chatapp.webservice.Response;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Helper class that handles registering, logging in, etc... 
 *
 */
public class AuthorizationHelper extends BaseWebServiceHelper {
	
	/**
	 * Returns a response token that's needed for the user
	 * @param fields - array of name-value pairs for registration
	 * @return response object. The token is within the data. 
	 */
	public Response register(List<NameValuePair> fields){
		// Every request method here follows the same flow: post form fields, parse the JSON reply
		// for 200 or 500, and map other statuses to a failed Response. No reply at all returns
		// null, and any other exception a failed Response.
		Response returnResponse = null;
		
		try{
			// The client, request and response are stored in fields inherited from the base class,
			// and every call overwrites them. Two calls on one instance must not overlap.
			httpclient = new DefaultHttpClient();
            httppost = new HttpPost(ChatApp.SERVER_DOMAIN + "/api/auth/register");
            
            // The caller's pairs are posted unchanged, so their names must be the ones the
            // register endpoint reads. Nothing is added to them here.
            httppost.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
            
            httpresponse = httpclient.execute(httppost);
            
            // A 500 is parsed like a 200 because errors come back in the same JSON envelope, with
            // success false and the text in data.message. Any other status becomes an
            // HttpResponseException so that it reaches the catch below.
            if (httpresponse.getStatusLine().getStatusCode() == 200 || httpresponse.getStatusLine().getStatusCode() == 500){
                String response = EntityUtils.toString(httpresponse.getEntity());
                
                JSONObject jsonObj = new JSONObject(response);
                // If the reply has no "success" key, the call counts as failed and data.message is
                // read instead. If that key is also missing, the JSONException falls to the
                // generic catch and the method returns a failed Response.
                boolean success = BaseWebServiceHelper.getSuccess(jsonObj);
                
                // if there was no error, there will be a token returned within the data
                String message = success ? BaseWebServiceHelper.getData(jsonObj).getString("token")
                					: BaseWebServiceHelper.getMessage(jsonObj);
                
                returnResponse = new Response(success, message);
                
            } else {
            	throw new HttpResponseException(httpresponse.getStatusLine().getStatusCode(), 
            			httpresponse.getStatusLine().getReasonPhrase());
            }

		} catch (HttpResponseException e){
			e.printStackTrace();
			// Only register passes the status line's text on to the caller. The other methods
			// replace it with the fixed text "Server error.".
			returnResponse = new Response(false, e.getMessage());
		} catch (Exception e){
			returnResponse = failure(e);
		}
		return returnResponse;
	}
	
	/**
	 * Requests the server to resend the token in the email and SMS
	 * @param email - the string email
	 * @param phoneNumber - the string phoneNumber
	 * @return Response object
	 */
	public Response resend(String email, String phoneNumber){
		Response returnResponse = null; 
		
		try{
			httpclient = new DefaultHttpClient();
            httppost = new HttpPost(ChatApp.SERVER_DOMAIN + "/api/auth/resend-code");
            
            // Both values are always sent, even when one is null or empty. The server decides
            // which one to use.
            nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("email", email));
            nameValuePairs.add(new BasicNameValuePair("phoneNumber", phoneNumber));
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            
            httpresponse = httpclient.execute(httppost);
            
            if (httpresponse.getStatusLine().getStatusCode() == 200 || httpresponse.getStatusLine().getStatusCode() == 500){
                String response = EntityUtils.toString(httpresponse.getEntity());
                
                JSONObject jsonObj = new JSONObject(response);
                
                boolean success = BaseWebServiceHelper.getSuccess(jsonObj);
                
                // server may return a message if errors occur
                // but no data will be returned if a success is returned
                String message = success ? null
				: BaseWebServiceHelper.getMessage(jsonObj);

                // On success the message is null, so test success rather than checking whether a
                // message exists.
                returnResponse = new Response(success, message);
            } else {
            	throw new HttpResponseException(httpresponse.getStatusLine().getStatusCode(), 
            			httpresponse.getStatusLine().getReasonPhrase());
            }
            
		} catch (HttpResponseException e){
			e.printStackTrace();
			// The HTTP status and reason phrase are dropped here. Callers only ever see this fixed
			// text.
			returnResponse = new Response(false, "Server error.");
		} catch (Exception e){
			returnResponse = failure(e);
		}
		
		return returnResponse; 
	}
	
	/**
	 * Logs in the user
	 * @param username - the string username
	 * @param password - the string password
	 * @return response object where the token is within the data
	 */
	public Response login(String username, String password){
		Response returnResponse = null;
		
		try{
			httpclient = new DefaultHttpClient();
            httppost = new HttpPost(ChatApp.SERVER_DOMAIN + "/api/auth/login");
            
            nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("username", username));
            nameValuePairs.add(new BasicNameValuePair("password", password));
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            
            httpresponse = httpclient.execute(httppost);
            
            if (httpresponse.getStatusLine().getStatusCode() == 200 || httpresponse.getStatusLine().getStatusCode() == 500){
            	
                String response = EntityUtils.toString(httpresponse.getEntity());
                
                JSONObject jsonObj = new JSONObject(response);
                boolean success = BaseWebServiceHelper.getSuccess(jsonObj);
                Log.i("Auth", "success: " + success);
                
                // if there was no error, there will be a token returned within the data
                String message = success ? BaseWebServiceHelper.getData(jsonObj).getString("token")
                					: BaseWebServiceHelper.getMessage(jsonObj);
                
                // On success the message holds the token from data.token. On failure it holds
                // data.message.
                returnResponse = new Response(success, message);
                
            } else {
            	throw new HttpResponseException(httpresponse.getStatusLine().getStatusCode(), 
            			httpresponse.getStatusLine().getReasonPhrase());
            }

		} catch (HttpResponseException e){
			e.printStackTrace();
			returnResponse = new Response(false, "Server error.");
		} catch (Exception e){
			returnResponse = failure(e);
		}
		return returnResponse; 
	}
	
	/**
	 * Login to the chat server using facebook credentials
	 * @param uid - facebook uid
	 * @param accessToken - facebook access token
	 * @return Response object
	 */
	public Response facebookLogin(String uid, String accessToken){
		Response returnResponse = null; 
		try{
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(ChatApp.SERVER_DOMAIN + "/api/faceBook/auth/login");
			
			nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("uid", uid));
            nameValuePairs.add(new BasicNameValuePair("access_token", accessToken));
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            
            httpresponse = httpclient.execute(httppost);
            
            if (httpresponse.getStatusLine().getStatusCode() == 200 || httpresponse.getStatusLine().getStatusCode() == 500){
                String response = EntityUtils.toString(httpresponse.getEntity());
                
                JSONObject jsonObj = new JSONObject(response);
                // The log line runs only after the body has parsed as JSON. A reply that isn't
                // JSON skips it and returns a failed Response.
                Log.i("uid", uid);
                boolean success = BaseWebServiceHelper.getSuccess(jsonObj);
                
                // if there was no error, the data object is returned
                Object message = success ? BaseWebServiceHelper.getData(jsonObj)
                					: BaseWebServiceHelper.getMessage(jsonObj);
                
                // Unlike the other methods, a successful reply carries the whole data object
                // rather than a token string. Callers must cast it to JSONObject when success is
                // true.
                returnResponse = new Response(success, message);
            } else {
            	throw new HttpResponseException(httpresponse.getStatusLine().getStatusCode(), 
            			httpresponse.getStatusLine().getReasonPhrase());
            }

		} catch (HttpResponseException e){
			e.printStackTrace();
			returnResponse = new Response(false, "Server error.");
		} catch (Exception e){
			returnResponse = failure(e);
		}
		return returnResponse; 
	}
	
	/**
	 * Registers a facebook account using fb credentials and a username and a password
	 * @param uid - fb uid
	 * @param accessToken - fb token
	 * @param username
	 * @param password
	 * @param promoCode
	 * @return response object
	 */
	public Response facebookRegister(String uid, String accessToken, String username, String password, String promoCode){
		Response returnResponse = null; 
		
		try{
			httpclient = new DefaultHttpClient();
            httppost = new HttpPost(ChatApp.SERVER_DOMAIN + "/api/faceBook/auth/register");
            
            // All five pairs are always added, promo_code included, whether or not the caller
            // supplied one.
            nameValuePairs = new ArrayList<NameValuePair>(5);
            nameValuePairs.add(new BasicNameValuePair("uid", uid));
            nameValuePairs.add(new BasicNameValuePair("access_token", accessToken));
            nameValuePairs.add(new BasicNameValuePair("username", username));
            nameValuePairs.add(new BasicNameValuePair("password", password));
            nameValuePairs.add(new BasicNameValuePair("promo_code", promoCode));
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            
            httpresponse = httpclient.execute(httppost);
            
            if (httpresponse.getStatusLine().getStatusCode() == 200 || httpresponse.getStatusLine().getStatusCode() == 500){
                String response = EntityUtils.toString(httpresponse.getEntity());
                
                JSONObject jsonObj = new JSONObject(response);
                
                boolean success = BaseWebServiceHelper.getSuccess(jsonObj);                
                Log.i("FacebookRegister", "success: " + success);
                
                // if there was no error, there will be a token returned within the data
                String message = success ? BaseWebServiceHelper.getData(jsonObj).getString("token")
                					: BaseWebServiceHelper.getMessage(jsonObj);
                
                // As in login, the message is data.token on success and data.message on failure.
                returnResponse = new Response(success, message);
            } else {
            	throw new HttpResponseException(httpresponse.getStatusLine().getStatusCode(), 
            			httpresponse.getStatusLine().getReasonPhrase());
            }

		} catch (HttpResponseException e){
			e.printStackTrace();
			returnResponse = new Response(false, "Server error.");
		} catch (Exception e){
			returnResponse = failure(e);
		}
		return returnResponse; 
	}
	
	/**
	 * Verifies the user's account using a captcha
	 * @param captcha - the string captcha
	 * @return Response object containing the auth token string within the data
	 */
	public Response verify(String captcha){
		Response returnResponse = null;
		
		try{
			httpclient = new DefaultHttpClient();
            httppost = new HttpPost(ChatApp.SERVER_DOMAIN + "/api/auth/verify");
            
            nameValuePairs = new ArrayList<NameValuePair>(1);
            // No auth token goes with this request; the captcha alone identifies the account. The
            // token comes back in data.token.
            nameValuePairs.add(new BasicNameValuePair("captcha", captcha));
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            
            httpresponse = httpclient.execute(httppost);
            
            if (httpresponse.getStatusLine().getStatusCode() == 200 || httpresponse.getStatusLine().getStatusCode() == 500){
                String response = EntityUtils.toString(httpresponse.getEntity());
                JSONObject jsonObj = new JSONObject(response);
                
                boolean success = BaseWebServiceHelper.getSuccess(jsonObj);
                
                // if there was no error, there will be a token returned within the data
                String message = success ? BaseWebServiceHelper.getData(jsonObj).getString("token")
                					: BaseWebServiceHelper.getMessage(jsonObj);
                
                returnResponse = new Response(success, message);
                
            } else {
            	throw new HttpResponseException(httpresponse.getStatusLine().getStatusCode(), 
            			httpresponse.getStatusLine().getReasonPhrase());
            }

		} catch (HttpResponseException e){
			e.printStackTrace();
			returnResponse = new Response(false, "Server error.");
		} catch (Exception e){
			returnResponse = failure(e);
		}
		return returnResponse; 
	}
	
	/**
	 * Recover a password
	 * @param field - username, email, etc...
	 * @param value - the associated value to look for. should be unique
	 * @return Response
	 */
	public Response recover(String field, String value){
		Response returnResponse = null; 
		
		try{
			httpclient = new DefaultHttpClient();
            httppost = new HttpPost(ChatApp.SERVER_DOMAIN + "/api/auth/recover");
            
            nameValuePairs = new ArrayList<NameValuePair>(1);
            // The caller's field name becomes the form key itself. For example,
            // recover("username", "jdoe") posts username=jdoe. An unexpected key is rejected only
            // by the server.
            nameValuePairs.add(new BasicNameValuePair(field, value));
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            
            httpresponse = httpclient.execute(httppost);
            
            if (httpresponse.getStatusLine().getStatusCode() == 200 || httpresponse.getStatusLine().getStatusCode() == 500){
                String response = EntityUtils.toString(httpresponse.getEntity());
                JSONObject jsonObj = new JSONObject(response);
                
                boolean success = BaseWebServiceHelper.getSuccess(jsonObj);
                
                // if there was an error, a message is returned. you can determine if error occured based on value of 'success'
                String message = success ? null : BaseWebServiceHelper.getMessage(jsonObj);
                
                // On success the message is null, since the reply carries no data to read.
                returnResponse = new Response(success, message);
                
            } else {
            	throw new HttpResponseException(httpresponse.getStatusLine().getStatusCode(), 
            			httpresponse.getStatusLine().getReasonPhrase());
            }

		} catch (HttpResponseException e){
			e.printStackTrace();
			returnResponse = new Response(false, "Server error.");
		} catch (Exception e){
			returnResponse = failure(e);
		}
		return returnResponse;
	}
}
