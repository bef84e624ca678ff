/*
 * Activity that shows an available update and lets the user download it, get it through the store
 * app, or skip this version. Flags from the intent's UpdateInfo decide which buttons show, whether
 * skipping is allowed and what Back does. Starting a download sends a message to
 * UpdateDialogHandler; DownloadStatusListener then feeds progress, failure and completion back
 * through the shared progress field and the same handler, and CompletedFileOpener calls
 * onDownloadFinished to restore the buttons and open the APK. The listener and package receiver
 * are registered in onCreate and removed in onDestroy.
 */
package com.dalsaria.update.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsaria.update.R;
import com.dalsaria.update.bean.UpdateInfo;
import com.dalsaria.update.receiver.PackageInstallReceiver;
import com.tv.zhuangjibibei.util.ApkInstaller;
import com.tv.zhuangjibibei.util.ScreenSize;
import com.dalsaria.update.util.DownloadHelper;
import com.tv.zhuangjibibei.c.LayoutParamsUtils;
import com.tv.zhuangjibibei.c.ScreenUtils;
import com.dalsaria.blankdoor.downloader.DownloadConfig;
import com.dalsaria.blankdoor.downloader.observer.EntryObserver;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

public class UpdateDialog extends Activity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Holds this same instance, set in onCreate; used as the Context for library calls and read by
     * the handler for toasts.
     */
    UpdateDialog activity;

    TextView contentView;

    Button skipButton;
    Button leftButton;
    Button rightButton;

    UpdateProgressBar progressBar;

    /**
     * True when the current or last download is the store app rather than the update; decides
     * which message onDownloadFinished sends and how the handler shows a failure.
     */
    Boolean marketDownload = false;
    static public String detailUrl;
    /**
     * The three flags below are static, so they outlive a single dialog and are read by
     * UpdateDialogHandler through the class; onCreate sets them again from each intent.
     */
    private static Boolean forceUpdate = false;
    static Boolean hideMarketButton;
    static Boolean showLeftButton = true;

    private PackageInstallReceiver packageReceiver = new PackageInstallReceiver();
    /**
     * Replaced in onCreate by the intent's extra; the listener and handler read its download URLs,
     * and the skip button reads its code.
     */
    UpdateInfo updateInfo = new UpdateInfo();

    /* ----------------------- handle Msg ----------------------*/

    Handler handler = new UpdateDialogHandler(this);

    /* ----------------------- add download event listener ----------------------*/

    private EntryObserver downloadListener = new DownloadStatusListener(this);

    /**
     * Last download percentage, written by DownloadStatusListener and shown by the handler's
     * message 5.
     */
    int progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update);
        // The window size is scaled from a 672 by 730 design through ScreenSize.
        getWindow().setLayout(ScreenSize.scaleWidth(672), ScreenSize.scaleHeight(730));

        activity = this;

        // The caller must supply an UpdateInfo under "apkMessage"; every later step reads it.
        updateInfo = (UpdateInfo) getIntent().getSerializableExtra("apkMessage");
        detailUrl = updateInfo.getDetailUrl();

        // "1" forces the update (no skip button, warning text shown, Back also stops the checker)
        // and "0" clears it; any other value keeps whatever an earlier dialog left in the static
        // flag.
        switch (updateInfo.getUpdateMdl()) {
            case "0":
                forceUpdate = false;
                break;
            case "1":
                forceUpdate = true;
                break;
        }

        // Reset first so an earlier dialog's false does not carry over; "0" hides the store
        // button, "1" shows both buttons, and any other value shows only the store button.
        showLeftButton = true;
        switch (updateInfo.getIsMktUpt()) {
            case "0":
                hideMarketButton = true;
                break;
            case "1":
                hideMarketButton = false;
                break;
            default:
                hideMarketButton = false;
                showLeftButton = false;
                break;
        }

        // Receives package-added broadcasts for the "package" scheme until onDestroy unregisters
        // it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        activity.registerReceiver(packageReceiver, filter);

        // Runs after the flags above, which it reads, and before the download listener is added,
        // since the listener writes to progressBar.
        initViews();

        // register download event listener
        DownloadConfig.getInstance(activity).addListener(downloadListener);
    }

    /**
     * Lays out every view in code with sizes scaled from the design, fills the texts from
     * updateInfo, routes clicks and focus changes to this activity, and picks which buttons show
     * and which one gets first focus.
     */
    @SuppressLint("SetTextI18n")
    private void initViews() {
        RelativeLayout rlTop = (RelativeLayout) findViewById(R.id.rl_top);
        LinearLayout rlBotton = (LinearLayout) findViewById(R.id.rl_bottom);
        LinearLayout tvDivider = (LinearLayout) findViewById(R.id.tv_divider);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        TextView tvContentTitle = (TextView) findViewById(R.id.content_title);
        contentView = (TextView) findViewById(R.id.tv_content);
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        TextView tvSize = (TextView) findViewById(R.id.tv_size);
        TextView tvTs = (TextView) findViewById(R.id.tv_ts);

        skipButton = (Button) findViewById(R.id.btn_gone);
        leftButton = (Button) findViewById(R.id.btn_left);
        rightButton = (Button) findViewById(R.id.btn_right);
        progressBar = (UpdateProgressBar) findViewById(R.id.update_progress_bar);

        rlTop.setLayoutParams(LayoutParamsUtils.createLayoutParams(0, 0, LayoutParams.WRAP_CONTENT, 596));
        // The bottom bar sits under the top area at a scaled height of 163.
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenSize.scaleHeight(163));
        rlParams.addRule(RelativeLayout.BELOW, R.id.rl_top);
        rlBotton.setLayoutParams(rlParams);

        tvTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tvTitle.setTextSize(ScreenUtils.scaleSize(39));
        RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsTitle.setMargins(0, ScreenSize.scaleHeight(36), 0, 0);
        paramsTitle.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tvTitle.setLayoutParams(paramsTitle);

        RelativeLayout.LayoutParams paramsDivider = new RelativeLayout.LayoutParams(ScreenSize.scaleWidth(548), 1);
        paramsDivider.addRule(RelativeLayout.BELOW , R.id.tv_title);
        paramsDivider.setMargins(0, 10, 0, 0);
        paramsDivider.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Alpha 80 of 255 keeps the divider line faint.
        tvDivider.getBackground().setAlpha(80);
        tvDivider.setLayoutParams(paramsDivider);

        tvContentTitle.setTextSize(ScreenUtils.scaleSize(31));
        RelativeLayout.LayoutParams paramsContentTitle = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsContentTitle.addRule(RelativeLayout.BELOW , R.id.tv_divider);
        paramsContentTitle.setMargins(ScreenSize.scaleWidth(54), ScreenSize.scaleHeight(22), ScreenSize.scaleWidth(54), 0);
        tvContentTitle.setLayoutParams(paramsContentTitle);
        tvContentTitle.setText("更新内容");

        contentView.setTextSize(ScreenUtils.scaleSize(31));
        RelativeLayout.LayoutParams paramsContent = new RelativeLayout.LayoutParams(ScreenSize.scaleWidth(548),ScreenSize.scaleHeight(255));
        paramsContent.addRule(RelativeLayout.BELOW, R.id.content_title);
        paramsContent.setMargins(ScreenSize.scaleWidth(54), ScreenSize.scaleHeight(5), ScreenSize.scaleWidth(54), 0);
        contentView.setLayoutParams(paramsContent);
        contentView.setText(updateInfo.getUpdateLog());
        // Scrolling movement with focusability lets the update log scroll by key; its focus also
        // swaps its background in onFocusChange.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        contentView.setPadding(ScreenSize.scaleWidth(18), ScreenSize.scaleHeight(10), ScreenSize.scaleWidth(22), ScreenSize.scaleHeight(10));
        contentView.setFocusable(true);
        contentView.setOnFocusChangeListener(this);


        tvVersion.setTextSize(ScreenUtils.scaleSize(30));
        RelativeLayout.LayoutParams paramsVersion = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsVersion.addRule(RelativeLayout.BELOW, R.id.tv_content);
        paramsVersion.setMargins(ScreenSize.scaleWidth(54), ScreenSize.scaleHeight(5), ScreenSize.scaleWidth(45), 0);
        tvVersion.setLayoutParams(paramsVersion);
        tvVersion.setText("版本：" + updateInfo.getNewVersion());

        tvSize.setTextSize(ScreenUtils.scaleSize(30));
        RelativeLayout.LayoutParams paramsSize = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsSize.addRule(RelativeLayout.BELOW, R.id.tv_version);
        paramsSize.setMargins(ScreenSize.scaleWidth(54), 0, ScreenSize.scaleWidth(45), 0);
        tvSize.setLayoutParams(paramsSize);
        tvSize.setText("大小：" + updateInfo.getSize());

        skipButton.setTextSize(ScreenUtils.scaleSize(26));
        RelativeLayout.LayoutParams paramsSkip = new RelativeLayout.LayoutParams(ScreenSize.scaleWidth(226), ScreenSize.scaleHeight(114));
        paramsSkip.addRule(RelativeLayout.BELOW, R.id.tv_size);
        // The negative top margin pulls the skip button 13 scaled pixels up toward the size line.
        paramsSkip.setMargins(ScreenSize.scaleWidth(31), ScreenSize.scaleHeight(-13), ScreenSize.scaleWidth(45), 0);
        skipButton.setLayoutParams(paramsSkip);
        skipButton.setOnClickListener(this);
        skipButton.setOnFocusChangeListener(this);

        // A forced update offers no skip; the warning text below is shown in its place.
        if (forceUpdate) {
            skipButton.setVisibility(View.GONE);
        }

        tvTs.setTextSize(ScreenUtils.scaleSize(26));
        RelativeLayout.LayoutParams paramsTs = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsTs.addRule(RelativeLayout.BELOW, R.id.tv_size);
        paramsTs.setMargins(0, ScreenSize.scaleHeight(48), 0, 0);
        paramsTs.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tvTs.setLayoutParams(paramsTs);
        tvTs.setText("更新至最新版才能使用");
        // Drawn above the skip button, which is anchored below the same size line.
        tvTs.bringToFront();

        if (!forceUpdate) {
            tvTs.setVisibility(View.GONE);
        }

        leftButton.setTextSize(ScreenUtils.scaleSize(30));
        LayoutParams paramsAcc = new LayoutParams(ScreenSize.scaleWidth(318), ScreenSize.scaleHeight(126));
        leftButton.setLayoutParams(paramsAcc);
        leftButton.setOnClickListener(this);
        leftButton.setOnFocusChangeListener(this);

        rightButton.setTextSize(ScreenUtils.scaleSize(30));
        LayoutParams paramsDzs = new LayoutParams(ScreenSize.scaleWidth(318), ScreenSize.scaleHeight(126));
        rightButton.setLayoutParams(paramsDzs);
        rightButton.setOnClickListener(this);
        rightButton.setOnFocusChangeListener(this);

        if (!hideMarketButton) {
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
        }

        // First focus goes to the left button, or to the store button when the left one is hidden.
        if (showLeftButton) {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.requestFocus();
        } else {
            leftButton.setVisibility(View.GONE);
            rightButton.requestFocus();
        }

        /* ----------------------- progress bar ----------------------*/

        LinearLayout.LayoutParams pb_para = new LinearLayout.LayoutParams(ScreenSize.scaleWidth(568), ScreenSize.scaleHeight(28));
        progressBar.setLayoutParams(pb_para);
        progressBar.setProgressTextSize(ScreenUtils.scaleSize(30));
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.btn_left) {

            MobclickAgent.onEvent(activity, "click_gengxin_download");

            // The left button always downloads the update itself, also when the handler has
            // relabelled it after a failure or a finished download.
            marketDownload = false;
            startDownload(marketDownload);

        } else if (id == R.id.btn_gone) {

            MobclickAgent.onEvent(activity, "click_gengxin_skip");

            /* ----------------------- 跳过本次版本更新 如果需要直接关闭立即finish即可 ----------------------*/

            SharedPreferences preferencesSkip = getSharedPreferences("isSkip", Context.MODE_PRIVATE);
            SharedPreferences.Editor editorSkip = preferencesSkip.edit();
            // Skipped version codes pile up as one comma-separated string: starting from "",
            // skipping code 12 stores ",12" and then code 15 gives ",12,15"; a repeated code is
            // appended again.
            String skips = preferencesSkip.getString("skip", "");
            editorSkip.putString("skip", skips + "," + String.valueOf(updateInfo.getCode()));
            editorSkip.apply();

            // The dialog closes without downloading anything.
            finish();

        } else if (id == R.id.btn_right) {

            MobclickAgent.onEvent(activity, "click_gengxin_market");

            // When the store app is absent it is downloaded like an update with marketDownload
            // set; otherwise its detail screen is opened with the update's detail URL.
            if (!isAppInstalled(activity, "com.dalvino")) {
                marketDownload = true;
                startDownload(marketDownload);

                Toast.makeText(activity, "正在下载示例商店", Toast.LENGTH_SHORT).show();

            } else {
                Intent detail = new Intent();
                detail.setAction("com.dalvino.action.act.detail");
                detail.putExtra("url", updateInfo.getDetailUrl());
                detail.putExtra("transfer", "DBUpdate");
                detail.setPackage("com.dalvino");
                startActivity(detail);
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Focused buttons get black text and unfocused ones white; the log view swaps a focus
        // background instead, cleared with resource 0.
        if (view == leftButton) {
            if (b) {
                leftButton.setTextColor(Color.BLACK);
            } else {
                leftButton.setTextColor(Color.WHITE);
            }
        } else if (view == rightButton) {
            if (b) {
                rightButton.setTextColor(Color.BLACK);
            } else {
                rightButton.setTextColor(Color.WHITE);
            }
        } else if (view == skipButton){
            if (b) {
                skipButton.setTextColor(Color.BLACK);
            } else {
                skipButton.setTextColor(Color.WHITE);
            }
        } else if (view == contentView) {
            if (b) {
                contentView.setBackgroundResource(R.drawable.app_list_focus);
            } else {
                contentView.setBackgroundResource(0);
            }
        }
    }

    /**
     * 判断某个app是否安装
     */
    private boolean isAppInstalled(Context context, String packageName)
    {
        // Scans every installed package and compares names ignoring case; returns false when none
        // matches.
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> list = pm.getInstalledPackages(0);
        for(int i = 0; i < list.size(); i++)
        {
            PackageInfo packageInfo = list.get(i);
            if(packageInfo.packageName.equalsIgnoreCase(packageName))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /* ----------------------- download manager ----------------------*/

    protected void startDownload(boolean market) {
        // Only a true result from DownloadHelper sends 555, which hides the buttons and shows the
        // progress bar; on false the dialog stays as it is.
        if (DownloadHelper.startDownload(activity, updateInfo, market)) {
            Message msg = new Message();
            msg.what = 555;
            handler.sendMessage(msg);
        }
    }

    /**
     * Called by CompletedFileOpener; restores the buttons through 55555 for the update or 5555 for
     * the store app, then opens the APK with ApkInstaller.
     */
    void onDownloadFinished(File apkFile) {
        if (!marketDownload) {
            Message msg = new Message();
            msg.what = 55555;
            handler.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.what = 5555;
            handler.sendMessage(msg);
        }

        ApkInstaller.openApkFile(activity, apkFile, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back without repeat is consumed and closes the dialog; a held Back with repeat count
        // above 0 is also consumed but does nothing; other keys go to Activity.
        boolean r = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            if (!forceUpdate) {
                finish();
            } else {
                // Closing a forced update also stops the checker 100 ms later through
                // ServiceStopTask.
                finish();
                Handler handler = new Handler();
                handler.postDelayed(new ServiceStopTask(this), 100);
            }
        } else {
            r = super.onKeyDown(keyCode, event);
        }

        return r;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in onCreate.
        activity.unregisterReceiver(packageReceiver);
        // unregister download event listener
        DownloadConfig.getInstance(activity).removeListener(downloadListener);
    }
}
