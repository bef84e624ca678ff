/*
 * Builds the home screen: a six-column grid of app tiles loaded from a JSON endpoint with a backup
 * host, a message strip, a loading spinner, an error panel, a per-tile action panel and an install
 * dialog for one recommended app. Remote-control keys go through the KeyHandler created in the
 * constructor, which moves focus by string tags: "ap-N" for tiles, "s-10086" for the message view
 * and "m-…" for panel and dialog buttons. The inTileMenu and installPending flags decide which set
 * of tags a key acts on. After tiles load, loadRecommend fetches one pushed app, and two seconds
 * later checkInstallState may open the install dialog for it. Download and install callbacks find
 * tiles through tileMap, keyed by package name.
 */
package com.tv.zhuangjibibei.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsaria.euthenia.manager.DalsariaAdManager;
import com.dalsaria.euthenia.manager.OnAdDisplayListenerAdapter;
import com.dalsaria.euthenia.ui.IAdContainer;
import com.dalsaria.flames.FlamesManager;
import com.dalsaria.flames.provider.bll.application.configuration.message.IFlamesMessageListener;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.R;
import com.tv.zhuangjibibei.b.AppConfig;
import com.tv.zhuangjibibei.download.ImageDownloader;
import com.tv.zhuangjibibei.download.JSONDownloader;
import com.tv.zhuangjibibei.download.Complete;
import com.tv.zhuangjibibei.a.ImageCache;
import com.tv.zhuangjibibei.c.LayoutParamsUtils;
import com.tv.zhuangjibibei.c.ScreenUtils;
import com.tv.zhuangjibibei.util.ApkInstaller;
import com.tv.zhuangjibibei.util.DebugLog;
import com.tv.zhuangjibibei.util.NetworkUtil;
import com.tv.zhuangjibibei.util.PackageUtils;
import com.tv.zhuangjibibei.util.PrefsHelper;
import com.tv.zhuangjibibei.util.ScreenSize;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeLayout extends RelativeLayout implements ScreenHost {

    /**
     * Filled by loadServerHosts from a semicolon-separated response; stays null until that request
     * succeeds.
     */
    public static String[] sServerHosts;
    /**
     * When true, the grid's scroll listener skips re-selecting the focused tile after scrolling
     * stops.
     */
    public static boolean sSuppressFocusSync = false;
    /**
     * Set when both list hosts fail or parsing throws; an OK press then reloads the grid through
     * resetGrid.
     */
    protected boolean noAppsLoaded;
    private ListAdaptor gridAdapter;
    /**
     * Side of each square tile in pixels, one sixth of the scaled 1750 grid width.
     */
    private int tileWidth;
    /**
     * True while the tile action panel is shown; key methods then act on its "m-" buttons instead
     * of tiles.
     */
    private boolean inTileMenu;
    /**
     * Package, id and title of the pushed app, set by parseAppInfo and read by checkInstallState
     * and the install dialog's OK handling.
     */
    String packName;
    String appId;
    String appTitle;
    private LinearLayout errorPanel;
    private ProgressBar loadingBar;
    private GridView gridView;
	/**
	 * True while the install dialog for the pushed app is open; most key methods check it before
	 * tile navigation.
	 */
	private boolean installPending = false;

    /**
     * Keyed by package name, so a later tile with the same package replaces the earlier entry;
     * resetGrid does not clear it.
     */
    private HashMap<String, AppTileView> tileMap = new HashMap<String, AppTileView>();
    private TileActionPanel tileActionPanel;
    private Context context;
    private RecommendDetailView installDialog;



    @SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	public HomeLayout(Context context) {
        super(context);
        setBackgroundResource(R.drawable.bg);
        this.context = context;



        // Hidden until loadingEnd(false); clicking it retries the load when the network is up.
        errorPanel = new LinearLayout(context);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setVisibility(View.INVISIBLE);
        TextView txtError = new TextView(context);
        txtError.setText("获取网络数据失败");
        txtError.setTextColor(0xffffffff);
        txtError.setTextSize(50f);
        errorPanel.addView(txtError);
        ImageView imgError=new ImageView(context);
        imgError.setImageBitmap(ImageCache.loadBitmap("rec.png"));
        errorPanel.addView(imgError);
        errorPanel.setFocusable(true);
        errorPanel.setClickable(true);
        errorPanel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without network a toast is shown and the error panel stays; otherwise the grid
                // is rebuilt and the spinner shown.
                if(!NetworkUtil.isNetworkAvailable(HomeLayout.this.context)){
                    Toast.makeText(HomeLayout.this.context, "网络连接失败", Toast.LENGTH_LONG).show();
                    loadingEnd(false);
                }else{
                    resetGrid();
                    showLoading();
                }

            }
        });
        addView(errorPanel, LayoutParamsUtils.createRuleLayoutParams(-1,
                0, 0, 768));

        loadingBar = new ProgressBar(context);
        loadingBar.setVisibility(View.INVISIBLE);
        addView(loadingBar, LayoutParamsUtils.createRuleLayoutParams(-1, 88, 88,
                768));

        // Grid area is 1800 scaled units wide, centered, and starts 310 scaled units down, below
        // the title text.
        RelativeLayout gridContainer = new RelativeLayout(context);
        addView(gridContainer);

        LayoutParams lp = new LayoutParams(ScreenSize.scaleWidth(1800),
                LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.setMargins(0, ScreenSize.scaleHeight(310), 0, ScreenSize.scaleHeight(30));
        gridContainer.setLayoutParams(lp);
        gridContainer.setPadding(ScreenSize.scaleHeight(5), 0, 0, 0);

        TextView tvtitle = new TextView(context);

        tvtitle.setText("一站式必装电视应用大全           ");

        tvtitle.setTextSize(ScreenUtils.scaleSize(29));
        tvtitle.setTextColor(0xffadadad);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.setMargins(0, ScreenSize.scaleHeight(229), 0, 0);
        tvtitle.setLayoutParams(lp);

        addView(tvtitle);

        ImageView tips = new ImageView(context);
        tips.setImageDrawable(getResources().getDrawable(R.drawable.tip_menu));

        addView(tips, LayoutParamsUtils.createLayoutParams(1640, 935, 280, 65));
        // The "s-10086" tag makes the message view a focus target; the key handler reads 10086 as
        // its index to tell it apart from tile indexes.
        messageView = new FocusMessageView(context);
        messageView.setTag("s-" + 10086);
        messageView.setMessageFocus(R.drawable.bg_big_foc);
        messageView.setMessageNormal(R.drawable.bg_big_nor);
        messageView.setMessageWidth(609);
        messageView.setIsShowCenter(true);
        messageView.setCenterFocus(R.drawable.bg_small_foc);
        messageView.setCenterNormal(R.drawable.bg_small_nor);
        messageView.setCenterWidth(308);
        messageView.setItemLeftMargin(44);
        messageView.setItemRightMargin(36);
        Log.d("tag----------", "--------" + messageView.getTag());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                ScreenSize.scaleHeight(118));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.setMargins(0, ScreenSize.scaleHeight(29), ScreenSize.scaleWidth(51),
                0);
        addView(messageView, layoutParams);
        LayoutInflater factory = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Six columns per row: for example, if scaleWidth returns 1750 unchanged, each tile is
        // 1750 / 6 = 291 pixels wide.
        tileWidth = ScreenSize.scaleWidth(1750) / 6;
        gridView = (GridView) factory.inflate(R.layout.grid, null);
        // The grid itself takes no focus; focus moves from tile to tile by tag through
        // MainActivity.
        gridView.setFocusable(false);
        gridView.setColumnWidth(tileWidth);
        gridView.setHorizontalSpacing(ScreenSize.scaleWidth(10));
        gridView.setVerticalSpacing(ScreenSize.scaleHeight(10));
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Stays true while the list is flung or dragged; up() checks it so focus does not
                // jump to the message view mid-scroll.
                scrollActive = scrollState != SCROLL_STATE_IDLE;

                if (SCROLL_STATE_IDLE == scrollState) {
                    scrollActive = false;

                    // once scrolling stops, re-select the grid item holding the focused tile
                    if (keyHandler.getCur() != null && !sSuppressFocusSync) {
                        String tag = (String) keyHandler.getCur().getTag();
                        // The part after the dash is used as a grid position, e.g. "ap-7" selects
                        // position 7; the dialog tags "m-down" and "m-cancel" are skipped because
                        // they are not numbers.
                        String[] items = tag.split("-");
                        String key = items[1];
                        if(!key.startsWith("down") && !key.startsWith("cancel")){
                            gridView.setSelection(Integer.parseInt(items[1]));
                        }

                    }

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        gridContainer.addView(gridView);
        gridAdapter = new ListAdaptor();
        gridView.setAdapter(gridAdapter);

        tileActionPanel = new TileActionPanel(context);
        tileActionPanel.setVisibility(View.INVISIBLE);
        // The 600x528 panel is centered in the design space by offsetting half of the leftover
        // width and height.
        addView(tileActionPanel, LayoutParamsUtils.createLayoutParams(
                (AppConfig.designWidth - 600) / 2,
                (AppConfig.designHeight - 528) / 2, 600, 528));

        // Each key method first checks whether a panel or dialog is open, then moves between tiles
        // by index, one step across or six steps up or down.
        keyHandler = new KeyHandler(this) {

            @Override
            public void down() {
                // With a panel or dialog open, down only steps "m-0" to "m-1" and "m-1" to "m-2";
                // other tags stay put.
                if (inTileMenu || installPending) {
                    String tag = (String) cur.getTag();
                    if (tag.equals("m-0")) {
                        MainActivity.getInstance().setFocus("m-1");
                    } else if (tag.equals("m-1")) {
                        MainActivity.getInstance().setFocus("m-2");
                    }
                } else {

                    // Nothing focused yet, so focus starts at the first tile.
                    if (cur == null) {
                        MainActivity.getInstance().setFocus("ap-0");
                        return;

                    }
                    String tag = (String) cur.getTag();
                    String[] tags = tag.split("-");
                    int focusIndex = Integer.parseInt(tags[1]);
                    // From the message view, down turns off its focusability so it cannot take
                    // focus back, then goes to the first tile.
                    if (focusIndex == 10086) {
                        messageView.setFocusable(false);
                        MainActivity.getInstance().setFocus("ap-0");
                    } else if (focusIndex < gridAdapter.getCount() - 6) {
                        MainActivity.getInstance().focusWhenReady("ap-" + (focusIndex + 6));
                        gridView.smoothScrollToPosition(focusIndex + 6);
                    }

                }
            }

            @Override
            public void menu() {
                // Menu acts only on a tile and only while the action panel is closed.
                if(cur instanceof AppTileView && !inTileMenu) {
                    ((AppTileView) cur).handleAlternateClick();
                }
            }




            @Override
            public void up() {
                // With a panel or dialog open, up only steps "m-2" back to "m-1".
                if (inTileMenu || installPending) {

                    String tag = (String) cur.getTag();
                    if (tag.equals("m-2")) {
                        MainActivity.getInstance().setFocus("m-1");
                    }

                } else {

                    if (cur == null) {
                        MainActivity.getInstance().setFocus("ap-0");
                        return;

                    }
                    String tag = (String) cur.getTag();
                    String[] tags = tag.split("-");
                    int focusIndex = Integer.parseInt(tags[1]);
                    // The top row (indexes 0 to 5) may move up to the message view; up from the
                    // message view itself does nothing.
                    if (focusIndex < 6 || focusIndex == 10086) {
                        if (focusIndex < 6) {
                            // from the top row, move focus up to the message view
                            if (gridView.getFirstVisiblePosition() < 6
                                    && !scrollActive) {
                                // Focus moves up only when the top row is on screen, no scroll is
                                // running and the message view is visible; its focusability,
                                // turned off by down(), is restored here.
                                if (messageView.getVisibility() == View.VISIBLE) {
                                    MainActivity.getInstance().setFocus("s-" + 10086);
                                    messageView.setFocusable(true);
                                    messageView.requestFocus(View.FOCUS_UP);
                                }

                            }
                        }

                    } else {
                        // Any other row moves six places back, e.g. index 9 goes to "ap-3".
                        MainActivity.getInstance().focusWhenReady("ap-" + (focusIndex - 6));
                        gridView.smoothScrollToPosition(focusIndex - 6);
                    }

                }

            }

            @Override
            public void right() {

				// In the install dialog, right moves from the download button to cancel.
				if(installPending){
					String tag = (String) cur.getTag();
					if (tag.equals("m-down")) {
						MainActivity.getInstance().setFocus("m-cancel");
					}
				}else{
					if (!inTileMenu) {
						if (cur == null) {
							MainActivity.getInstance().setFocus("ap-0");
						} else {
							String[] tags = ((String) cur.getTag()).split("-");
							int focusIndex = Integer.parseInt(tags[1]);
							int length = gridAdapter.getCount();
							// Right stops at the last tile; because the grid is one list, index 5
							// moves to 6, the start of the next row.
							if (focusIndex < length - 1) {
								MainActivity.getInstance().setFocus("ap-" + (focusIndex + 1));
								gridView.smoothScrollToPosition(focusIndex + 1);
							}

						}
					}
				}

            }

            @Override
            public void left() {
				// In the install dialog, left moves from cancel back to the download button.
				if(installPending){
					String tag = (String) cur.getTag();
					if (tag.equals("m-cancel")) {
						MainActivity.getInstance().setFocus("m-down");
					}
				}else{
					if (!inTileMenu) {
						if (cur == null) {
							MainActivity.getInstance().setFocus("ap-0");
						} else {
							String[] tags = ((String) cur.getTag()).split("-");
							int focusIndex = Integer.parseInt(tags[1]);
							// Left stops at the first tile and likewise wraps to the end of the
							// previous row.
							if (focusIndex > 0) {
								MainActivity.getInstance().setFocus("ap-" + (focusIndex - 1));
								gridView.smoothScrollToPosition(focusIndex - 1);
							}

						}
					}
				}

            }

            @Override
            public void ok() {
                if (cur == null) {
                    MainActivity.getInstance().setFocus("ap-0");
                } else {
                    // Install dialog buttons: "m-down" downloads the pushed app through its tile,
                    // "m-cancel" dismisses the dialog.
                    if (installPending) {
                        String tag = (String) cur.getTag();
                        if (tag.equals("m-down")) {
                            // If the package is already installed, the press does nothing and the
                            // dialog stays open.
                            if (!PackageUtils.isPackageInstalled(packName)) {
                                hideInstallDialog();
                                String idxTag = tileMap.get(packName).getTag().toString();
                                // A tag like "ap-12" splits on "ap-" into "" and "12", giving
                                // position 12.
                                int pos = Integer.valueOf(idxTag.split("ap-")[1]);
                                MainActivity.getInstance().focusWhenReady(idxTag);
                                // API 11 and up scroll the tile to 10 pixels below the top; API 8
                                // to 10 scroll to pos when it lies above the first visible item,
                                // otherwise past it, e.g. first 0, last 11, pos 20 scrolls toward
                                // 29.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    gridView.smoothScrollToPositionFromTop(pos, 10);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                    int firstVisiblePosition = gridView
                                            .getFirstVisiblePosition();
                                    int lastVisiblePosition = gridView
                                            .getLastVisiblePosition();
                                    if (pos < firstVisiblePosition) {
                                        gridView.smoothScrollToPosition(pos);
                                    } else {
                                        gridView.smoothScrollToPosition(pos + lastVisiblePosition
                                                - firstVisiblePosition - 2);
                                    }
                                }

                                // After a one-second delay on the activity's handler, an analytics
                                // event is logged and the tile's click handling runs as if the
                                // tile had been pressed.
                                MainActivity.getInstance().handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MobclickAgent.onEvent(HomeLayout.this.getContext(), "ts_lijixiazai", "推送_立即下载");
                                        tileMap.get(packName).handleClick();
                                    }
                                }, 1000);
                            }
                        } else if (tag.equals("m-cancel")) {
                            hideInstallDialog();
                            MobclickAgent.onEvent(HomeLayout.this.getContext(), "ts_quxiao", "推送_取消");
                            // After cancel, focus returns to the first tile.
                            MainActivity.getInstance().setFocus("ap-0");
                        }
                    } else {
                        // After a failed load, OK retries the whole list.
                        if (noAppsLoaded) {
                            resetGrid();
                        } else if (inTileMenu) {

                            String tag = (String) cur.getTag();
                            // The panel itself only creates "m-1" and "m-2"; "m-0" launches the
                            // tile's package.
                            if (tag.equals("m-0")) {
                                PackageUtils.launchPackage(tileActionPanel
                                        .getTile().getPackname());
                                hideTileMenu();
                            } else if (tag.equals("m-1")) {

                                AppTileView tile = tileActionPanel.getTile();
                                // "m-1" starts a download when an update is available; otherwise
                                // it calls setDown(true) and requests an uninstall of the package.
                                if (tile.isUpdateAvailable()) {
                                    tile.startDownload();
                                    hideTileMenu();
                                } else {
                                    tile.setDown(true);
                                    ApkInstaller.requestUninstall(tileActionPanel
                                            .getTile().getPackname());
                                    hideTileMenu();
                                }
                            } else if (tag.equals("m-2")) {
                                // "m-2" requests an uninstall of the tile's package.
                                ApkInstaller.requestUninstall(tileActionPanel
                                        .getTile().getPackname());
                                hideTileMenu();
                            }

                        } else {
                            // With nothing open, OK clicks the focused tile.
                            if (cur != null & cur instanceof AppTileView) {
                                ((AppTileView) cur).handleClick();
                            }
                        }

                    }


                }

            }

            @Override
            public void back() {
                // Back closes the top layer first: the action panel, then the install dialog, and
                // only then opens the exit ad.
                if (inTileMenu) {
                    hideTileMenu();
                } else if (installPending) {
                    hideInstallDialog();
                    MainActivity.getInstance().setFocus("ap-0");
                } else {
                    showExitAd();
                }
            }
        };
        // The 800x500 dialog is centered like the action panel and added as the last child, so it
        // draws above the others.
        installDialog = new RecommendDetailView(context);
        installDialog.setVisibility(View.INVISIBLE);
        addView(installDialog, LayoutParamsUtils.createLayoutParams((AppConfig.designWidth - 800) / 2,
                (AppConfig.designHeight - 500) / 2, 800, 500));
    }

    private FocusMessageView messageView;
    private KeyHandler keyHandler;
    private boolean scrollActive;
    /**
     * Opens the exit ad unless an exit or splash ad is already showing; the app exits only when
     * the ad finishes or fails, while skip and close do nothing here.
     */
    private void showExitAd(){
        if(!DalsariaAdManager.getInstance().isExitOrSplashShowing()) {
            IAdContainer adContainer = DalsariaAdManager.getInstance()
                    .createExitAdContainer(MainActivity.getInstance());
            adContainer.setOnAdDisplayListener(new OnAdDisplayListenerAdapter() {

                @Override
                public void onTriggered() {

                }

                @Override
                public void onSkipped() {

                }

                @Override
                public void onFinished() {
                    MainActivity.getInstance().cleanupAndExit();
                }

                @Override
                public void onClosed() {

                }

                @Override
                public void onTerminated() {

                }

                @Override
                public void onFailed(Throwable throwable) {
                    super.onFailed(throwable);
                    MainActivity.getInstance().cleanupAndExit();
                }
            });
            adContainer.open(false);
        }
    }



    /**
     * Fetches the pushed-app record for this device's brand and model, with spaces removed from
     * the model; a null result retries once on the backup host, and a second failure is ignored.
     */
    private void loadRecommend() {
        String url = "http://apps.example/api/app_one.php?brand=" + Build.BRAND
                + "&model=" + Build.MODEL.replace(" ", "");
        JSONDownloader.start(url, new Complete() {

            @Override
            public void complete(Object result) {
                if (result == null) {
                    String url = "http://backup.example/api/app_one.php?brand=" + Build.BRAND
                            + "&model=" + Build.MODEL.replace(" ", "");
                    JSONDownloader.start(url, new Complete() {

                        @Override
                        public void complete(Object result) {
                            if (result != null) {
                                parseAppInfo((String) result);
                            }

                        }
                    });
                } else {
                    parseAppInfo((String) result);
                }

            }
        });
    }

    /**
     * Stores title, id and package from the JSON, then after two seconds on the UI handler checks
     * install state, but only if a tile with that package was loaded. JSON errors are printed and
     * nothing else happens.
     */
    private void parseAppInfo(String response) {
        try {
            JSONObject json = new JSONObject(response);
            appTitle = json.optString("title");
            appId = json.optString("appid");
            installDialog.setTitle(appTitle);
            packName = json.optString("packname");

            MainActivity.getInstance().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    MainActivity.getInstance().handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (tileMap.get(packName) != null) {
                                checkInstallState(tileMap.get(packName));
                            }
                        }
                    }, 2000);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Replaces the adapter with an empty one so the old tiles disappear, then reloads the list.
     */
    protected void resetGrid() {
        noAppsLoaded = false;
        gridAdapter = new ListAdaptor();
        gridView.setAdapter(gridAdapter);
        loadAppList();

    }

    /**
     * The response is split on ";" into sServerHosts; a null result or a split error leaves the
     * field unchanged.
     */
    public void loadServerHosts() {
        String url = "http://119.29.29.29/d?dn=store.example";
        JSONDownloader.start(url, new Complete() {
            @Override
            public void complete(Object result) {
                if (result != null) {
                    try {
                        sServerHosts = ((String) result).split(";");
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    /**
     * Shows the spinner, then either ends in error when there is no network or requests the list
     * from the main host, falling back to the backup host. Message data for the message view is
     * requested at the same time.
     */
    public void loadAppList() {
        showLoading();
        if(!NetworkUtil.isNetworkAvailable(context)){
            loadingEnd(false);
        }else {
            String url = "http://apps.example/api/app.php?brand=" + Build.BRAND + "&model="
                    + Build.MODEL.replace(" ", "");
            JSONDownloader.start(url, new Complete() {

                @Override
                public void complete(Object result) {
                    if (result == null) {
                        String url = "http://backup.example/api/app.php?brand=" + Build.BRAND
                                + "&model=" + Build.MODEL.replace(" ", "");
                        JSONDownloader.start(url, new Complete() {

                            @Override
                            public void complete(Object result) {
                                // Both hosts failed: the flag lets OK retry, and the error panel
                                // is shown on the UI thread.
                                if (result == null) {
                                    noAppsLoaded = true;
                                    postLoadingEnd(false);
                                } else {
                                    parseTiles((String) result);
                                }
                            }
                        });
                    } else {
                        parseTiles((String) result);

                    }

                }
            });

            FlamesManager.getInstance().getMessageDataList(new IFlamesMessageListener() {
                @Override
                public void onRequestAllMessage(ALLMessagePageData allMessagePageData) {
                    messageView.setMessageData(allMessagePageData);
                }

                @Override
                public void onRequestAllMessageError() {
                }
            });
        }

    }

    /**
     * Runs loadingEnd on the UI thread, since it changes view visibility and is called from
     * download callbacks.
     */
    private void postLoadingEnd(final boolean success) {
        MainActivity.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadingEnd(success);
            }
        });
    }

    /**
     * Hides the spinner first, then builds one tile per entry under keys "1" to "allnum", skipping
     * missing keys. Any exception, such as a missing "appico" or a non-numeric "appid", marks the
     * load as failed and shows the error panel.
     */
    private void parseTiles(String response) {
        try {
            postLoadingEnd(true);
            JSONObject json = new JSONObject(response);
            int count = json.getInt("allnum");
            for (int i = 0; i < count; i++) {
                String key = String.valueOf(i + 1);
                if (json.has(key)) {
                    JSONObject item = json.getJSONObject(key);
                    AppTileView tile = new AppTileView(MainActivity
                            .getInstance());
                    // The tag index is zero-based: key "1" becomes "ap-0".
                    tile.setTag("ap-" + i);
                    String iconUrl = item.getString("appico");
                    // The icon name is the part after the last slash, e.g. ".../img/icon.png"
                    // gives "icon.png".
                    String iconName = iconUrl.substring(iconUrl
                            .lastIndexOf("/") + 1);
                    tile.setIcon(iconName);
                    ImageDownloader.getInstance().start(iconUrl, tile);
                    String apptitle = item.getString("apptitle");
                    tile.setName(apptitle);
                    String dburl = item.optString("dburl");
                    // A non-empty "dburl" takes priority over "downurl".
                    if(dburl!=null&&dburl.length()!=0){
                        tile.setUrl(dburl);
                    }else{
                        tile.setUrl(item.getString("downurl"));
                    }
                    tile.setId(Integer.parseInt(item.getString("appid")));
                    tile.setPackname(item.getString("packname"));
                    tile.setAppCode(item.getString("appcode"));
                    tile.setVer(item.getString("banben"));
                    RelativeLayout tileLayout = new RelativeLayout(
                            MainActivity.getInstance());
                    // Each tile is wrapped in its own layout, tileWidth on each side, before it
                    // joins the grid.
                    tileLayout.addView(tile, new LayoutParams(tileWidth, tileWidth));
                    addTileView(tileLayout);
                    tileMap.put(tile.getPackname(), tile);
                    tile.requestLayout();


                }
            }
            // The pushed-app lookup starts only after the tiles exist, because checkInstallState
            // needs its tile from tileMap.
            loadRecommend();
            // Focus goes to the first tile unless the install dialog is pending or the message
            // view has focus.
            if (!installPending&&!messageView.hasFocus()) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        MainActivity.getInstance().focusWhenReady("ap-0");
                    }
                });

            }

            noAppsLoaded = false;

        } catch (Exception e) {
            e.printStackTrace();
            noAppsLoaded = true;
            postLoadingEnd(false);
        }
    }

    /**
     * Adds the tile on the UI thread, since parseTiles runs inside a download callback and the
     * adapter backs the grid.
     */
    protected void addTileView(final View view) {
        MainActivity.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                gridAdapter.addItem(view);
                gridAdapter.notifyDataSetChanged();
                gridAdapter.notifyDataSetInvalidated();
            }
        });

    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public KeyHandler getKeyHandler() {
        return keyHandler;
    }

    public String getDefaultFocus() {
        return "ap-0";
    }

    /**
     * Download callbacks pass a package name as id; ids with no loaded tile are ignored.
     */
    @Override
    public void showStart(String id, int fileSize) {
        AppTileView tile = tileMap.get(id);
        if (tile != null) {
            tile.setTotal(fileSize);
        }

    }

    @Override
    public void showProgress(String id, int progress) {
        AppTileView tile = tileMap.get(id);
        if (tile != null) {
            tile.setProgress(progress);
        }

    }

    @Override
    public void onEnd(String id) {
        AppTileView tile = tileMap.get(id);
        if (tile != null) {
            tile.onEnd();
        }
    }

    /**
     * Once the package is installed, the tile's downloaded APK file is deleted.
     */
    public void onTileInstalled(String id) {
        DebugLog.i("----install----" + id);
        AppTileView tile = tileMap.get(id);
        if (tile != null) {
            tile.deleteApkFile();

        }
    }

    /**
     * On uninstall, the tile's state is reset.
     */
    public void onTileUninstalled(String id) {
        DebugLog.i("----uninstall----" + id);
        AppTileView tile = tileMap.get(id);
        if (tile != null) {
            tile.resetState();

        }
    }

    /**
     * Opens the action panel for a tile, with focus on its "m-1" button.
     */
    public void showTileMenu(AppTileView tile) {
        inTileMenu = true;
        tileActionPanel.setTile(tile);
        tileActionPanel.setVisibility(View.VISIBLE);
        MainActivity.getInstance().setFocus("m-1");
    }

    /**
     * Closes the panel and gives focus back to the tile it was opened for, so showTileMenu must
     * have set that tile first.
     */
    public void hideTileMenu() {
        inTileMenu = false;
        tileActionPanel.setVisibility(View.INVISIBLE);
        MainActivity.getInstance().setFocus((String) tileActionPanel.getTile().getTag());
    }

    private void showLoading() {
        errorPanel.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * Success only hides the spinner; failure also shows the error panel.
     */
    private void loadingEnd(Boolean success) {
        if (!success) {
            errorPanel.setVisibility(View.VISIBLE);
        }
        loadingBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The app is pending when its package is not installed and the id stored under its package is
     * empty or differs from appId; an installed package clears the flag, and an id that was
     * already offered leaves it unchanged.
     */
    private void checkInstallState(AppTileView tile) {

        String offeredAppId = PrefsHelper.getString(getContext(),
                tile.getPackname());
        // offer the pushed app unless it is installed or was already offered for this app id
        if(!PackageUtils.isPackageInstalled(packName)){
            if (TextUtils.isEmpty(offeredAppId)||!TextUtils.equals(offeredAppId,appId)) {
                installPending = true;
            }
        }else{
            installPending=false;
        }
        // While the message view has focus nothing is shown; otherwise appId is stored before
        // showing, so each id is offered once, and focus goes to the download button.
        if (!messageView.hasFocus()) {
            if (!installPending) {
                MainActivity.getInstance().setFocus("ap-0");
            } else {
                PrefsHelper.putString(getContext(),tile.getPackname(),appId);
                installDialog.setTile(tile);
                installDialog.setVisibility(View.VISIBLE);
                MainActivity.getInstance().focusWhenReady("m-down");

            }
        }
    }

    /**
     * Only hides the dialog; each caller decides where focus goes next.
     */
    private void hideInstallDialog() {
        installPending = false;
        installDialog.setVisibility(View.INVISIBLE);
    }
}
