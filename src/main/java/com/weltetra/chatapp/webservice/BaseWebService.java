/*
 * Implements the web service API by handing each call to a helper for its area (files,
 * authorization, contacts, messages, moments, profile), after a connectivity check. Every method
 * first calls isAirplaneModeOn. When it reports no connected network, the method returns null
 * without creating a helper. Otherwise it builds a fresh helper and returns that helper's
 * Response. The class has no fields and each helper instance is made per call and then dropped, so
 * the methods can be called in any order. Callers must treat a null Response as the offline case,
 * apart from any failure the helper reports.
 */
package com.weltetra.chatapp.webservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.weltetra.chatapp.ChatApp;
import com.weltetra.chatapp.webservice.helpers.AuthorizationHelper;
import com.weltetra.chatapp.webservice.helpers.ContactsHelper;
import com.weltetra.chatapp.webservice.helpers.FileHelper;
import com.weltetra.chatapp.webservice.helpers.MessagesHelper;
import com.weltetra.chatapp.webservice.helpers.MomentsHelper;
import com.weltetra.chatapp.webservice.helpers.ProfileHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * The base web service class that contains the main support for all web sevice
 * calls. It contains all the web service call API needed by the user interface
 * For call implementations, see the helper classes.
 * 
 * @see ContactsHelper
 * @see FileHelper
 * @see MessagesHelper
 * 
 */
public class BaseWebService implements IWebService {
	/**
	 * A null result here means the device had no connected network and no upload was attempted.
	 * Only a non-null Response comes from FileHelper.
	 */
	@Override
	public Response uploadFile(String filepath) {
		return isAirplaneModeOn() ? null : new FileHelper().uploadFile(filepath);
	}
	
	@Override
	public Response getFileURL(String filename) {
		return isAirplaneModeOn() ? null : new FileHelper().getFileURL(filename);
	}
	
	@Override
	public Response getImage(String filename) {
		return isAirplaneModeOn() ? null : new FileHelper().getImage(filename);
	}
	
	/**
	 * Authorization calls go to AuthorizationHelper. Like the file calls, they take no chatToken
	 * argument.
	 */
	@Override
	public Response login(String username, String password) {
		return isAirplaneModeOn() ? null : new AuthorizationHelper().login(username, password);
	}
	
	@Override
	public Response facebookLogin(String uid, String facebook_token){
		return (isAirplaneModeOn()) ? null: new AuthorizationHelper().facebookLogin(uid, facebook_token);
	}
	
	@Override
	public Response facebookRegister(String uid, String facebook_token, String username, String password, String promoCode){
		return (isAirplaneModeOn()) ? null: new AuthorizationHelper().facebookRegister(uid, facebook_token, username, password, promoCode);
	}

	@Override
	public Response resend(String email, String phoneNumber) {
		return isAirplaneModeOn() ? null : new AuthorizationHelper().resend(email, phoneNumber);
	}
	
	/**
	 * The field list is passed through unchanged, so the caller chooses the parameter names and
	 * values.
	 */
	@Override
	public Response register(List<NameValuePair> fields) {
		return isAirplaneModeOn() ? null : new AuthorizationHelper().register(fields);
	}
	
	@Override
	public Response verify(String captcha) {
		return isAirplaneModeOn() ? null : new AuthorizationHelper().verify(captcha);
	}
	
	@Override
	public Response recover(String field, String value) {
		return isAirplaneModeOn() ?  null : new AuthorizationHelper().recover(field, value);
	}
	
	/**
	 * All seven arguments, including the filters map, go to ContactsHelper in the same order.
	 * Page, limit and maxDistance are not range-checked at this level.
	 */
	@Override
	public Response searchContacts(String searchType, String query,
			int page, int limit, String chatToken, int maxDistance, Map<String, String> filters) {
		return isAirplaneModeOn() ? null : new ContactsHelper().searchContacts(searchType, query, page, limit, chatToken, maxDistance, filters);
	}

	@Override
	public Response getBlockedUsers(int page, int limit, String chatToken) {
		return isAirplaneModeOn() ? null : new ContactsHelper().getBlockedUsers(page, limit, chatToken);
	}

	@Override
	public Response addContact(String contact_id, String chatToken) {
		return isAirplaneModeOn() ? null : new ContactsHelper().addContact(contact_id, chatToken);
	}

	@Override
	public Response deleteContact(String contact_id, String chatToken) {
		return isAirplaneModeOn() ? null : new ContactsHelper().deleteContact(contact_id, chatToken);
	}

	@Override
	public Response favoriteContact(String contact_id, String chatToken) {
		return isAirplaneModeOn() ? null : new ContactsHelper().favoriteContact(contact_id);
	}

	@Override
	public Response unfavoriteContact(String contact_id, String chatToken) {
		return isAirplaneModeOn() ? null : new ContactsHelper().unfavoriteContact(contact_id);
	}

	@Override
	public Response blockContact(String contact_id, String chatToken) {
		return isAirplaneModeOn() ? null : new ContactsHelper().blockContact(contact_id, chatToken);
	}
	
	@Override
	public Response unblockContact(String contact_id, String chatToken) {
		return isAirplaneModeOn() ? null : new ContactsHelper().unblockContact(contact_id, chatToken);
	}
	
	@Override
	public Response aliasContact(String contact_id, String alias,
			String chatToken) {
		return isAirplaneModeOn() ? null : new ContactsHelper().aliasContact(contact_id, alias);
	}
	
	/**
	 * Message calls go to MessagesHelper with chatToken as the last argument, matching the order
	 * in IWebService.
	 */
	@Override
	public Response openChats(int page, int limit, String chatToken) {
		return isAirplaneModeOn() ? null : new MessagesHelper().openChats(page, limit, chatToken);
	}
	
	@Override
	public Response closeChat(int chat_id, String contact_id, String chatToken) {
		return isAirplaneModeOn() ? null : new MessagesHelper().closeChat(chat_id, contact_id, chatToken);
	}
	
	@Override
	public Response getMessageHistory(int chat_id, int page,
			int limit, String chatToken) {
		return isAirplaneModeOn() ? null : new MessagesHelper().getMessageHistory(chat_id, page, limit, chatToken);
	}
	
	@Override
	public Response addMessage(int chat_id, String[] participants,
			String message, String media, String chatToken) {
		return isAirplaneModeOn() ? null : new MessagesHelper().addMessage(chat_id, participants, message, media, chatToken);
	}
	
	@Override
	public Response invite(int chat_id, String contact_id,
			String chatToken) {
		return isAirplaneModeOn() ? null : new MessagesHelper().invite(chat_id, contact_id, chatToken);
	}
	
	@Override
	public Response startTyping(String contact_id, String chatToken) {
		return isAirplaneModeOn() ? null : new MessagesHelper().startTyping(contact_id, chatToken);
	}
	
	@Override
	public Response stopTyping(String contact_id, String chatToken) {
		return isAirplaneModeOn() ? null : new MessagesHelper().stopTyping(contact_id, chatToken);
	}
	
	@Override
	public Response read(int chat_id, String chatToken) {
		return isAirplaneModeOn() ? null : new MessagesHelper().read(chat_id, chatToken);
	}
	
	/**
	 * Here chatToken comes first rather than last, and it keeps that position when handed to
	 * MomentsHelper. A reordering in either signature has to be mirrored in the other, or string
	 * arguments could silently swap, since several share the String type.
	 */
	@Override
	public Response searchMoments(String chatToken, String username, int page,
			int limit, String searchType, String sortBy, int maxDistance) {
		return isAirplaneModeOn() ? null : new MomentsHelper().searchMoments(chatToken, username, page, limit, searchType, sortBy, maxDistance);
	}
	
	@Override
	public Response addMoment(String name, String[] photos, String[] mention,
			String location, String chatToken) {
		return isAirplaneModeOn() ? null : new MomentsHelper().addMoment(name, photos, mention, location, chatToken);
	}
	
	@Override
	public Response deleteMoment(int moment_id, String chatToken) {
		return isAirplaneModeOn() ? null : new MomentsHelper().deleteMoment(moment_id, chatToken);
	}
	
	@Override
	public Response addMomentComment(int moment_id, String contact_id,
			String message, String chatToken) {
		return isAirplaneModeOn() ? null : new MomentsHelper().addMomentComment(moment_id, contact_id, message, chatToken);
	}
	
	@Override
	public Response deleteMomentComment(int moment_id, int moment_comment_id,
			String chatToken) {
		return isAirplaneModeOn() ? null : new MomentsHelper().deleteMomentComment(moment_id, moment_comment_id, chatToken);
	}
	
	@Override
	public Response likeMoment(int moment_id, String chatToken) {
		return isAirplaneModeOn() ? null : new MomentsHelper().likeMoment(moment_id, chatToken);
	}
	
	@Override
	public Response unlikeMoment(int moment_id, String chatToken) {
		return isAirplaneModeOn() ? null : new MomentsHelper().unlikeMoment(moment_id, chatToken);
	}
	
	@Override
	public Response blockMoment(int moment_id, String chatToken) {
		return isAirplaneModeOn() ? null : new MomentsHelper().blockMoment(moment_id, chatToken);
	}

	/**
	 * Profile calls go to ProfileHelper and follow the same pattern: null when offline, otherwise
	 * the helper's Response.
	 */
	@Override
	public Response getProfileInfo(String contactId, String chatToken) {
		return (isAirplaneModeOn()) ? null : new ProfileHelper().getProfileInfo(contactId, chatToken);
	}
	
	/**
	 * Because usernames is a HashSet, it cannot hold duplicates, so each name reaches the helper
	 * at most once.
	 */
	@Override
	public Response getProfileInfos(HashSet<String> usernames, String chatToken){
		return (isAirplaneModeOn()) ? null : new ProfileHelper().getProfileInfos(usernames, chatToken);
	}

	@Override
	public Response getProfileProperty(String property, String chatToken) {
		return (isAirplaneModeOn()) ? null : new ProfileHelper().getProfileProperty(property, chatToken);
	}

	@Override
	public Response setProfileProperty(String property, String value, String chatToken) {
		return (isAirplaneModeOn()) ? null : new ProfileHelper().setProfileProperty(property, value, chatToken);
	}

	/**
	 * A null return means the request was never sent, so the account is left as it was.
	 */
	@Override
	public Response deactivateAccount(String chatToken) {
		return (isAirplaneModeOn()) ? null : new ProfileHelper().deactivateAccount(chatToken);
	}
	
	
	/*
	 * A function to detect if the airplane mode is on
	 */
	static public boolean isAirplaneModeOn() {
	    // Calls getSystemService on the object from ChatApp.getApp(), so that object must be
	    // non-null before any web call. The cast holds because CONNECTIVITY_SERVICE yields a
	    // ConnectivityManager.
	    ConnectivityManager connectivityManager = (ConnectivityManager) ChatApp.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mobileNwInfo = connectivityManager.getActiveNetworkInfo();
	    NetworkInfo activeNwInfo = connectivityManager.getActiveNetworkInfo();
	    // Returns false (online) as soon as a NetworkInfo reports connected. It returns true when
	    // getActiveNetworkInfo gives null, which Android does when no network is active, or when
	    // the network is not connected. So any loss of connectivity counts, not only airplane
	    // mode.
	    if ((mobileNwInfo !=null) && mobileNwInfo.isConnected())
	    	return false;
	    else if ((activeNwInfo !=null) && activeNwInfo.isConnected())
	    	return false;
	    else
	    	return true;
	}	
}
