/*
 * Runs a web service call in the background and then dispatches on its outcome. onPostExecute
 * checks whether a response arrived, then whether it failed or succeeded, and calls onNoResponse,
 * onFail or onSuccess. Subclasses override these hooks, while the defaults log the result and show
 * toasts. A web service must be given through the constructor or setWebService before the task
 * runs.
 */
package com.weltetra.chatapp;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.weltetra.chatapp.utils.Utils;
import com.weltetra.chatapp.webservice.WebServie;

/** 
* A task to perform operations on the webservice and handle the result 
**/
public class WebServiceAsyncTask extends BaseAsyncTask
{
	/** Web service to be executed **/
	private WebServie webService;

	public WebServiceAsyncTask(Context ctx, String desc)
	{
		super(ctx, desc);
	}
	
	public WebServiceAsyncTask(WebServie ws, Context ctx, String desc)
	{
		super(ctx, desc);
		this.webService = ws;
	}

	public WebServie getWebService()
	{
		return webService;
	}

	public void setWebService(WebServie webService)
	{
		this.webService = webService;
	}

	@Override
	protected Object doInBackground(Object... params)
	{		
		try
		{
			// Exceptions are printed rather than thrown, so onPostExecute still runs. It reads the
			// outcome from the web service object, not from the null result.
			this.getWebService().execute();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public void onNoResponse()
	{
		Toast.makeText(context, "Check internet connection", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onSuccess()
	{
		Log.i("Http Success", this.getWebService().getStatusCode() + ": " + this.getWebService().getResponseData());
	}

	@Override
	public void onFail()
	{
		// Only status 500 shows a toast, using the server's error message or a generic text when
		// none can be extracted.
		if(this.getWebService().getStatusCode() == 500)
		{
			String errorMsg = Utils.getErrorMessage(this.getWebService().getResponseData());
			Toast.makeText(context, errorMsg == null ? "Something went wrong." : errorMsg, Toast.LENGTH_SHORT).show();
		}
		
		Log.i("Http Fail", this.getWebService().getStatusCode() + ": " + this.getWebService().getResponseData());
	}

	@Override
	public void onFinish()
	{

	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		super.onPostExecute(result);
		
		if(this.getWebService().hasResponse())
		{
			// failed is checked before success. If neither holds, no hook runs.
			if(this.getWebService().failed())
			{
				this.onFail();
			}
			else if(this.getWebService().success())
			{
				this.onSuccess();
			}
		}
		else
		{
			this.onNoResponse();
		}
	}
}
