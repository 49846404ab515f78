/*
 * Helpers that act as the user on Robolectric's dialogs: polling until the app reaches a state,
 * reading and confirming the latest alert, and completing an OAuth login against the social
 * server. Background work posts results to the main looper, so every step idles that looper before
 * it checks.
 */
package cn.melrinex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import oauth.common.OAuthDialog;
import oauth.provider.SocialNetwork;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.social.SocialServer;

/** What the tests share: waiting for the app, OK on the latest alert, and the user on a login page. */
final class UserSteps {
    private UserSteps() {
    }

    /**
     * Up to 1000 rounds of idling, checking and sleeping 10 ms, about ten seconds in all, before
     * the test fails.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Throws ClassCastException if the latest dialog is not an AlertDialog.
     */
    static String alertMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * Idling after the click lets the dialog's follow-up work run before the caller continues.
     */
    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user approves the page the open login dialog loaded; its WebView then sees the redirect. */
    static void approveLogin(SocialNetwork sn) throws InterruptedException {
        OAuthDialog dialog = null;
        // Keeps the last OAuth dialog in the shown list; with none, login stays null and the next
        // line throws.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof OAuthDialog) dialog = (OAuthDialog) d;
        // Copied to a final local so the lambdas below can use it.
        OAuthDialog login = dialog;
        // The WebView is taken as the first child of the dialog's content view.
        WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // Tencent uses OAuth 1.0a, so a verifier for the page's request token is appended; the
        // others get the redirect URI with the token in the fragment and a 86400 s lifetime, which
        // the expiry test relies on.
        String redirect = sn == SocialNetwork.Tencent
                ? page + "&oauth_verifier=" + SocialServer.authorize(page.getQueryParameter("oauth_token"))
                : page.getQueryParameter("redirect_uri") + "#access_token=" + SocialServer.grant(page.getHost()) + "&expires_in=86400";
        // No real navigation happens, so the app's WebViewClient is handed the redirect directly.
        shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        await(() -> app.isLogin(sn) && !login.isShowing());
    }
}
