/*
 * Loads the message list either from the network or from a JSON copy kept in shared preferences.
 * Both results are filtered the same way, against the app install state and the stored
 * MessageHistory records. The network path saves the raw response before filtering, so the cache
 * holds unfiltered data and each local read is filtered again against the current state.
 * saveMessageHistory writes the records that later mark messages as read.
 */
package com.dalsaria.flames.provider.bll.interactor.impl;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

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
    public Observable<ALLMessagePageData> requestNetMessageList() {
        HashMap<String, String> map = new HashMap<>();
        // Fills the map with the common request parameters before it is used for the GET.
        UrlConnectionManager.initGetParams(
                ProviderApplication.getInstance().getApplication(),
                ProviderApplication.getInstance().getChannel(),
                map);
        return UrlConnectionManager
                .createGet("http://api.example/v9/mlst", map, ALLMessagePageData.class)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Consumer<ALLMessagePageData>() {
                    @Override
                    public void accept(ALLMessagePageData allMessagePageData) {
                        //网络请求数据存本地
                        SPUtils.put(ProviderApplication.getInstance().getApplication(),
                                "all_message", new GsonBuilder().create().toJson(allMessagePageData));
                    }
                })
                .doOnNext(new Consumer<ALLMessagePageData>() {
                    @Override
                    public void accept(ALLMessagePageData allMessagePageData) {
                        transMessage(allMessagePageData);
                    }
                })
                .observeOn(Schedulers.newThread());
    }


    @Override
    public Observable<MessageHistory> saveMessageHistory(MessageHistory messageHistory) {
        // The insert or update runs on the computation scheduler when subscribed, and the same
        // record is emitted afterwards.
        return Observable.just(messageHistory)
                .subscribeOn(Schedulers.computation())
                .doOnNext(new Consumer<MessageHistory>() {
                    @Override
                    public void accept(MessageHistory messageHistory) {
                        DBController.getInstance().newOrUpdate(messageHistory);
                    }
                });
    }


    @Override
    public Observable<ALLMessagePageData> requestLocalMessageList() {
        return Observable.just("").map(new Function<String, ALLMessagePageData>() {
                    @Override
                    public ALLMessagePageData apply(String s) {
                        String localData = (String) SPUtils.get(ProviderApplication.getInstance().getApplication(),
                                "all_message", "");
                        // A missing or empty cache yields a page with an empty message list
                        // instead of null, so transMessage and subscribers get a usable object.
                        if (TextUtil.isEmpty(localData)) {
                            ALLMessagePageData empty = new ALLMessagePageData();
                            empty.setMessageList(new ArrayList<MessageData>());
                            return empty;
                        }
                        return new Gson().fromJson(localData, ALLMessagePageData.class);
                    }
                }).doOnNext(new Consumer<ALLMessagePageData>() {
                    @Override
                    public void accept(ALLMessagePageData allMessagePageData) {
                        transMessage(allMessagePageData);
                    }
                }).subscribeOn(Schedulers.newThread());

    }


    /**
     * Filters and marks the page's messages in place. A type "7" message whose getBaoming value
     * AppStatusUtil reports as installed is dropped. Otherwise, a message whose openid matches a
     * stored history id is marked read_yes, but a type "7" message is always reset to read_no
     * afterwards, even when it is in history. Messages with no history keep whatever isRead value
     * they had. An empty or null message list leaves the page untouched.
     */
    private void transMessage(ALLMessagePageData pageData) {
        List<MessageHistory> historyMessageList = DBController.getInstance().queryAllMessageHistory();
        List<MessageData> messageList = pageData.getMessageList();
        if (!CollectionUtil.isEmpty(messageList)) {
            // History ids are indexed once so each message lookup is a single map get; a duplicate
            // id keeps the last record.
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
