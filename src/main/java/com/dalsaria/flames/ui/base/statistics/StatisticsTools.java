/*
 * Sends statistics reports through a StatisticsInteractor: message events via messageStatistic,
 * and download progress via reportProgressLog. Results are only logged, with no retry. Requests
 * are subscribed on the computation scheduler and observed on the main thread. pingHost stores one
 * line of ping output in the static pingResult, which reportProgressLog sends as the "cdn" field.
 * If pingHost has not captured a line yet, that field is null.
 */
package com.dalsaria.flames.ui.base.statistics;

import android.text.TextUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.provider.bll.application.ProviderApplication;
import com.dalsaria.flames.provider.bll.interactor.contract.StatisticsInteractor;
import com.dalsaria.flames.provider.bll.interactor.impl.StatisticsInteractorImpl;
import com.dalsaria.flames.provider.dal.net.http.entity.BaseResponse;
import com.dalsaria.flames.provider.dal.util.LogUtils;
import com.dalsaria.flames.provider.support.bridge.compat.RxCompatObserver;
import com.dalsaria.flames.provider.support.bridge.compat.subscriber.RxCompatException;
import com.dalsaria.flames.ui.util.Tool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class StatisticsTools {

    private StatisticsInteractor interactor = new StatisticsInteractorImpl();

    private StatisticsTools() {

    }

    static StatisticsTools statisticsTools;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static StatisticsTools getInstance() {
        if (statisticsTools == null) statisticsTools = new StatisticsTools();
        return statisticsTools;
    }

    /**
     *
     * @param msgType   消息类型
     * @param msgId    消息id
     * @param appId   应用id
     * @param type      @see StatisticsType
     */
    public void messageStatistic(String msgType, String msgId, String appId, StatisticsType type) {
        // msgId is passed before msgType, in the interactor's argument order, and the
        // StatisticsType is sent as its code.
        interactor.statisticsMessageInfo(msgId,msgType, appId, type.code).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxCompatObserver<BaseResponse>() {
                    @Override
                    public void onSubscribeCompat(Disposable disposable) {

                    }

                    @Override
                    public void onNextCompat(BaseResponse object) {
                        LogUtils.d("whc_test", "统计完成 " + object.toString());
                    }

                    @Override
                    public void onErrorCompat(RxCompatException e) {
                        // The failure is passed to the base class and logged, and nothing is
                        // resent.
                        super.onErrorCompat(e);
                        LogUtils.d("whc_test", "统计出错  cause = " + e.getCause() + "   message = " + e.getMessage());
                    }
                });
    }

    /**
     *
     * @param entry     下载实体
     * @param s         提示内容
     * @param msg       附加内容
     * @param type      @see StatisticsType
     */
    public void reportProgressLog(DownloadEntry entry, String s, String msg, StatisticsType type) {

        // Both MAC addresses are read again on every report and added to the map after the URL
        // entry.
        String mmac = Tool.getMacAddress(ProviderApplication.getInstance().getApplication());
        String nmac = Tool.getWifiMacAddress(ProviderApplication.getInstance().getApplication());

        Map<String, String> map = new HashMap<>();
        map.put("appid", entry.id);
        map.put("dbid", ProviderApplication.getInstance().getDeviceEid());
        // Holds whatever pingHost captured, or null if it has not run or saw only empty lines.
        map.put("cdn", pingResult);
        map.put("content", s);
        map.put("status", type.code + "");
        // Example: trytimes 1 sends status type.code, trytimes "1" and downurl entry.reurl.
        map.put("trytimes", entry.trytimes + "");
        // the download URL used depends on the retry count
        switch (entry.trytimes) {
            case 0:
                map.put("downurl", entry.url);
                break;
            case 1:
                map.put("downurl", entry.reurl);
                break;
            case 2:
                map.put("downurl", entry.reurl2);
                break;
        }
        // When trytimes is outside 0 to 2, no downurl entry is added.
        map.put("mmac", mmac);
        map.put("nmac", nmac);

        interactor.statisticsDownInfo(map).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxCompatObserver<BaseResponse>() {
                    @Override
                    public void onSubscribeCompat(Disposable disposable) {

                    }

                    @Override
                    public void onNextCompat(BaseResponse object) {
                        // The log includes s, the description passed in, so each response can be
                        // matched to the report that caused it.
                        LogUtils.d("whc_test", "统计完成 " + object.toString() + "  msg = " + s);
                    }

                    @Override
                    public void onErrorCompat(RxCompatException e) {
                        super.onErrorCompat(e);
                        LogUtils.d("whc_test", "统计出错  cause = " + e.getCause() + "   message = " + e.getMessage() + "  msg = " + s);
                    }
                });
    }

    /**
     * Static, so the captured line is shared by every caller. Once set, it is never refreshed for
     * the life of the process.
     */
    private static String pingResult;

    /**
     * Runs the ping only until a line has been captured. If every output line is empty, pingResult
     * stays null and the next call pings again. -c1 sends a single probe, and -q leaves out the
     * per-reply lines.
     */
    public static void pingHost(String s) throws IOException {
        if (pingResult != null) {
            return;
        }
        Runtime runtime = Runtime.getRuntime();

        StringBuilder stringBuilder = new StringBuilder();
        // host passed as a single argument so it cannot add ping options
        Process p = runtime.exec(new String[]{"/system/bin/ping", "-q", "-c1", s});
        BufferedReader b = new BufferedReader(new InputStreamReader(p.getInputStream()));
        BufferedReader berr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        String line;
        // the first non-empty output line is kept as the cdn info
        while (null != (line = b.readLine())) {
            LogUtils.i("http", "ping successResult s " + line);
            if (TextUtils.isEmpty(pingResult) && !TextUtils.isEmpty(line)) {
                pingResult = line;
            }
            stringBuilder.append(line);
        }
        // Error output is only logged and never becomes pingResult.
        while (null != (line = berr.readLine())) {
            LogUtils.i("http", "ping errorResult s " + line);
            stringBuilder.append(line);
        }
        b.close();
        berr.close();
        // The process is destroyed only after both streams have been read to their end and closed.
        p.destroy();
    }


}
