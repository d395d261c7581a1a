/*
 * Robolectric tests of the first start. The splash shows PrivacyDialog: agreeing opens the home
 * page and is remembered, refusing closes the splash, and the dialog's two links open
 * WebViewActivity. show prints each step as [screen] text, so a run reads as a transcript of the
 * screens.
 */
package com.ixrilor.jinluoxianpinpeisong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.ixrilor.jinluoxianpinpeisong.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.common.AppPaths;
import app.dialog.PrivacyDialog;
import app.util.PrefsHelper;

/**
 * The launch job, as a user goes through it. It is also the app's start: it prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends StandInTest {

    private static void show(String screen, String text) {
        System.out.println("[" + screen + "] " + text);
    }

    private SplashActivity_ splash;

    /**
     * Starts a fresh splash into the field so the test can check that it finishes, and returns its
     * dialog after checking that it is showing.
     */
    private PrivacyDialog startSplashWithDialog() {
        splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());
        show("splash", ((TextView) dialog.findViewById(R.id.tv_title)).getText() + ": "
                + ((TextView) dialog.findViewById(R.id.tvContent)).getText());
        return (PrivacyDialog) dialog;
    }

    @Test
    public void agreeingOpensTheHomePageAndLaterStartsSkipTheDialog() {
        PrivacyDialog dialog = startSplashWithDialog();
        show("splash", "the user taps " + dialog.confirmButton.getText());
        // Confirming starts the home page and finishes the splash.
        dialog.confirmButton.performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeWebActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The home page is built from the exact intent the splash started, so what it loads
        // follows from that intent.
        HomeWebActivity_ home = Robolectric.buildActivity(HomeWebActivity_.class, next).setup().get();
        String loaded = shadowOf(home.webView).getLastLoadedUrl();
        show("home", "the web view loads " + loaded);
        assertEquals(AppPaths.pswapBaseUrl, loaded);

        // A later start goes straight on: the latest dialog is still the first one, so no new
        // dialog appeared.
        SplashActivity_ again = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        show("splash", "a later start goes on to " + shadowOf(again).getNextStartedActivity().getComponent().getShortClassName());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusingClosesTheSplash() {
        PrivacyDialog dialog = startSplashWithDialog();
        show("splash", "the user taps " + dialog.cancelButton.getText());
        dialog.cancelButton.performClick();
        assertTrue(splash.isFinishing());
        // Refusing leaves is_first_start reading true, with true as the default, so no agreement
        // is recorded.
        assertTrue(PrefsHelper.getBoolean("is_first_start", true));
    }

    @Test
    public void theLinksOpenTheAgreementAndThePolicy() {
        PrivacyDialog dialog = startSplashWithDialog();
        TextView content = dialog.findViewById(R.id.tvContent);
        // The spans come in text order: the service agreement first, then the privacy policy.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        String[][] pages = {{"/app/android/xpps_fwxy.html", "服务协议"}, {"/app/android/xpps_private_policy.html", "隐私政策"}};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(content);
            Intent page = shadowOf(splash).getNextStartedActivity();
            show("splash", "the link opens " + page.getStringExtra("title") + " at " + page.getStringExtra("url"));
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(AppPaths.psBaseUrl + pages[i][0], page.getStringExtra("url"));
            assertEquals(pages[i][1], page.getStringExtra("title"));
            // Building the opened screen checks that the title extra becomes the activity title.
            WebViewActivity shown = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
            assertEquals(pages[i][1], shown.getTitle());
        }
    }
}
