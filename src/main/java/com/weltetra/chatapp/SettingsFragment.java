/*
 * Shows the settings screen: it wires each settings button to an activity launch, a logout or an
 * in-app web overlay. init binds the buttons from the inflated view and attaches their click
 * listeners. The social buttons share one method, dialog, which builds a full-width dialog holding
 * a WebView and loads one of the four URL constants into it. A nested WebViewClient watches
 * finished pages to redirect and to hide the loading indicator that dialog shows before loading.
 * The dialog and WebView fields always point at the most recently opened overlay.
 */
package com.weltetra.chatapp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.settings.AboutActivity;
import com.weltetra.chatapp.settings.MyAccountActivity;
import com.weltetra.chatapp.settings.ProfileActivity;
import com.weltetra.chatapp.settings.SettingsGeneralActivity;
import com.weltetra.chatapp.uk.R;

public class SettingsFragment extends BaseFragment {
	private Button btnLogout, btnProfile, btnAccount, btnGeneral, btnAbout,btnCloseOverlay;
	private Button btnLikeFacebook, btnFollowInstagram, btnFollowTwitter,btnFollowTumblr,btnViewMoments;
	private View loading;
	private final String URL_FACEBOOK = "http://www.facebook.com/plugins/like.php?href=https%3A%2F%2Fwww.facebook.com%2Fexampleapp&width&layout=standard&action=like&show_faces=true&share=true&height=80";
	private final String URL_INSTAGRAM = "https://instagram.com/oauth/authorize/?client_id=YOUR_INSTAGRAM_CLIENT_ID&redirect_uri=https://instagram.com/exampleapp&response_type=token";
	private final String URL_TWITTER = "https://twitter.com/intent/user?screen_name=exampleapp";
	private final String URL_TUMBLR = "http://platform.tumblr.com/v1/follow_button.html?button_type=1&tumblelog=exampleapp&color_scheme=dark";
	private User user;
	private WebView webView;
	/**
	 * Replaced on every dialog call; the close button's listener reads this field at click time,
	 * so it dismisses whichever dialog was opened last.
	 */
	Dialog dialog;

	/**
	 * Passes the title, the content layout and the action bar layout to BaseFragment; the meaning
	 * of the trailing 4 is defined there.
	 */
	public SettingsFragment() {
		super("Settings", R.layout.fragment_settings,
				R.layout.actionbar_top_settings, 4);
	}

	@Override
	public void init(View view) {
		btnLogout = (Button) view.findViewById(R.id.btn_logout);
		btnProfile = (Button) view.findViewById(R.id.btn_my_profile);
		btnAccount = (Button) view.findViewById(R.id.btn_my_account);
		btnGeneral = (Button) view.findViewById(R.id.btn_general);
		btnAbout = (Button) view.findViewById(R.id.btn_about);
		loading = view.findViewById(R.id.loading_indicator);
		btnLikeFacebook=(Button)view.findViewById(R.id.btn_like_facebook);
		btnFollowInstagram=(Button)view.findViewById(R.id.btn_follow_instagram);
		btnFollowTwitter=(Button)view.findViewById(R.id.btn_follow_twitter);
		btnFollowTumblr=(Button)view.findViewById(R.id.btn_follow_tumblr);
		btnViewMoments=(Button)view.findViewById(R.id.btn_my_moments);
		// Read once when the view is bound, so a later change to the app's user is not seen here
		// until init runs again.
		user = ChatApp.getApp().getMyUser();
		btnViewMoments.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  // The moments screen gets the logged-in username from the app, not from the user
				  // field above, and opens with a slide-in from the right.
				  Intent i = new Intent(getApplicationContext(),MomentsActivity.class);
				  i.putExtra("username", ChatApp.getApp().getUsername());
				  startActivity(i);
				  getActivity().overridePendingTransition(R.anim.animation_slide_from_right, R.anim.animation_slide_to_left); 	
				}
		});
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				// Hands the host activity and the loading view to the app-wide logout, so that the
				// indicator on this screen can show progress.
				ChatApp.getApp().logout(getHomeActivity(), loading, false);
			}
		});
		btnProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openProfileSettings();
			}
		});
		btnAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAccountSettings();
			}
		});
		btnGeneral.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGeneralSettings();
			}
		});
		btnAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAbout();
			}
		});
		// The four social buttons differ only in the URL constant they pass to dialog, which opens
		// it in an overlay inside the app.
		btnLikeFacebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialog(URL_FACEBOOK);
			}
		});
		btnFollowInstagram.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialog(URL_INSTAGRAM);
			}
		});
		btnFollowTwitter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialog(URL_TWITTER);
			}
		});
		btnFollowTumblr.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialog(URL_TUMBLR);
			}
		});

	}


	/**
	 * Each open* helper builds an explicit intent for one settings activity and launches it
	 * through BaseFragment's two-argument startActivity.
	 */
	private void openProfileSettings() {
		Intent i = new Intent(getApplicationContext(),ProfileActivity.class);
		startActivity(i, true);
	}

	private void openAccountSettings() {
		Intent i = new Intent(getApplicationContext(),MyAccountActivity.class);
		startActivity(i, true);
	}

	private void openGeneralSettings() {
		Intent i = new Intent(getApplicationContext(),SettingsGeneralActivity.class);
		startActivity(i, true);
	}

	private void openAbout() {
		Intent i = new Intent(getApplicationContext(),AboutActivity.class);
		startActivity(i, true);
	}
	/**
	 * Builds a fresh dialog on each call, so tapping a social button twice creates two dialogs,
	 * and the fields then refer to the second one.
	 */
	public void dialog(String url){
		Display display = getActivity().getWindowManager().getDefaultDisplay();
        new Point();
        // Screen size in pixels drives both the WebView's initial zoom and the dialog's window
        // size below.
        int width = display.getWidth();
        int height = display.getHeight();
        
		dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.like_facebook_webview);
        // The close button lives in the dialog's own layout, so it can only be looked up after
        // setContentView.
        btnCloseOverlay = (Button)dialog.findViewById(R.id.btnCloseOverlay);
        btnCloseOverlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			dialog.dismiss();	
			}
		});
        webView = (WebView) dialog.findViewById(R.id.webView1);
        // JavaScript and script-opened windows are turned on because the loaded pages are
        // script-driven widgets rather than static documents.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // setInitialScale takes a percentage; on a 1080-pixel-wide screen, 1080*2/5 gives 432, so
        // the page starts at 432% zoom.
        webView.setInitialScale(width*2/5);
        // Shown before the load starts; only MyWebViewClient.onPageFinished hides it again.
        showLoading();
        // The client must be set before loadUrl, or the first page's finish would not reach the
        // callback that hides the indicator.
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(url);
    
        dialog.setCancelable(true);
        dialog.show();
        // The size is set after show because the window's layout is applied at that point; on a
        // 1920-pixel-high screen the height is 1920 - 320 = 1600 pixels.
        dialog.getWindow().setLayout(width,height - height/6);
	}
	/**
	 * Non-static inner class, so it can call the fragment's hideLoading once a page finishes.
	 */
	public class MyWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from loading that URL itself; only URLs containing
			// this substring are held back, and all others load in place.
			return url.contains("something");
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			// After the popup-close page, the like page is loaded again; hideLoading is skipped
			// here, and the indicator clears when that reloaded page finishes through the else
			// branch.
			if(url.startsWith("https://www.facebook.com/plugins/close_popup.php#_=_")){
				// After the like popup closes, go back to the like page
				String redirectUrl="http://www.facebook.com/plugins/like.php?href=https%3A%2F%2Fwww.facebook.com%2Fexampleapp&width&layout=standard&action=like&show_faces=true&share=true&height=80";
				view.loadUrl(redirectUrl);
				}
			else {
				// When a page under the authorize prefix finishes, the fixed authorize URL is
				// requested again, and the indicator is still hidden below.
				if(url.startsWith("https://instagram.com/oauth/authorize/?client_id=")){
					String redirectUrl="https://instagram.com/oauth/authorize/?client_id=YOUR_INSTAGRAM_CLIENT_ID&redirect_uri=https://instagram.com/exampleapp&response_type=token";
					view.loadUrl(redirectUrl);
				}
				super.onPageFinished(view, url);
				hideLoading();
			}
		}
		
	}
	
}
