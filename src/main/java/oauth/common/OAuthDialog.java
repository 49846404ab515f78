/*
 * Runs OAuth 1 and OAuth 2 logins inside a dialog that holds a WebView and reports the token
 * obtained. For OAuth 1, oAuthLogin requests a request token. oAuthListener receives it, stores
 * the pair and loads the authorize page. Each page start passes its URL to a UrlListener, which
 * pulls out the verifier and requests the access token; that reply also lands in oAuthListener.
 * For OAuth 2, oAuth2Login loads the authorize URL and takes the access token straight from a
 * redirect URL. The isStop flag is set on dismiss and cleared by each login call, so callbacks
 * that arrive late return without acting.
 */
package oauth.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.melrinex.android.R;

import java.net.URLDecoder;
import java.util.Map;
import java.util.Map.Entry;

import oauth.provider.SocialNetwork;
import oauth.utils.ContentParser;

public class OAuthDialog extends Dialog {
	/**
	 * Shared layout params that make the WebView fill the dialog's whole content area.
	 */
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
	private WebView webView;

	private UrlListener urlListener;

	private ProgressDialog spinner;

	/**
	 * Prefix for every failure toast; each failure site appends its own short reason to it.
	 */
	private String errorText;
	private String successText;
	/**
	 * Set only by oAuthLogin and read by oAuthListener, so the OAuth 2 path never touches it.
	 */
	private OAuthBase oAuthBase;
	private SocialNetwork socialNetwork;
	/**
	 * True from dismiss until the next login call; every callback checks it before showing a toast
	 * or reporting a token.
	 */
	private boolean isStop = false;

	public OAuthDialog(Context context) {
		super(context);
	}

	public void setUrlListener(UrlListener urlListener) {
		this.urlListener = urlListener;
	}

	public void setResultListener(ResultListener resultListener) {
		this.resultListener = resultListener;
	}

	private ResultListener resultListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		errorText = getContext().getString(R.string.str_login_fail_due_to);
		successText = getContext().getString(R.string.str_login_success);
		spinner = new ProgressDialog(getContext());
		spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		spinner.setMessage(getContext().getResources().getString(
				R.string.str_loading));
		// Cancelling the spinner, for example with the back key, closes the whole dialog, and the
		// dismiss listener then stops loading and sets isStop.
		spinner.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dismiss();
			}
		});
		webView = new WebView(getContext());
		webView.setBackgroundResource(R.drawable.sharp_background_white);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load, so a page with a bad certificate is
				// never shown.
				handler.cancel();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The spinner shows on each page start, redirects included, and is hidden again in
				// onPageFinished.
				spinner.show();
				Log.i("OAuth Dialog", "load Url: " + url);
				// Every page start, redirects included, goes to the current UrlListener; the login
				// methods install the listener that watches for the verifier or the token.
				if (urlListener != null) {
					urlListener.onRedirect(url);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				spinner.dismiss();
			}

		});

		webView.setLayoutParams(FILL);

		// Android requires window features to be requested before setContentView, or it throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(webView);

		WindowManager m = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高

		android.view.WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值

		// Example: on a 1280x720 display the dialog becomes 1152 high and 684 wide, since the
		// casts truncate the products.
		p.height = (int) (d.getHeight() * 0.9); // 高度设置为屏幕的0.9
		p.width = (int) (d.getWidth() * 0.95); // 宽度设置为屏幕的0.95
		// An alpha of 0.9 makes the dialog slightly see-through.
		p.alpha = 0.9f;
		p.dimAmount = 0.0f; // 设置黑暗度
		getWindow().setAttributes(p); // 设置生效
		getWindow().setGravity(Gravity.CENTER); // 设置靠什么位置

		this.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Set first so late redirects and listener callbacks see the stop and return.
				// The WebView is only stopped, not destroyed: onCreate does not run again, so a
				// later login on this dialog loads its page into the same WebView.
				isStop = true;
				webView.stopLoading();
				spinner.dismiss();
			}
		});
	}

	/**
	 * show() runs first because the first show triggers onCreate, and onCreate is what creates the
	 * WebView used on the next line.
	 */
	public void loadUrl(String Url) {
		this.show();
		webView.loadUrl(Url);
	}

	/**
	 * Starts the OAuth 1 flow; an OAuthException from the request-token call becomes an error
	 * toast unless the dialog was already dismissed.
	 */
	public void oAuthLogin(SocialNetwork socialNetwork, OAuthBase oAuthBase,
			ResultListener resultListener) {
		this.show();
		this.oAuthBase = oAuthBase;
		this.socialNetwork = socialNetwork;
		this.resultListener = resultListener;
		// Cleared after show so that a dialog reused after a dismiss accepts callbacks again.
		isStop = false;
		try {
			// oAuthListener is attached before the request starts; it handles the request-token
			// reply and loads the authorize page.
			oAuthBase.setOAuthListener(oAuthListener);
			oAuthBase.retrieveRequestToken();
			setUrlListener(new UrlListener() {

				@Override
				public void onRedirect(String url) {
					// A URL without parameters parses to an empty map and is ignored.
					Map<String, String> content = ContentParser.parse(url);
					if (!content.isEmpty()) {
						for (Entry<String, String> entry : content.entrySet()) {
							Log.i("OAuth Reply", entry.getKey() + "="
									+ entry.getValue());
						}
						// when get verifier
						if (isStop)
							return;
						// The verifier is read from the oauth_verifier key of the parsed redirect URL.
						if (content.containsKey(OAuthBase.OAuthVerifierKey)) {// oauth verifier
							String verifier = content.get(OAuthBase.OAuthVerifierKey);
							try {
								// The verifier is stored first, then the access token is
								// requested; the reply reaches oAuthListener under the AccessToken
								// flag.
								oAuthBase.setVerifier(verifier);
								oAuthBase.retrieveAccessToken();
							} catch (OAuthException e) {
								// failed to get access token;
								e.printStackTrace();
								Toast.makeText(getContext(),
										errorText + "get access token error", Toast.LENGTH_SHORT)
										.show();
							}
						}
					}
				}
			});
			// The spinner covers the wait for the request token until the authorize page finishes
			// loading.
			spinner.show();
		} catch (OAuthException e1) {
			if (isStop)
				return;
			Toast.makeText(getContext(),
					errorText + "get request token error", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Starts the OAuth 2 flow: there is no token request step, because the token is read directly
	 * from a redirect URL that carries an access_token parameter.
	 */
	public void oAuth2Login(SocialNetwork socialNetwork,
			OAuth2Base oAuth2Base, ResultListener resultListener) {
		this.show();
		isStop = false;
		this.socialNetwork = socialNetwork;
		this.resultListener = resultListener;
		spinner.show();
		try {
			String url = oAuth2Base.getAuthorizeUrl();

			setUrlListener(new UrlListener() {

				@Override
				public void onRedirect(String url) {
					Map<String, String> content = ContentParser.parse(url);
					for (Entry<String, String> entry : content.entrySet()) {
						Log.i("OAuth2 Reply", entry.getKey() + "="
								+ entry.getValue());
					}
					// Parameters are logged even after dismiss; this check guards only the token
					// reporting.
					if (isStop)
						return;
					if (content.containsKey("access_token")) {
						String responseString = content.get("access_token");
						// Example: a token that arrives as abc%2Bdef is passed on as abc+def.
						responseString = URLDecoder.decode(responseString);
						// OAuth 2 has no token secret, so the second half of the pair is null.
						TokenPair accessTokenPair = new TokenPair(
								responseString, null);
						if (OAuthDialog.this.resultListener != null) {
							OAuthDialog.this.resultListener.onSuccess(
									OAuthDialog.this.socialNetwork,
									accessTokenPair);
						}
						Toast.makeText(getContext(), successText,
								Toast.LENGTH_SHORT).show();
						// Dismissing sets isStop, so any later redirects from the same page are
						// ignored.
						dismiss();
					}
				}
			});
			// The listener is installed before the load, so the very first page start already
			// reaches it.
			loadUrl(url);
		} catch (OAuthException e) {
			if (isStop)
				return;
			Toast.makeText(getContext(),
					errorText + "Can't get authorize url.", Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Receives the URL of each page the WebView starts loading.
	 */
	public interface UrlListener {
		public void onRedirect(String url);
	}

	/**
	 * Implemented by the caller to receive the token when a login succeeds; it is called before
	 * the success toast and dismiss.
	 */
	public interface ResultListener {
		/**
		 * Called when a token has been obtained from the social network.
		 */
		public void onSuccess(SocialNetwork socialNetwork,
				TokenPair accessTokenPair);
	}

	/**
	 * Handles the replies to both OAuth 1 requests and tells them apart by the operation's flag: a
	 * request token leads to the authorize page, and an access token is stored, reported, and
	 * closes the dialog.
	 */
	Listener oAuthListener = new Listener() {

		@Override
		public void onFinished(Operation<?> operation,
				Map<String, String> response) {
			// The flag tells which step finished; a null (failed request) or empty response counts
			// as failure for either step.
			if (operation.getFlag() == OAuthFlag.RequestToken) {
				if (response != null && !response.isEmpty()) {
					if (isStop)
						return;
					// Example: the reply {oauth_token=t1, oauth_token_secret=s1} gives the pair
					// (t1, s1) and an authorize URL built from t1.
					TokenPair requestPair = new TokenPair(
							response.get("oauth_token"),
							response.get("oauth_token_secret"));
					oAuthBase.setRequestTokenPair(requestPair);
					String url = oAuthBase
							.getAuthorizeUrl(response.get("oauth_token"));
					Log.i("OAuth", "Auth RequestToken, URL=" + url);
					loadUrl(url);
				} else {
					if (isStop)
						return;
					Toast.makeText(getContext(),
							errorText + "get request token error!",
							Toast.LENGTH_SHORT).show();
				}
			} else if (operation.getFlag() == OAuthFlag.AccessToken) {
				if (response != null && !response.isEmpty()) {
					for (Entry<String, String> entry : response.entrySet()) {
						Log.i("OAuth", entry.getKey() + "=" + entry.getValue());
					}
					if (isStop)
						return;
					// A non-empty reply that lacks either key does nothing: no toast is shown and
					// the dialog stays open.
					if (response.containsKey("oauth_token")
							&& response.containsKey("oauth_token_secret")) {
						TokenPair accessTokenPair = new TokenPair(
								response.get("oauth_token"),
								response.get("oauth_token_secret"));
						oAuthBase.setAccessTokenPair(accessTokenPair);
						if (resultListener != null) {
							resultListener.onSuccess(socialNetwork,
									accessTokenPair);
						}
						Toast.makeText(getContext(), successText,
								Toast.LENGTH_SHORT).show();
						dismiss();
					}

				} else {
					if (isStop)
						return;
					Toast.makeText(getContext(),
							errorText + "get access token error!",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

}
