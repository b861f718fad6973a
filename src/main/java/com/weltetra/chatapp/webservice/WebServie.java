package com.weltetra.chatapp.webservice;

import android.util.Log;

import com.weltetra.chatapp.ChatApp;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class WebServie
{
	public static final String DEV_DOMAIN = "http://dev-server.example";
	public static final String PROD_DOMAIN = "http://prod-server.example";
	
	// Argument names
	public static final String PARAM_PAGE = "page";
	public static final String PARAM_LIMIT = "limit";
	public static final String PARAM_PROPERTY = "property";
	public static final String PARAM_VALUE = "value";
	public static final String PARAM_TOKEN = "token";
	
	/**
	 * Contact web service URL and parameter names.
	 * 
	 */
	public static class ContactConstants {
		// Web services URL
		public static final String ACTION_SEARCH = "contacts/search";
		
		// Search Types
		public static final String TYPE_ALL = "all";
		public static final String TYPE_DISTANCE = "distance";
		
		// Argument names
		public static final String PARAM_SEARCH_TYPE = "type";
		public static final String PARAM_QUERY = "query";
		public static final String PARAM_MAX_DISTANCE = "distance";
		public static final String PARAM_GENDER = "equals[gender]";
		public static final String PARAM_INTEREST = "equals[interest]";
		public static final String PARAM_ONLY_PHOTO = "only_photo";
	}
	
	/**
	 * Moment web service URL and parameter names.
	 * 
	 */
	public static class MomentConstants {
		// Web services URL
		public static final String ACTION_SEARCH_MOMENTS = "moments/search";
		public static final String ACTION_ADD_MOMENT = "moments/add";
		public static final String ACTION_GET_MOMENT = "moments/get";
		
		// Argument names
		public static final String PARAM_SEARCH_TYPE = "type";
		public static final String PARAM_MAX_DISTANCE = "distance";
		public static final String PARAM_GENDER = "equals[gender]";
		public static final String PARAM_SORT_BY = "sort";
		
		public static final String PARAM_NAME = "name";
		public static final String PARAM_PHOTO = "photos[0]";
		public static final String PARAM_LATITUDE = "latitude";
		public static final String PARAM_LONGITUDE = "longitude";
	}
	
	/**
	 * Profile web service URL and parameter names.
	 * 
	 */
	public static class ProfileConstants {		
		// Web services URL
		public static final String ACTION_GET_INFO = "profile/get_info";
		public static final String ACTION_GET_INFOS = "profile/get_infos";
		public static final String ACTION_GET_PROPERTY = "profile/get_property";
		public static final String ACTION_SET_PROPERTY = "profile/set_property";
		public static final String ACTION_DELETE = "profile/delete";
		
		// Argument names
		public static final String PARAM_BIRTHDAY = "birthday";
	}
	
	//WS Constants
	public static final String SERVER_DOMAIN = ChatApp.SERVER_DOMAIN;

	//WS fields
	private ArrayList<NameValuePair> postFields;
	private ArrayList<NameValuePair> urlQuery;
	private HttpClient httpClient;
	private HttpRequestBase httpRequest;
	private HttpResponse httpResponse;
	private String url;
	private int statusCode;
	private String responseData;
	private Method method;
	private String action;
	
	
	// WS Response handling
	
	/**
	 * An abstract class for response handling.
	 *
	 */
	public static abstract class ResponseHandler {
		private WebServie ws;
		
		public WebServie getWs() {
			return ws;
		}
		public void setWs(WebServie ws) {
			this.ws = ws;
		}
	}
	
	/**
	 * HTTP request methods
	 *
	 */
	public enum Method {		
		GET, POST
	};
	
	/**
	 * Sets WS action
	 * @param action Action URL
	 * @return WebServie
	 */
	public WebServie setAction(String action) {
		this.action = action;
		return this;
	}
	
	/**
	 * Sets the HTTP Mthod.
	 * @param method Http method
	 * @return WebServie
	 * @see Method
	 */
	public WebServie setMethod(Method method) {
		this.method = method;
		return this;
	}
	
	/**
	 * Add post argument
	 * @param key Argument name
	 * @param value Argument value
	 * @return WebServie
	 */
	public WebServie addPostField(String key, Object value) {
		if (postFields == null)
			postFields = new ArrayList<NameValuePair>();
		postFields.add(new BasicNameValuePair(key, value.toString()));
		return this;
	}
	
	/**
	 * Add query argument
	 * @param key Argument name
	 * @param value Argument value
	 * @return WebServie
	 */
	public WebServie addUrlQuery(String key, Object value) {
		if (urlQuery == null)
			urlQuery = new ArrayList<NameValuePair>();
		urlQuery.add(new BasicNameValuePair(key, value.toString()));
		return this;
	}
	
	/**
	 * Builds the final web service call
	 * with the added arguments
	 * @return WebServie
	 */
	@SuppressWarnings("deprecation")
	public WebServie build() {
		
		// creating URL
		httpClient = new DefaultHttpClient();
		url = String.format("%s/api/%s%s", SERVER_DOMAIN, action, 
				(urlQuery!=null && urlQuery.size() > 0) ? "?" + URLEncodedUtils.format(urlQuery, "UTF-8") : "");
		
		// making request
		httpRequest = (method == Method.GET)
				? new HttpGet(url) 
				: new HttpPost(url);
		
		// adding post fields
		if (method == Method.POST && postFields != null) {
			try {
				((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(postFields, "UTF-8"));				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// log
		Log.i("WebServie", url);
				
		return this;
	}
	
	/**
	 * Gets build request.
	 * @return HttpRequestBase
	 */
	public HttpRequestBase getHttpRequest() {
		return httpRequest;
	}
	
	/**
	 * Return http status code of the executed response.
	 * @return
	 */
	public int getStatusCode() {
		return statusCode;
	}
	
	/**
	 *  Get the executed to URL
	 * @return
	 */
	public String getURL() {
		return url;
	}
	
	/**
	 * Gets response data <code>String(text, links, json)</code>
	 * @return
	 */
	public String getResponseData() {
		return responseData;
	}
	
	/**
	 * Checks if there is valid response. A response object is checked
	 * and a <code>bool</code> is passed.
	 * @return
	 */
	public boolean hasResponse() {
		return httpResponse != null;
	}
	
	/**
	 * Checks if the executed response failed. A response object is checked
	 * and a <code>bool</code> is passed.
	 * @return
	 */
	public boolean failed() {
		int code = httpResponse.getStatusLine().getStatusCode();
		return (code >= 400);
	}
	
	/**
	 * Checks if the executed response is success. A response object is checked
	 * and a <code>bool</code> is passed.
	 * @return
	 */
	public boolean success() {
		int code = httpResponse.getStatusLine().getStatusCode();
		return (code >= 200 && code <= 300);
	}
	
	/**
	 * Executes built URL.
	 * @throws Exception
	 */
	public void execute() throws Exception {
		if (httpClient == null || action == null || httpRequest == null) 
			throw new Exception("Incomplete request! Required: action, method, parameters(optional)");
		
		httpResponse = httpClient.execute(httpRequest);
		if (httpResponse != null) {
			statusCode = httpResponse.getStatusLine().getStatusCode();
			responseData = EntityUtils.toString(httpResponse.getEntity());
		}
	}
}
