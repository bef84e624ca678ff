package com.tv.zhuangjibibei.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.R;
import com.tv.zhuangjibibei.b.AppConfig;
import com.tv.zhuangjibibei.c.LayoutParamsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class ApkInstaller {
	private static boolean silentInstallEnabled = false;
	private static int silentState;

	private static String installTag = "in-" + "1";
	public static void installApk(final Context context, final File apkFile,
								  final String packageName) {
		if (apkFile.exists()) {
			if (!AppConfig.noInstaller && !(AppConfig.autoInstall && AppConfig.adbConnected)){
				openApkFile(context, apkFile, packageName);
			}
			else{
				startSilentInstall(context, apkFile, packageName);
			}
		}
	}

	public static void openApkFile(Context context, File apkFile, String packageName) {
		if (apkFile == null || !apkFile.exists()){
			return;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.fromFile(apkFile);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(uri,
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		} catch (Exception e) {
			if (silentState != 1) {
				startSilentInstall(context, apkFile, packageName);
			}
		}
	}

	public static void startSilentInstall(Context context, File apkFile, String packageName) {
		ApkInstallTask task = new ApkInstallTask(context, apkFile, packageName);
		new Thread(task).start();
	}

	public static void uninstallPackage(String packageName) {
		uninstallPackageAsync(packageName, true);
	}

	public static void uninstallPackageAsync(final String packageName, final boolean message) {
		new Thread(new Runnable() {
			public void run() {
				try {
					PackageInfo packageInfo = PackageUtils.getPackageInfo(packageName);
					if (packageInfo != null) {
						if (message) {
							MainActivity.getInstance().runOnUiThread(
									new Runnable() {
										public void run() {
											ToastUtils.showToast(MainActivity
															.getInstance(),
													statusTexts[AppConfig.languageIndex][0]);
										}
									});
						}
						Drawable icon = packageInfo.applicationInfo
								.loadIcon(MainActivity.getInstance()
										.getPackageManager());
						String name = packageInfo.applicationInfo.loadLabel(
								MainActivity.getInstance().getPackageManager()).toString();
						Runtime runtime = Runtime.getRuntime();
						Process sub = runtime
								.exec("setprop persist.service.adb.enable 1");
						sub.waitFor();
						Process child = runtime.exec("adb devices");
						child.waitFor();
						BufferedReader bufferedReader1 = new BufferedReader(
								new InputStreamReader(child.getInputStream()));
						BufferedReader bufferedReader2 = new BufferedReader(
								new InputStreamReader(child.getErrorStream()));
						StringBuilder sb1 = new StringBuilder();
						String line;
						while ((line = bufferedReader1.readLine()) != null) {
							sb1.append(line);
						}
						while ((line = bufferedReader2.readLine()) != null) {
							sb1.append(line);
						}
						String ss = sb1.toString();
						int id = ss.indexOf("emulator-5554");
						if (id >= 0) {
							String cmd = "adb -s emulator-5554 uninstall "
									+ packageName;
							Runtime.getRuntime().exec(cmd).waitFor();
						} else {
							runtime.exec("adb connect 127.0.0.1").waitFor();
							String cmd = "adb -s 127.0.0.1:5555 uninstall "
									+ packageName;
							Runtime.getRuntime().exec(cmd).waitFor();
						}

						PackageInfo result = PackageUtils
								.getPackageInfo(packageName);
						if (message && result == null)
							showSnackToast(icon, name
									+ "已卸载");
						if (result != null) {
							Uri packageURI = Uri.parse("package:"
									+ packageName);
							Intent uninstallIntent = new Intent();
							uninstallIntent
									.setAction(Intent.ACTION_DELETE);
							uninstallIntent.setData(packageURI);
							MainActivity.getInstance()
									.startActivityForResult(uninstallIntent, 0);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	public static void requestUninstall(String packageName) {
		if (AppConfig.noInstaller | AppConfig.silentUninstall) {
			uninstallPackage(packageName);
		} else {
			Uri packageURI = Uri.parse("package:" + packageName);
			Intent uninstallIntent = new Intent();
			uninstallIntent.setAction(Intent.ACTION_DELETE);
			uninstallIntent.setData(packageURI);
			MainActivity.getInstance().startActivityForResult(uninstallIntent,
					0);
		}
	}


	public static void setSilentState(int state) {
		silentState = state;
		PrefsHelper.putString(MainActivity.getInstance(), "sil", String.valueOf(state));
	}

	private static Toast[] toastPool = new Toast[AppConfig.designHeight / 100];
	public static void showSnackToast(final Drawable d, final String texts) {
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				Context context = MainActivity.getInstance();
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				Toast toast = new Toast(context);
				RelativeLayout parent = new RelativeLayout(context);
				RelativeLayout inner = new RelativeLayout(context);
				parent.addView(inner, LayoutParamsUtils.createDpLayoutParams(0, 0, ViewGroup.LayoutParams.FILL_PARENT, 100, false));
				inner.setBackgroundResource(R.drawable.iut);
				inner.setPadding(ScreenSize.scaleHeight(10), ScreenSize.scaleHeight(10), ScreenSize.scaleHeight(10), ScreenSize.scaleHeight(10));
				ImageView imageView = new ImageView(context);
				imageView.setId(R.id.snack);
				imageView.setImageDrawable(d);
				inner.addView(imageView, LayoutParamsUtils.createDpLayoutParams(0, 0, 79, 79, false));
				TextView textView = new TextView(context);
				textView.setText(texts);
				textView.setTextColor(0xffffffff);
				textView.setTextSize(ScreenSize.scaleHeight(32) / dm.scaledDensity);
				inner.addView(textView, LayoutParamsUtils.createRuleLayoutParams(R.id.snack, 100, 0, 0x240));
				toast.setView(parent);
				toast.setDuration(Toast.LENGTH_SHORT);
				// Stack toasts vertically in the first free slot; fall back to slot 0.
				int toastPoolIndex = 0;
				for (int i = 0; i < toastPool.length; ++i) {
					if (toastPool[i] != null && toastPool[i].getView().isShown()) continue;
					toastPoolIndex = i;
					break;
				}
				toastPool[toastPoolIndex] = toast;
				toast.setGravity(Gravity.TOP | Gravity.RIGHT, ScreenSize.scaleWidth(10), ScreenSize.scaleHeight(toastPoolIndex * 100));
				toast.show();
			}
		});
	}

	public static int getApkVersionCode(Context activity, String path) {
		PackageManager pm = activity.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(path,
				PackageManager.GET_ACTIVITIES);
		return info != null ? info.versionCode : 0;
	}

	private static String[][] statusTexts = new String[][] { { "正在卸载", "已卸载", "正在卸载，请稍候" }, { "正在卸載", "已卸載", "正在卸載，請稍候" } };
}
