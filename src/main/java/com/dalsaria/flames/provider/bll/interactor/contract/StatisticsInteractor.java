package com.dalsaria.flames.provider.bll.interactor.contract;

import b.a.n;

import com.dalsaria.flames.provider.dal.net.http.entity.BaseResponse;

import java.util.Map;

public interface StatisticsInteractor {

    //统计用户事件
    n<BaseResponse> statisticsMessageInfo(String msgid, String msgtype, String appid, String type);

    //上报统计下载过程异常信息
    n<BaseResponse> statisticsDownInfo(Map<String, String> params);
}
