/*
 * Declares two reports sent for statistics, a user event on a message and download error details,
 * each emitting a BaseResponse.
 */
package com.dalsaria.flames.provider.bll.interactor.contract;

import io.reactivex.Observable;

import com.dalsaria.flames.provider.dal.net.http.entity.BaseResponse;

import java.util.Map;

public interface StatisticsInteractor {

    //统计用户事件
    Observable<BaseResponse> statisticsMessageInfo(String msgid, String msgtype, String appid, String type);

    //上报统计下载过程异常信息
    Observable<BaseResponse> statisticsDownInfo(Map<String, String> params);
}
