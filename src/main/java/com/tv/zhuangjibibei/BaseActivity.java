/*
 * Base activity that hides the window title; the feature is requested before super.onCreate,
 * because window features must be set before any content is added.
 */
package com.tv.zhuangjibibei;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class BaseActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
    }
}
