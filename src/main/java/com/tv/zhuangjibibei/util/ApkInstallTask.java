package com.tv.zhuangjibibei.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.tv.zhuangjibibei.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

final class ApkInstallTask implements Runnable {
	public boolean finished;
	private static Object lock= new Object();
	public Context context;
	public File apkFile;
	public String packageName;

	public ApkInstallTask(Context context, File apkFile, String packageName) {
		this.context = context;
		this.apkFile = apkFile;
		this.packageName = packageName;
	}

	public void run() {
		try {
			int versionCode = ApkInstaller.getApkVersionCode(context, apkFile
					.getAbsolutePath());
			finished = false;
			scheduleCheck(context, apkFile, packageName, versionCode);
			Runtime runtime = Runtime.getRuntime();
			Process sub = runtime.exec("setprop persist.service.adb.enable 1");
			sub.waitFor();
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(sub.getErrorStream()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line);
			}
			System.out.println(sb.toString());
			Process child = runtime.exec("adb devices");
			child.waitFor();
			BufferedReader bufferedReader1 = new BufferedReader(
					new InputStreamReader(child.getInputStream()));
			BufferedReader bufferedReader2 = new BufferedReader(
					new InputStreamReader(child.getErrorStream()));
			StringBuilder sb1 = new StringBuilder();
			while ((line = bufferedReader1.readLine()) != null) {
				sb1.append(line);
			}
			while ((line = bufferedReader2.readLine()) != null) {
				sb1.append(line);
			}
			String ss = sb1.toString();
			int id = ss.indexOf("emulator-5554");
			String quotedPath = shellQuote(apkFile.getAbsolutePath());
			if (id >= 0) {
				runtime.exec(new String[] { "adb", "-s", "emulator-5554",
						"shell", "pm", "install", "-r", quotedPath }).waitFor();
			} else {
				runtime.exec("adb connect 127.0.0.1").waitFor();
				runtime.exec(new String[] { "adb", "-s", "127.0.0.1:5555",
						"shell", "pm", "install", "-r", quotedPath }).waitFor();
			}

			if (MainActivity.getInstance() != null) {
				PackageInfo packageInfo = PackageUtils.getPackageInfo(packageName);
				if (packageInfo == null) {
					ApkInstaller.setSilentState(1);
					ApkInstaller.openApkFile(context, apkFile, packageName);
				} else {
					PackageInfo packageInfo1 = PackageUtils.getPackageInfo(packageName);
					int installedVersionCode = packageInfo1 != null ? packageInfo1.versionCode : 0;
					if (versionCode != installedVersionCode) {
						ApkInstaller.setSilentState(1);
						ApkInstaller.openApkFile(context, apkFile, packageName);
					} else {
						ApkInstaller.setSilentState(2);
						ApkInstaller.showSnackToast(packageInfo.applicationInfo
								.loadIcon(MainActivity.getInstance().getPackageManager()), packageInfo.applicationInfo.loadLabel(MainActivity.getInstance().getPackageManager()).toString() + "安装成功");
					}
				}
			}
			finished = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String shellQuote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	protected void scheduleCheck(final Context context, final File apkFile, final String packageName, final int versionCode) {
		String canSil = PrefsHelper.getString(context, "can_sil");
		if (canSil == null || !canSil.equals("true")) {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					if (!finished) {
						PackageInfo packageInfo = PackageUtils.getPackageInfo(packageName);
						int currentVersionCode = packageInfo == null ? 0 : packageInfo.versionCode;
						if (versionCode != currentVersionCode) {
							ApkInstaller.setSilentState(1);
							ApkInstaller.openApkFile(context, apkFile, packageName);
						}
						else ApkInstaller.setSilentState(2);
					}
					timer.cancel();
				}
			}, 120000l);
		}
	}

}
