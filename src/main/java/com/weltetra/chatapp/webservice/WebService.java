package com.weltetra.chatapp.webservice;

/**
 * The App's web service layer. It returns the base implementation
 * of the web service API. It mainly acts as an accessor Facade
 * to the sub web service helpers.
 * 
 * @see BaseWebService
 *
 */
public class WebService {
	/**
	 * Returns the base web service that contains all the needed API calls
	 * 
	 * @return IWebService
	 * @see BaseWebService
	 */
	static public IWebService GetService() {
		return new BaseWebService();
	}
}
