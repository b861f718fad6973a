/*
 * Declares every server call the app can make, grouped by area: files, authorization, contacts,
 * messages, moments and profile. Each method returns a Response. BaseWebService implements all of
 * them by delegating to per-area helpers and returns null when no network is connected. Every
 * method outside the file and authorization groups takes a chatToken argument.
 */
package com.weltetra.chatapp.webservice;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * An interface that specifies the API calls to make web service calls.
 * The methods return a Response object.
 * @see Response
 *
 */
public interface IWebService {
	/**
	 * uploadFile takes a filepath, while getFileURL and getImage take a filename.
	 */
	public abstract Response uploadFile(String filepath);
	public abstract Response getFileURL(String filename);
	public abstract Response getImage(String filename);
	
	public abstract Response login(String username, String password);
	public abstract Response facebookLogin(String uid, String facebook_token);
	public abstract Response facebookRegister(String uid, String facebook_token, String username, String password, String promoCode);
	public abstract Response resend(String email, String phoneNumber);
	/**
	 * register takes Apache HTTP NameValuePair entries rather than named arguments, so the caller
	 * picks the field names sent.
	 */
	public abstract Response register(List<NameValuePair> fields);
	public abstract Response verify(String captcha);
	public abstract Response recover(String field, String value);
	
	/**
	 * Paged calls take page and limit as plain ints, and the interface sets no range for them.
	 * Filters is a string-to-string map whose keys the caller supplies.
	 */
	public abstract Response searchContacts(String searchType, String query, int page, int limit, String chatToken, int maxDistance, Map<String, String> filters);
	public abstract Response getBlockedUsers(int page, int limit, String chatToken);
	public abstract Response addContact(String contact_id, String chatToken);
	public abstract Response deleteContact(String contact_id, String chatToken);
	public abstract Response favoriteContact(String contact_id, String chatToken);
	public abstract Response unfavoriteContact(String contact_id, String chatToken);
	public abstract Response blockContact(String contact_id, String chatToken);
	public abstract Response unblockContact(String contact_id, String chatToken);
	public abstract Response aliasContact(String contact_id, String alias, String chatToken);
	
	public abstract Response openChats(int page, int limit, String chatToken);
	public abstract Response closeChat(int chat_id, String contact_id, String chatToken);
	public abstract Response getMessageHistory(int chat_id, int page, int limit, String chatToken);
	/**
	 * Participants is an array of ids, and media travels as a separate string beside the message
	 * text.
	 */
	public abstract Response addMessage(int chat_id, String[] participants, String message, String media, String chatToken);
	public abstract Response invite(int chat_id, String contact_id, String chatToken);
	public abstract Response startTyping(String contact_id, String chatToken);
	public abstract Response stopTyping(String contact_id, String chatToken);
	public abstract Response read(int chat_id, String chatToken);
	
	/**
	 * searchMoments is the only method that puts chatToken first. Implementations must keep this
	 * order, as BaseWebService does.
	 */
	public abstract Response searchMoments(String chatToken, String username, int page, int limit, String searchType, String sortBy, int maxDistance);
	public abstract Response addMoment(String name, String[] photos, String[] mention, String location, String chatToken);
	public abstract Response deleteMoment(int moment_id, String chatToken);
	public abstract Response addMomentComment(int moment_id, String contact_id, String message, String chatToken);
	public abstract Response deleteMomentComment(int moment_id, int moment_comment_id, String chatToken);
	public abstract Response likeMoment(int moment_id, String chatToken);
	public abstract Response unlikeMoment(int moment_id, String chatToken);
	public abstract Response blockMoment(int moment_id, String chatToken);
	
	public abstract Response getProfileInfo(String contactId, String chatToken);
	/**
	 * The parameter type is HashSet rather than Set, so callers must pass that concrete class.
	 */
	public abstract Response getProfileInfos (HashSet<String> usernames, String chatToken);
	public abstract Response getProfileProperty(String property, String chatToken);
	public abstract Response setProfileProperty(String property, String value, String chatToken);
	public abstract Response deactivateAccount(String chatToken);
}
