/*
 * Base activity that hides the title bar and hands itself to PushManager on creation. It also
 * reports each resume and pause to both MobclickAgent and TCAgent, so subclasses are tracked
 * without extra code.
 */
package com.tv.zhuangjibibei;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.dalsaria.msg.push.core.PushManager;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

public class TrackedBaseActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //无title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to run before any content view is set, so it comes first.
        super.onCreate(savedInstanceState);
        //将当前页面交给推送模块
        PushManager.getInstance().startDispatch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Pages are reported under the subclass's simple name.
        TCAgent.onPageStart(this, getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPageEnd uses the same simple name as onPageStart in onResume, so the two calls pair
        // up.
        MobclickAgent.onPause(this);
        TCAgent.onPageEnd(this, getClass().getSimpleName());
    }

}
