/*
 * Shows one pager page per message picture, with a detail panel for the selected message and the
 * download or install state of its app. onCreate asks the presenter for local messages. Its
 * callback, onRequestLocalMessageData, stores dalviNo and runs transMessage, which builds a
 * MessageDataComb per message and fills mSnaps, messageMap and messageDataCombList, then calls
 * initData to build the pages and pick the start page. Swipes, D-pad keys, control-view clicks and
 * page changes all move curIndex through next, last and setCur, while changeShowView refreshes the
 * panel. Two bus subscriptions made in initEvent update the combs from download and install events
 * and are dropped in onDestroy.
 */
package com.dalsaria.flames.ui.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;

import com.dalsaria.flames.R;
import com.dalsaria.flames.phrike.core.DownloadManager;
import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.provider.bll.application.configuration.carpo.CarpoEvent;
import com.dalsaria.flames.provider.bll.application.configuration.carpo.EmCarpoEventType;
import com.dalsaria.flames.provider.bll.application.configuration.message.MessageReadEvent;
import com.dalsaria.flames.provider.bll.application.configuration.phrike.PhrikeApkDownloadEvent;
import com.dalsaria.flames.provider.bll.interactor.comb.appcomb.AppDownloadComb;
import com.dalsaria.flames.provider.bll.interactor.comb.appcomb.EmAppStatusType;
import com.dalsaria.flames.provider.bll.interactor.comb.message.MessageDataComb;
import com.dalsaria.flames.provider.dal.net.http.entity.market.DalviNo;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.dal.util.AppStatusUtil;
import com.dalsaria.flames.provider.dal.util.TextUtil;
import com.tv.zhuangjibibei.util.ToastUtils;
import com.dalsaria.flames.provider.dal.util.collection.CollectionUtil;
import com.dalsaria.flames.provider.support.bridge.compat.RxCompat;
import com.dalsaria.flames.provider.support.bridge.compat.RxCompatCompleteObserver;
import com.dalsaria.flames.provider.support.bridge.compat.RxCompatObserver;
import com.dalsaria.flames.provider.support.rxbus.RxBus2;
import com.dalsaria.flames.provider.support.rxbus.RxBusSubscription;
import com.tv.zhuangjibibei.BaseActivity;
import com.dalsaria.flames.ui.base.adapter.BaseViewPagerAdapter;
import com.dalsaria.flames.ui.base.statistics.StatisticsTools;
import com.dalsaria.flames.ui.base.statistics.StatisticsType;
import com.dalsaria.flames.ui.base.view.FlaViewPager;
import com.dalsaria.flames.ui.detail.view.LastAndNextView;
import com.dalsaria.flames.ui.detail.view.MessageDetailItemView;
import com.dalsaria.flames.ui.util.GlideUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the presenter's viewer and as the listener of both the item view and the control view,
 * because initView hands this activity to each setListener call.
 */
public class MessageDetailActivity extends BaseActivity implements MessageDetailContract.IMessageDetailViewer {

    /**
     * Created in onCreate before readIntentData, which already calls into it.
     */
    MessageDetailPresenter presenter;

    private FlaViewPager viewPager;
    private BaseViewPagerAdapter pagerAdapter;

    /**
     * Message currently shown. It starts as the launching intent's extra, and setCur and
     * changeShowView later replace it with the comb at curIndex; the event handlers compare
     * package names and types against it.
     */
    private MessageData sMessageData;

    private MessageDetailItemView messageDetailItemView;
    private LastAndNextView controlView;
    /**
     * One picture URL per message, in the same order as messageDataCombList, so a page index in
     * the pager is also an index into the comb list.
     */
    private List<String> mSnaps = new ArrayList<>();
    private List<MessageDataComb> messageDataCombList = new ArrayList<>();
    /**
     * Keyed by package name, except that type "4" messages are keyed by dalviNo's package. A later
     * comb with the same key replaces an earlier one, so only the last one is found by the install
     * handler.
     */
    private Map<String, MessageDataComb> messageMap;
    /**
     * Set from the local page data before transMessage runs, and read by every type "4" branch.
     */
    private DalviNo dalviNo;
    /**
     * Index of the shown page. next and last wrap it so it stays between 0 and the page count
     * minus one.
     */
    private int curIndex;
    private RxBusSubscription<PhrikeApkDownloadEvent> phrikeEventRxBusSubscription;
    RxBusSubscription<CarpoEvent> subscriptionInstaller;

    /**
     * The list is cast to Serializable, so a list type that does not implement it throws
     * ClassCastException here.
     */
    public static void startMessageDetailActivity(Context context, MessageData message, List<MessageData> messageList) {
        Intent intent = new Intent(context, MessageDetailActivity.class);
        intent.putExtra("message", message);
        intent.putExtra("messageList", (Serializable) messageList);
        context.startActivity(intent);
    }

    public static void startMessageDetailActivity(Context context, MessageData message) {
        Intent intent = new Intent(context, MessageDetailActivity.class);
        intent.putExtra("message", message);
        context.startActivity(intent);
    }

    /**
     * Uses request code 5; onKeyDown sets result code 6 when back is pressed.
     */
    public static void startMessageDetailActivityForResult(Activity activity, MessageData message) {
        Intent intent = new Intent(activity, MessageDetailActivity.class);
        intent.putExtra("message", message);
        activity.startActivityForResult(intent, 5);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pingHost();
        presenter = new MessageDetailPresenter(this);
        // The layout must be set before initView looks views up by id.
        setContentView(R.layout.fla_activity_message_detail);
        readIntentData();
        initView();
        initEvent();
    }

    /**
     * Runs StatisticsTools.pingHost once on the computation scheduler so it stays off the main
     * thread; both observer callbacks are empty, so the outcome is not used.
     */
    private void pingHost() {
        // The emitted item only triggers doOnNext, and its value is ignored.
        Observable.just("").doOnNext(new Consumer<String>() {
            @Override
            public void accept(String s) throws IOException {
                StatisticsTools.pingHost("app.example");
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxCompatCompleteObserver<String>() {
                    @Override
                    public void onSubscribeCompat(Disposable d) {

                    }

                    @Override
                    public void onCompleteCompat() {

                    }
                });
    }

    /**
     * Only the launching message is read here; the list of messages arrives later through
     * onRequestLocalMessageData.
     */
    private void readIntentData() {
        sMessageData = (MessageData) getIntent().getSerializableExtra("message");
        presenter.requestLocalMessageData();
    }

    /**
     * Runs on the DB scheduler. It flattens the list, records each picture, pairs each message
     * with a download comb, indexes the comb in messageMap, collects everything back into a list
     * and delivers it on the main thread. For example, messages A, B (type "4") and C give mSnaps
     * [picA, picB, picC] and map keys A's package, dalviNo's package and C's package.
     */
    private void transMessage(List<MessageData> messageDatas) {
        Observable.just(messageDatas)
                .compose(RxCompat.<List<MessageData>>subscribeOnDb())
                .flatMap(new Function<List<MessageData>, Observable<? extends MessageData>>() {
                    @Override
                    public Observable<? extends MessageData> apply(List<MessageData> messageDataList) {
                        return Observable.fromIterable(messageDataList);
                    }
                })
                .doOnNext(new Consumer<MessageData>() {
                    @Override
                    public void accept(MessageData messageData) {
                        // fromIterable keeps the list order, so picture i and comb i describe the
                        // same message.
                        mSnaps.add(messageData.getPic());
                    }
                })
                .map(new Function<MessageData, MessageDataComb>() {
                    @Override
                    public MessageDataComb apply(MessageData messageData) {
                        // dalviNo is passed so the presenter can build the comb for type "4"
                        // messages from it.
                        AppDownloadComb appDownloadComb = presenter.requestFormatDownloadComb(messageData, dalviNo);
                        return new MessageDataComb(messageData, appDownloadComb);
                    }
                })
                .doOnNext(new Consumer<MessageDataComb>() {
                    @Override
                    public void accept(MessageDataComb messageDataComb) {
                        // Created lazily here; the install handler treats a null map the same as
                        // no match.
                        if (messageMap == null) {
                            messageMap = new HashMap<>();
                        }
                        // Type "4" combs are reachable by dalviNo's package instead of their own.
                        if (TextUtil.isEquals("4", messageDataComb.getMessageData().getType())) {
                            messageMap.put(dalviNo.getBaoming(), messageDataComb);
                        } else {
                            messageMap.put(messageDataComb.getMessageData().getBaoming(), messageDataComb);
                        }
                    }
                })
                .toList()
                .toObservable()
                .compose(RxCompat.<List<MessageDataComb>>observableOnMain())
                .subscribe(new RxCompatObserver<List<MessageDataComb>>() {

                    @Override
                    public void onSubscribeCompat(Disposable d) {

                    }

                    @Override
                    public void onNextCompat(List<MessageDataComb> messageDataCombs) {
                        // The list is replaced only once every item is processed, so event
                        // handlers see either the earlier list or the complete new one, never a
                        // partial list.
                        messageDataCombList = messageDataCombs;
                        initData();
                    }
                });
    }

    private void initView() {
        viewPager = (FlaViewPager) findViewById(R.id.fla_activity_message_detail_view_pager);
        messageDetailItemView = (MessageDetailItemView) findViewById(R.id.fla_activity_message_detail_item_view);
        messageDetailItemView.setListener(this);
        controlView = (LastAndNextView) findViewById(R.id.fla_activity_message_detail_control_view);
        controlView.setListener(this);

        // Each settled page refreshes the panel through changeShowView.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                changeShowView(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Starts empty; setImages adds the pages once the messages are ready.
        pagerAdapter = new BaseViewPagerAdapter();
        viewPager.setPagerAdapter(pagerAdapter);
    }

    /**
     * Each subscription is registered at most once, guarded by its null check, and both deliver to
     * the main thread with a RestrictedSubscriber(1).
     */
    private void initEvent() {

        //下载监听器
        if (phrikeEventRxBusSubscription == null) {
            phrikeEventRxBusSubscription = RxBus2.get().register(PhrikeApkDownloadEvent.class);
            phrikeEventRxBusSubscription.subscribeOn(RxCompat.getSchedulerOnDb())
                    .doOnNext(new Consumer<PhrikeApkDownloadEvent>() {
                        @Override
                        public void accept(PhrikeApkDownloadEvent phrikeApkDownloadEvent) {
                            // This runs on the posting thread, the main thread, before the
                            // main-thread handler. It attaches the new DownloadEntry to every
                            // matching comb, and the returned comb is not used.
                            saveDownloadInfo(phrikeApkDownloadEvent.getApkEntity());
                        }
                    })
                    .observeOn(RxCompat.getSchedulerOnMain())
                    .subscribe(phrikeEventRxBusSubscription.new RestrictedSubscriber<PhrikeApkDownloadEvent>(1) {
                        @Override
                        public void onNextCompat(PhrikeApkDownloadEvent event) {
                            DownloadEntry apk = event.getApkEntity();
                            // getAppDownloadComb also attaches this entry to every matching comb.
                            // null means the download belongs to none of the messages, so the
                            // event is ignored.
                            MessageDataComb messageDataComb = getAppDownloadComb(apk);
                            if (messageDataComb == null) return;
                            switch (event.getType()) {
                                // Refreshes the panel only when the download concerns the shown
                                // message; updateDownloadProgress decides this.
                                case "event_type_update":
                                    updateDownloadProgress(event, messageDataComb);
                                    break;
                                case "event_type_complete":
                                    // A finished download is handed on for installation when it
                                    // has a file path.
                                    install(apk);
                                    break;
                                case "event_type_start":
                                    // The DOWNLOAD statistic is sent only when the entry's
                                    // progress at start is below 1.0, so an entry that already
                                    // reports 1.0 is not counted.
                                    if (apk.progress < 1.0) {
                                        StatisticsTools.getInstance().messageStatistic(messageDataComb.getMessageData().getType(), messageDataComb.getMessageData().getOpenid(), messageDataComb.getAppDownloadComb().getAppEntity().id, StatisticsType.DOWNLOAD);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
        }

        if (subscriptionInstaller == null) {
            subscriptionInstaller = RxBus2.get().register(CarpoEvent.class);
            subscriptionInstaller
                    .subscribeOn(RxCompat.getSchedulerOnDb())
                    .observeOn(RxCompat.getSchedulerOnMain())
                    .subscribe(subscriptionInstaller.new RestrictedSubscriber<CarpoEvent>(1) {
                        @Override
                        public void onNextCompat(CarpoEvent carpoEvent) {
                            // Looks the comb up by the event's package; with no map or no entry,
                            // the event is ignored.
                            MessageDataComb messageDataComb = messageMap == null ? null : messageMap.get(carpoEvent.getPackageName());
                            if (messageDataComb == null) return;
                            AppDownloadComb appDownloadComb = messageDataComb.getAppDownloadComb();
                            // Only install and update events change the comb state, but every
                            // matched event still reaches the panel refresh below.
                            if (carpoEvent.getCarpoEventType() == EmCarpoEventType.INSTALL || carpoEvent.getCarpoEventType() == EmCarpoEventType.UPDATE) {
                                //安装、升级
                                switch (carpoEvent.getCarpoEventResultType()) {
                                    case WAITING:
                                        appDownloadComb.setInstallWaiting(true);
                                        appDownloadComb.setEmAppStatusType(EmAppStatusType.INSTALL_WAITING);
                                        break;
                                    case START:
                                        appDownloadComb.setInstalling(true);
                                        appDownloadComb.setEmAppStatusType(EmAppStatusType.INSTALLING);
                                        break;
                                    // CANCEL and FAILURE both clear installing and return the
                                    // status to DOWNLOAD_COMPLETED; only FAILURE also sends a
                                    // failure log.
                                    case CANCEL:
                                        appDownloadComb.setInstalling(false);
                                        appDownloadComb.setEmAppStatusType(EmAppStatusType.DOWNLOAD_COMPLETED);
                                        break;
                                    case FAILURE:
                                        appDownloadComb.setInstalling(false);
                                        appDownloadComb.setEmAppStatusType(EmAppStatusType.DOWNLOAD_COMPLETED);
                                        StatisticsTools.getInstance().reportProgressLog(appDownloadComb.getAppEntity(), "install failed", "install failed", StatisticsType.DOWN_INSTALL_FAILED);
                                        break;
                                    case SUCCESS:
                                        appDownloadComb.setEmAppStatusType(EmAppStatusType.INSTALLED_RUN);
                                        appDownloadComb.appStatus = AppDownloadComb.AppStatus.installed;
                                        // Type "7" messages are saved as read only after a
                                        // successful install, which matches changeShowView
                                        // skipping them while their package is not installed.
                                        if (TextUtil.isEquals(messageDataComb.getMessageData().getType(), "7")) {
                                            presenter.saveMessageHistory(messageDataComb.getMessageData());
                                            messageDataComb.getMessageData().setIsRead("read_yes");
                                        }
                                        StatisticsTools.getInstance().messageStatistic(messageDataComb.getMessageData().getType(), messageDataComb.getMessageData().getOpenid(), messageDataComb.getAppDownloadComb().getAppEntity().id, StatisticsType.INSTALL);
                                        // After a successful install the download record for the
                                        // app is deleted from DownloadManager.
                                        DownloadManager.getInstance().delete(messageDataComb.getAppDownloadComb().getAppEntity());
                                        StatisticsTools.getInstance().reportProgressLog(appDownloadComb.getAppEntity(), "install success", "install success", StatisticsType.DOWN_INSTALL_SUCCEED);
                                        break;
                                }
                            }

                            // Redraws the status only when the event's package is the shown
                            // message's package.
                            if (TextUtil.isEquals(carpoEvent.getPackageName(), sMessageData.getBaoming())) {
                                messageDetailItemView.setAppDownStatus(messageDataComb.getMessageData().getType(), messageDataComb.getAppDownloadComb());
                            }
                            // When the shown message is type "4" and the event is for dalviNo's
                            // package, the type view is rebuilt as well as the status.
                            if (isNeedDalviNo(carpoEvent.getPackageName(), sMessageData)) {
                                messageDetailItemView.showTypeView(messageDataComb.getMessageData().getType(), messageDataComb.getAppDownloadComb());
                                messageDetailItemView.setAppDownStatus(messageDataComb.getMessageData().getType(), messageDataComb.getAppDownloadComb());
                            }
                        }
                    });
        }
    }

    /**
     * For a shown message that is not type "4", the panel refreshes only when the APK's package
     * equals the shown message's package. For a shown type "4" message, it refreshes only for
     * dalviNo's package; an APK for any other package returns early.
     */
    private void updateDownloadProgress(PhrikeApkDownloadEvent event, MessageDataComb messageDataComb) {
        DownloadEntry apk = event.getApkEntity();
        if (TextUtil.isEquals(apk.packName, sMessageData.getBaoming()) ||
                (TextUtil.isEquals(sMessageData.getType(), "4"))) {
            if (TextUtil.isEquals(sMessageData.getType(), "4") && !TextUtil.isEquals(apk.packName, dalviNo.getBaoming())) {
                return;
            }
            messageDetailItemView.setAppDownStatus(sMessageData.getType(), messageDataComb.getAppDownloadComb());
        }
    }


    /**
     * Attaches the entry to every comb that matches by package, or to a type "4" comb when the
     * entry is dalviNo's package, and returns the last comb that matched, or null. A comb that
     * meets both tests gets the same entry set twice.
     */
    private MessageDataComb saveDownloadInfo(DownloadEntry entity) {
        MessageDataComb messageDataComb = null;
        for (MessageDataComb combTemp : messageDataCombList) {
            if (TextUtil.isEquals(combTemp.getMessageData().getBaoming(), entity.packName)) {
                combTemp.getAppDownloadComb().setAppEntity(entity);
                messageDataComb = combTemp;
            }
            if (TextUtil.isEquals(combTemp.getMessageData().getType(), "4") && TextUtil.isEquals(entity.packName, dalviNo.getBaoming())) {
                combTemp.getAppDownloadComb().setAppEntity(entity);
                messageDataComb = combTemp;
            }
        }
        return messageDataComb;
    }


    /**
     * 根据当前DownloadEntry 获取对应的数据集合
     *
     * @return comb
     */
    private MessageDataComb getAppDownloadComb(DownloadEntry installLocalApk) {
        // Uses the same matching as saveDownloadInfo and also overwrites the comb's entry, so both
        // the download and the complete events keep the comb's entry current. An empty list yields
        // null.
        MessageDataComb messageDataComb = null;
        for (MessageDataComb combTemp : messageDataCombList) {
            if (TextUtil.isEquals(combTemp.getMessageData().getBaoming(), installLocalApk.packName)) {
                combTemp.getAppDownloadComb().setAppEntity(installLocalApk);
                messageDataComb = combTemp;
            }
            if (TextUtil.isEquals(combTemp.getMessageData().getType(), "4") && TextUtil.isEquals(installLocalApk.packName, dalviNo.getBaoming())) {
                combTemp.getAppDownloadComb().setAppEntity(installLocalApk);
                messageDataComb = combTemp;
            }
        }
        return messageDataComb;
    }

    private boolean isNeedDalviNo(String packageName, MessageData data) {
        // True only for a type "4" message paired with dalviNo's package.
        return (TextUtil.isEquals(data.getType(), "4") && (TextUtil.isEquals(packageName, dalviNo.getBaoming())));
    }

    private void install(DownloadEntry apkEntity) {
        // An empty file path means there is nothing to install, so no action is taken. The comb
        // passed on is looked up again by package.
        if (!TextUtil.isEmpty(apkEntity.filePath)) {
            presenter.operateApp(getAppDownloadComb(apkEntity));
        }
    }

    /**
     * Hides the controls when there are zero or one pictures, builds the pages, then stops if
     * there are no combs. Otherwise it picks the start page by matching the launching message's
     * picture; with pictures [a, b, a] and launching picture a, indexOf gives 0 both times. When
     * nothing matches, curIndex keeps its value, 0 on first load.
     */
    private void initData() {
        if (mSnaps != null && mSnaps.size() <= 1) {
            controlView.hide();
        }
        setImages(mSnaps);
        if (CollectionUtil.isEmpty(messageDataCombList)) {
            return;
        }
        if (!CollectionUtil.isEmpty(mSnaps)) {
            for (String url : mSnaps) {
                if (sMessageData != null && TextUtil.isEquals(url, sMessageData.getPic())) {
                    curIndex = mSnaps.indexOf(url);
                }
            }
        }
        setCur(curIndex, false);
        // The pager already sits on page 0, so setting page 0 fires no page selection, and the
        // panel is refreshed here instead; other start pages reach changeShowView through
        // onPageSelected.
        if (curIndex == 0) {
            changeShowView(curIndex);
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    public void setImages(List<String> images) {
        if (images != null) {
            for (String url : images) {
                RelativeLayout container = new RelativeLayout(this);

                ImageView imageView = new ImageView(this);
                container.addView(imageView);

                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                GlideUtil.getInstance().glideLoad(this, url, imageView, -1);

                pagerAdapter.addView(container);
                container.setOnTouchListener(new View.OnTouchListener() {
                    float mPosX = 0, mCurPosX = 0;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                mPosX = event.getX();
                                break;
                            case MotionEvent.ACTION_UP:
                                mCurPosX = event.getX();
                                // A move to the right longer than scaleWidth(30) goes to the
                                // previous page, and one to the left goes to the next page. For
                                // example, with a 40 px threshold, down at x=100 and up at x=160
                                // gives +60, so last() runs. A shorter move counts as a tap and
                                // calls jumpConfig.
                                if (mCurPosX - mPosX > 0 && (Math.abs(mCurPosX - mPosX) > com.tv.zhuangjibibei.util.ScreenSize.scaleWidth(30))) {
                                    if (mSnaps != null && mSnaps.size() > 1) {
                                        last();
                                    }
                                } else if (mCurPosX - mPosX < 0 && (Math.abs(mCurPosX - mPosX) > com.tv.zhuangjibibei.util.ScreenSize.scaleWidth(30))) {
                                    if (mSnaps != null && mSnaps.size() > 1) {
                                        next();
                                    }
                                } else {
                                    jumpConfig();
                                }
                                break;
                            default:
                                break;
                        }
                        // Returning true consumes ACTION_DOWN, which is needed for this listener
                        // to receive the matching ACTION_UP.
                        return true;
                    }
                });
            }
            // A single notify after all pages are added.
            pagerAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Makes the comb at position the shown message, fills the panel from it and sends a SHOW
     * statistic. An unsaved message is saved as read unless it is type "7" and its package is not
     * installed. For example, an unsaved type "7" message is saved only once AppStatusUtil reports
     * its app installed.
     */
    private void changeShowView(int position) {
        sMessageData = messageDataCombList.get(position).getMessageData();
        messageDetailItemView.showTypeView(sMessageData.getType(), messageDataCombList.get(position).getAppDownloadComb());
        messageDetailItemView.setIcon(sMessageData.getLitpic());
        messageDetailItemView.setContentTitle(sMessageData.getTitle());
        messageDetailItemView.setContentTxt(sMessageData.getDetails());
        messageDetailItemView.setAppDownStatus(sMessageData.getType(), messageDataCombList.get(position).getAppDownloadComb());

        StatisticsTools.getInstance().messageStatistic(sMessageData.getType(), sMessageData.getOpenid(), sMessageData.getAppid(""), StatisticsType.SHOW);


        if ((!sMessageData.getIsSave()) && ((!TextUtil.isEquals(sMessageData.getType(), "7")) || (AppStatusUtil.isAppInstalled(sMessageData.getBaoming())))) {
            presenter.saveMessageHistory(sMessageData);
            sMessageData.setIsRead("read_yes");
        }
    }

    /**
     * Wraps to the first page; with 3 pages and curIndex 2, the next page is 0.
     */
    public void next() {
        if (pagerAdapter.getCount() > 0) {
            if (curIndex + 1 < pagerAdapter.getCount()) {
                curIndex++;
                setCur(curIndex);
            } else {
                curIndex = 0;
                setCur(curIndex);
            }
        }
    }

    /**
     * Wraps to the last page; with 3 pages and curIndex 0, the previous page is 2.
     */
    public void last() {
        if (pagerAdapter.getCount() > 0) {
            if (curIndex > 0) {
                curIndex--;
                setCur(curIndex);
            } else {
                curIndex = pagerAdapter.getCount() - 1;
                setCur(curIndex);
            }
        }
    }

    /**
     * Updates curIndex and sMessageData before scrolling, so handlers that run during the scroll
     * see the new message; the controls are shown only when there is more than one picture and are
     * then hidden on a timer.
     */
    public void setCur(int cur, boolean smoothScroll) {
        if (mSnaps != null && mSnaps.size() > 1) {
            controlView.show();
        }
        this.curIndex = cur;
        sMessageData = messageDataCombList.get(curIndex).getMessageData();
        viewPager.setCurrentItem(curIndex, smoothScroll);
        controlView.timerHide();
    }

    public void setCur(int cur) {
        setCur(cur, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Result 6 is set before super handles back, so the caller using request code 5 receives
        // it. Every key, handled or not, is still passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(6);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (mSnaps != null && mSnaps.size() > 1) {
                last();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (mSnaps != null && mSnaps.size() > 1) {
                next();
            }
        } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            jumpConfig();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLastClick(View view) {
        last();
    }

    @Override
    public void onNextClick(View view) {
        next();
    }

    @Override
    public void onDownloadClick() {
        // Acts on the comb of the page currently shown.
        presenter.operateApp(messageDataCombList.get(curIndex));
    }

    @Override
    public void onDetailClick() {
        jumpConfig();
    }

    /**
     * Acts only for type "4" messages with a non-empty type id. It sends the JUMP_DETAIL statistic
     * and starts the action "com.dalvino.action.act.detail", limited to dalviNo's package, with
     * detail_url set to the base URL plus the type id. A missing dalviNo package shows an error
     * toast instead.
     */
    private void jumpConfig() {
        //是市场消息，并跳转地址不为空
        if (sMessageData != null && TextUtil.isEquals("4", sMessageData.getType()) &&
                (!TextUtil.isEmpty(sMessageData.getTypeId()))) {
            if (dalviNo == null || TextUtil.isEmpty(dalviNo.getBaoming())) {
                ToastUtils.showToast(this, "跳转消息有误");
                return;
            }

            StatisticsTools.getInstance().messageStatistic(sMessageData.getType(), sMessageData.getOpenid(), sMessageData.getAppid(""), StatisticsType.JUMP_DETAIL);

            Intent intent = new Intent();

            String url = "https://api.example/" + sMessageData.getTypeId();

            intent.setAction("com.dalvino.action.act.detail");
            intent.putExtra("detail_url", url);
            intent.setPackage(dalviNo.getBaoming());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Both bus registrations are removed so no events reach this activity after it is
        // destroyed.
        super.onDestroy();
        if (phrikeEventRxBusSubscription != null) {
            RxBus2.get().unregister(PhrikeApkDownloadEvent.class, phrikeEventRxBusSubscription);
        }
        if (subscriptionInstaller != null) {
            RxBus2.get().unregister(CarpoEvent.class, subscriptionInstaller);
        }
    }

    @Override
    public void onSaveMessageHistory(MessageData messageData, boolean isSave) {
        // Only a successful save marks the message read and posts a MessageReadEvent carrying its
        // openid to other bus subscribers.
        if (isSave) {
            messageData.setIsRead("read_yes");
            RxBus2.get().post(new MessageReadEvent(messageData.getOpenid()));
        }
    }

    @Override
    public Context context() {
        return this;
    }

    @Override
    public void onRequestLocalMessageData(ALLMessagePageData allMessagePageData) {
        // dalviNo must be set before transMessage runs, because type "4" combs are built and
        // keyed from it.
        dalviNo = allMessagePageData.getDalviNo();
        transMessage(allMessagePageData.getMessageList());
    }
}
