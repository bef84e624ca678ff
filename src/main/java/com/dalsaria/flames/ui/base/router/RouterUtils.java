/*
 * Turns a RouterInfo description into an Intent and launches it. routerToApp asks parseRouterInfo
 * for the Intent, then picks how to deliver it from the start type. parseRouterInfo needs a
 * non-empty package name. It shapes the Intent by intent type as a package-scoped launch, a data
 * URI or an explicit component, then adds categories, flags and typed extras. getBundle builds the
 * values for nested bundle extras. When no Intent can be built, only a log line is written.
 */
package com.dalsaria.flames.ui.base.router;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalsaria.flames.provider.bll.application.ProviderApplication;
import com.dalsaria.flames.provider.dal.util.LogUtils;

import java.util.List;

public class RouterUtils {

    private static final String TYPE_STRING = "string";
    private static final String TYPE_INT = "int";
    private static final String TYPE_LONG = "long";
    private static final String TYPE_BOOLEAN = "boolean";
    private static final String TYPE_BUNDLE = "bundle";

    /**
     * Start type 0 checks that an activity resolves and adds FLAG_ACTIVITY_NEW_TASK, so a
     * non-activity context can start it. Type 1 sends the Intent as a broadcast, and type 2 starts
     * it with no resolve check or added flag. Any other start type does nothing.
     * ActivityNotFoundException is logged and SecurityException is caught with no action.
     */
    public static void routerToApp(Context context, RouterInfo routerInfo) {
        Intent intent = parseRouterInfo(routerInfo);
        if (intent != null) {
            try {
                switch (routerInfo.getStartType()){
                    // start the activity only if something can handle the intent
                    case 0: {
                        // MATCH_DEFAULT_ONLY only counts activities that declare CATEGORY_DEFAULT,
                        // which is what startActivity itself needs for implicit intents.
                        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (intent != null && resolveInfo != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                        break;
                    }
                    case 1: {
                        context.sendBroadcast(intent);
                        break;
                    }
                    case 2: {
                        context.startActivity(intent);
                        break;
                    }
                }
            } catch (ActivityNotFoundException e) {
                LogUtils.e(RouterUtils.class.getSimpleName(), "播放器跳转失败！");
            } catch (SecurityException e) {

            }
        } else {
            LogUtils.e(RouterUtils.class.getSimpleName(), "播放器跳转失败！");
        }
    }

    /**
     * Returns null when extra is null or its package name is empty. When a package name is
     * present, getActionObject must not be null, because getActionString is called on it
     * unconditionally.
     */
    private static Intent parseRouterInfo(RouterInfo extra) {
        if (extra == null) {
            return null;
        }
        String[] categorys;
        String packageName = extra.getPackageName();
        categorys = extra.getCategory();
        Integer flags = extra.getFlags();
        if (!TextUtils.isEmpty(packageName)) {
            RouterInfo.ActionInfo actionObject = extra.getActionObject();
            String action = actionObject.getActionString();
            Intent intent = new Intent();
            if (!TextUtils.isEmpty(action)) {
                intent.setAction(action);
            }
            // Intent types other than 1, 2 and 3 leave the Intent with only its action, plus any
            // categories, flags and extras added below.
            switch (extra.getIntentType()) {
                case 1: {
                    // without an action, fall back to the package's launch intent
                    if (TextUtils.isEmpty(action)) {
                        PackageManager packageManager = ProviderApplication.getInstance().getApplication().getPackageManager();
                        Intent tmp = packageManager.getLaunchIntentForPackage(packageName);
                        if (tmp != null) {
                            // The replaced Intent carried no action, since this branch runs only
                            // when action is empty, so nothing set earlier is lost.
                            intent = tmp;
                        }
                    }
                    // setPackage limits resolution to packageName, including on the launch intent
                    // taken from the package manager.
                    intent.setPackage(packageName);
                    break;
                }
                case 2: {
                    String actionUri = actionObject.getActionUri();
                    intent.setData(Uri.parse(actionUri));
                    break;
                }
                case 3: {
                    String component = actionObject.getComponentString();
                    // The component string is used as the class name inside packageName.
                    intent.setComponent(new ComponentName(packageName, component));
                    break;
                }
            }
            if (categorys != null && categorys.length > 0) {
                for (String s : categorys) {
                    intent.addCategory(s);
                }
            }
            // setFlags replaces any flags already on the Intent, such as those from a launch
            // intent, instead of adding to them. Zero or negative values leave them untouched, and
            // routerToApp may still add FLAG_ACTIVITY_NEW_TASK afterwards.
            if (flags != null && flags > 0) {
                intent.setFlags(flags);
            }
            // Each extra is converted by its vtype, and entries with an empty or unknown vtype are
            // skipped. For example, vtype "int" with value "42" makes getIntExtra(key, ...) return
            // 42. A non-numeric int or long value throws NumberFormatException, which propagates
            // out of routerToApp because parsing runs before its try block. parseBoolean yields
            // true only for "true" in any letter case.
            List<RouterInfo.PactData> args = extra.getArgs();
            if (args != null && !args.isEmpty()) {
                for (RouterInfo.PactData pactData : args) {
                    String vtype = pactData.getVtype();
                    if (!TextUtils.isEmpty(vtype)) {
                        switch (vtype) {
                            case TYPE_STRING: {
                                intent.putExtra(pactData.getKey(), pactData.getValue());
                                break;
                            }
                            case TYPE_INT: {
                                intent.putExtra(pactData.getKey(), Integer.parseInt(pactData.getValue()));
                                break;
                            }
                            case TYPE_BOOLEAN: {
                                intent.putExtra(pactData.getKey(), Boolean.parseBoolean(pactData.getValue()));
                                break;
                            }
                            case TYPE_LONG: {
                                intent.putExtra(pactData.getKey(), Long.valueOf(pactData.getValue()));
                                break;
                            }
                            case TYPE_BUNDLE: {
                                intent.putExtra(pactData.getKey(), getBundle(pactData.getBundleValue()));
                            }
                        }
                    }
                }
            }
            return intent;
        }
        return null;
    }

    /**
     * Only string, int and boolean entries are put in the bundle, and long or nested bundle
     * entries are skipped. The list must not be null, because it is iterated directly.
     */
    private static Bundle getBundle(List<RouterInfo.PactData> list) {
        Bundle bundle = new Bundle();
        for (RouterInfo.PactData pactData : list) {
            String vtype = pactData.getVtype();
            if (!TextUtils.isEmpty(vtype)) {
                switch (vtype) {
                    case TYPE_STRING: {
                        bundle.putString(pactData.getKey(), pactData.getValue());
                        break;
                    }
                    case TYPE_INT: {
                        bundle.putInt(pactData.getKey(), Integer.parseInt(pactData.getValue()));
                        break;
                    }
                    case TYPE_BOOLEAN: {
                        bundle.putBoolean(pactData.getKey(), Boolean.parseBoolean(pactData.getValue()));
                        break;
                    }
                }
            }
        }
        return bundle;
    }
}
