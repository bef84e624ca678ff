/*
 * Applies UI changes to the update dialog for numeric messages from the dialog and its download
 * listener: 555 when a download starts, 5 to redraw progress, 55 on failure, 55555 after the
 * update's file is handed over and 5555 after the store app's. Each end state makes the log and
 * skip button focusable again, hides and zeroes the progress bar, and brings back buttons
 * according to the dialog's static flags.
 */
package com.dalsaria.update.view;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

class UpdateDialogHandler extends Handler {

    final UpdateDialog dialog;

    UpdateDialogHandler(UpdateDialog dialog) {
        // super() binds this handler to the looper of the thread that builds it, here the dialog's
        // field initializer.
        super();
        this.dialog = dialog;
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 555:

                // While downloading, the log and skip button lose focusability and both choice
                // buttons are gone, leaving the progress bar.
                dialog.contentView.setFocusable(false);
                dialog.skipButton.setFocusable(false);

                dialog.progressBar.setVisibility(View.VISIBLE);
                dialog.leftButton.setVisibility(View.GONE);
                dialog.rightButton.setVisibility(View.GONE);

                break;
            case 5555:

                // Store app downloaded: its button is relabelled and focused; a later click opens
                // its detail page once the app is installed.
                dialog.contentView.setFocusable(true);
                dialog.skipButton.setFocusable(true);

                dialog.progressBar.setVisibility(View.GONE);
                dialog.progressBar.setProgress(0);

                if (UpdateDialog.showLeftButton) {
                    dialog.leftButton.setVisibility(View.VISIBLE);
                }

                dialog.rightButton.setVisibility(View.VISIBLE);
                dialog.rightButton.setText("前往示例商店更新");
                dialog.rightButton.requestFocus();

                break;
            case 5:
                dialog.progressBar.setProgress(dialog.progress);
                break;

            case 55:

                dialog.contentView.setFocusable(true);
                dialog.skipButton.setFocusable(true);

                dialog.progressBar.setVisibility(View.GONE);
                dialog.progressBar.setProgress(0);

                // A failed store download keeps the store label; a failed update relabels the left
                // button for retry, or focuses the store button when the left one is hidden.
                if (dialog.marketDownload) {
                    Toast.makeText(dialog.activity, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();

                    if (UpdateDialog.showLeftButton) {
                        dialog.leftButton.setVisibility(View.VISIBLE);
                    }

                    dialog.rightButton.setVisibility(View.VISIBLE);
                    dialog.rightButton.setText("前往示例商店更新");
                    dialog.rightButton.requestFocus();
                } else {

                    Toast.makeText(dialog.activity, "更新失败，请稍后重试", Toast.LENGTH_SHORT).show();

                    if (!UpdateDialog.hideMarketButton) {
                        dialog.rightButton.setVisibility(View.VISIBLE);
                    }

                    if (UpdateDialog.showLeftButton) {
                        dialog.leftButton.setVisibility(View.VISIBLE);
                        dialog.leftButton.setText("重试");
                        dialog.leftButton.requestFocus();
                    } else {
                        dialog.rightButton.requestFocus();
                    }
                }

                break;
            case 55555:

                dialog.contentView.setFocusable(true);
                dialog.skipButton.setFocusable(true);

                dialog.progressBar.setVisibility(View.GONE);
                dialog.progressBar.setProgress(0);

                if (!UpdateDialog.hideMarketButton) {
                    dialog.rightButton.setVisibility(View.VISIBLE);
                }

                if (UpdateDialog.showLeftButton) {
                    dialog.leftButton.setVisibility(View.VISIBLE);
                }

                // The label is reset even when the left button is hidden; showLeftButton is false
                // only together with a shown store button, so focus always lands on a visible
                // button.
                dialog.leftButton.setText("立即更新");
                (UpdateDialog.showLeftButton ? dialog.leftButton : dialog.rightButton).requestFocus();

                break;
        }
    }
}
