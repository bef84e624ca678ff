/*
 * Sends statistics reports as POST requests: a message event built from four fields plus the
 * device id, and download error details passed in by the caller. Both add the common request
 * parameters to the map first, send on the io scheduler and deliver the BaseResponse on a new
 * thread.
 */
package com.dalsaria.flames.provider.bll.interactor.impl;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import com.dalsaria.flames.provider.bll.application.ProviderApplication;
import com.dalsaria.flames.provider.bll.interactor.contract.StatisticsInteractor;
import com.dalsaria.flames.provider.dal.net.http.entity.BaseResponse;
import com.dalsaria.flames.provider.http.UrlConnectionManager;

import java.util.HashMap;
import java.util.Map;

public class StatisticsInteractorImpl implements StatisticsInteractor {

    @Override
    public Observable<BaseResponse> statisticsMessageInfo(String msgid, String msgtype, String appid, String type) {
        HashMap<String, String> map = new HashMap<>();
        map.put("msgid", msgid);
        map.put("msgtype", msgtype);
        map.put("appid", appid);
        map.put("type", type);
        map.put("dbid", ProviderApplication.getInstance().getDeviceEid());
        // Common parameters are added to the same map after the event fields.
        UrlConnectionManager.initGetParams(
        ProviderApplication.getInstance().getApplication(),
        ProviderApplication.getInstance().getChannel(),
        map);
        return UrlConnectionManager
                .createPost("http://stats.example/mdata/msgtj", map, BaseResponse.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread());
    }

    /**
     * 上报统计下载过程异常信息
     */
    @Override
    public Observable<BaseResponse> statisticsDownInfo(Map<String, String> params) {
        // A null map is replaced so the report still carries the common parameters; a non-null map
        // is passed on itself, not copied.
        if (params == null) {
            params = new HashMap<>();
        }


        UrlConnectionManager.initGetParams(
                ProviderApplication.getInstance().getApplication(),
                ProviderApplication.getInstance().getChannel(),
                params);
        return UrlConnectionManager.createPost("http://stats.example/mdata/errtj", params, BaseResponse.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread());
    }
}
