package com.tv.zhuangjibibei.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tv.zhuangjibibei.R;

public class ToastUtils {
    private static View toastView;

    public static void showToast(Context context, String message) {
        toastView = LayoutInflater.from(context).inflate(
                R.layout.toast_item, null);
        ((TextView) toastView.findViewById(R.id.toast_text)).setText(message);
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 17, 280);
        toast.setView(toastView);
        toast.show();
    }

}
