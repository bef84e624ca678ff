package com.dalsaria.flames.provider.bll.interactor.impl;

import b.a.d.f;
import b.a.d.g;
import b.a.j.a_2;
import b.a.n;

import com.dalsaria.flames.phrike.db.DBController;
import com.dalsaria.flames.provider.bll.application.ProviderApplication;
import com.dalsaria.flames.provider.bll.interactor.contract.MessageInteractor;
import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.dal.util.AppStatusUtil;
import com.dalsaria.flames.provider.dal.util.TextUtil;
import com.dalsaria.flames.provider.dal.util.collection.CollectionUtil;
import com.dalsaria.flames.provider.http.UrlConnectionManager;
import com.dalsaria.flames.ui.util.SPUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageInteractorImpl implements MessageInteractor {


    @Override
    public n<ALLMessagePageData> requestNetMessageList() {
        HashMap<String, String> map = new HashMap<>();
        UrlConnectionManager.initGetParams(
                ProviderApplication.getInstance().getApplication(),
                ProviderApplication.getInstance().getChannel(),
                map);
        return UrlConnectionManager
                .createGet("http://api.example/v9/mlst", map, ALLMessagePageData.class)
                .subscribeOn(a_2.b())
                .doOnNext(new f<ALLMessagePageData>() {
                    @Override
                    public void accept(ALLMessagePageData allMessagePageData) {
                        //网络请求数据存本地
                        SPUtils.put(ProviderApplication.getInstance().getApplication(),
                                "all_message", new GsonBuilder().create().toJson(allMessagePageData));
                    }
                })
                .doOnNext(new f<ALLMessagePageData>() {
                    @Override
                    public void accept(ALLMessagePageData allMessagePageData) {
                        transMessage(allMessagePageData);
                    }
                })
                .observeOn(a_2.d());
    }


    @Override
    public n<MessageHistory> saveMessageHistory(MessageHistory messageHistory) {
        return n.just(messageHistory)
                .subscribeOn(a_2.a())
                .doOnNext(new f<MessageHistory>() {
                    @Override
                    public void accept(MessageHistory messageHistory) {
                        DBController.getInstance().newOrUpdate(messageHistory);
                    }
                });
    }


    @Override
    public n<ALLMessagePageData> requestLocalMessageList() {
        return n.just("").map(new g<String, ALLMessagePageData>() {
                    @Override
                    public ALLMessagePageData apply(String s) {
                        String localData = (String) SPUtils.get(ProviderApplication.getInstance().getApplication(),
                                "all_message", "");
                        if (TextUtil.isEmpty(localData)) {
                            return null;
                        }
                        return new Gson().fromJson(localData, ALLMessagePageData.class);
                    }
                }).doOnNext(new f<ALLMessagePageData>() {
                    @Override
                    public void accept(ALLMessagePageData allMessagePageData) {
                        transMessage(allMessagePageData);
                    }
                }).subscribeOn(a_2.d());

    }


    private void transMessage(ALLMessagePageData pageData) {
        List<MessageHistory> historyMessageList = DBController.getInstance().queryAllMessageHistory();
        List<MessageData> messageList = pageData.getMessageList();
        if (!CollectionUtil.isEmpty(messageList)) {
            Map<String, MessageHistory> map = new HashMap<>();
            if (!CollectionUtil.isEmpty(historyMessageList)) {
                for (MessageHistory history : historyMessageList) {
                    map.put(history.getId(), history);
                }
            }

            List<MessageData> list = new ArrayList<>();
            for (MessageData data : messageList) {
                //type为7，应用已安装时不再显示
                if (TextUtil.isEquals(data.getType(), "7")
                        && AppStatusUtil.isAppInstalled(data.getBaoming())) {
                    continue;
                }

                if (map.get(data.getOpenid()) != null) {
                    data.setIsRead("read_yes");
                }
                if (TextUtil.isEquals(data.getType(), "7")) {
                    //type为7，应用（默认显示为未读状态-红点提示）
                    data.setIsRead("read_no");
                }
                list.add(data);
            }
            pageData.setMessageList(list);

        }
    }
}
