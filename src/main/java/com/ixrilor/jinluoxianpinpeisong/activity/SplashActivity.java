/*
 * Decides what follows the splash screen. On first start a privacy dialog must be accepted. After
 * an upgrade, stored release notes are shown first. Every continuing path ends in
 * markVersionAndGoMain, which records the version, opens HomeWebActivity_ and finishes this
 * screen.
 */
package com.ixrilor.jinluoxianpinpeisong.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.ixrilor.jinluoxianpinpeisong.R;

import app.common.AppPaths;

import app.dialog.PrivacyDialog;

import app.util.PackageHelper;
import app.util.PrefsHelper;
import app.util.UpdateManager;

import base.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_splash)
public class SplashActivity extends BaseActivity {

    /**
     * The notes are shown only when the version changed, a version was recorded before and notes
     * exist. A fresh install stores 0, so it skips the alert. Dismissing the alert continues to
     * the main screen.
     */
    private void checkVersionUpdate() {
        long versionCode = PackageHelper.getVersionCode();
        long lastVersionCode = PrefsHelper.getLong("lastVersion", 0L);
        String versionInfo = PrefsHelper.getString("versionInformation", "");
        if (versionCode != lastVersionCode && lastVersionCode != 0 && versionInfo.length() > 0) {
            UpdateManager.showAlert(this, PrefsHelper.getString("versionInformation"), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    markVersionAndGoMain();
                }
            });
            return;
        }
        markVersionAndGoMain();
    }

    /**
     * The current version is stored first so the notes appear only once per upgrade.
     * FLAG_ACTIVITY_CLEAR_TOP is set on the launch.
     */
    private void markVersionAndGoMain() {
        long versionCode = PackageHelper.getVersionCode();
        PrefsHelper.putLong("lastVersion", versionCode);
        HomeWebActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
        finish();
    }

    private void showPrivacyDialog() {
        PrivacyDialog.Builder builder = new PrivacyDialog.Builder(this);
        // Link type 0 opens the service agreement page and type 1 the privacy policy page, both in
        // WebViewActivity restricted to this package.
        builder.setLinkListener(new PrivacyDialog.Builder.LinkListener() {
            @Override
            public void onLink(int type) {
                if (type == 0) {
                    Intent intent = new Intent(SplashActivity.this, WebViewActivity.class);
                    intent.putExtra("url", AppPaths.psBaseUrl + "/app/android/xpps_fwxy.html");
                    intent.putExtra("title", "服务协议");
                    intent.setPackage(getPackageName());
                    startActivity(intent);
                }
                if (type == 1) {
                    Intent intent = new Intent(SplashActivity.this, WebViewActivity.class);
                    intent.putExtra("url", AppPaths.psBaseUrl + "/app/android/xpps_private_policy.html");
                    intent.putExtra("title", "隐私政策");
                    intent.setPackage(getPackageName());
                    startActivity(intent);
                }
            }
        });
        builder.setChoiceListener(new PrivacyDialog.ChoiceListener() {
            @Override
            public void onChoice(int index) {
                // Only index 1 stores consent and continues. Any other choice finishes without
                // storing, so the dialog returns on the next launch.
                if (index == 1) {
                    PrefsHelper.putBoolean("is_first_start", false);
                    checkVersionUpdate();
                } else {
                    finish();
                }
            }
        });
        builder.show();
    }

    @AfterViews
    void launchNext() {
        boolean isFirst = PrefsHelper.getBoolean("is_first_start", true);
        if (isFirst) {
            showPrivacyDialog();
        } else {
            checkVersionUpdate();
        }
    }
}
