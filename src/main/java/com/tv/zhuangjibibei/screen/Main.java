/*
 * Builds the main screen and drives it. The constructor stacks a failure tip, a progress bar, a
 * header, a grid of app tiles, a tile popup menu and a recommendation popup, and wires one
 * KeyHandler that moves focus by tag: grid tiles are "ap-N" and popup buttons are "m-…". loadData
 * downloads the app list and builds one Tile per entry. Each tile is added to the adapter on the
 * UI thread and recorded by package name in tiles. loadRecommend then fetches one recommended app
 * and may open the popup for its tile. Download and install callbacks find their tile through the
 * same map. The showMenu and showRecommend flags decide which branch of each key method runs.
 */
package com.tv.zhuangjibibei.screen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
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

import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.R;
import com.tv.zhuangjibibei.cache.ImageCache;
import com.tv.zhuangjibibei.config.Config;
import com.tv.zhuangjibibei.download.Complete;
import com.tv.zhuangjibibei.download.ImageDownloader;
import com.tv.zhuangjibibei.download.JSONDownloader;
import com.tv.zhuangjibibei.factory.DensityUtil;
import com.tv.zhuangjibibei.factory.Factory;
import com.tv.zhuangjibibei.util.AndroidUtil;
import com.tv.zhuangjibibei.util.AppManager;
import com.tv.zhuangjibibei.util.Axis;
import com.tv.zhuangjibibei.util.LogUtil;
import com.tv.zhuangjibibei.util.SaveSet;
import com.tv.zhuangjibibei.util.Tool;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends RelativeLayout implements Screen {

   /**
    * When true, the idle-scroll handler leaves the grid selection alone.
    */
   public static boolean isMouse = false;

   /**
    * Filled by loadHost with the response split on ';'. Stays null until a response arrives.
    */
   public static String[] ip=null;

   /**
    * True while the recommendation popup is visible. Key handling then only moves between its
    * buttons.
    */
   private boolean showRecommend = false;
   /**
    * Edge length in pixels of each square tile wrapper and of each grid column.
    */
   private int w;
   private Context mContext;
   private GridView grid;
   private ListAdaptor adapter;
   /**
    * Keyed by package name. Download and install callbacks route through here, and a second entry
    * with the same package replaces the first.
    */
   private HashMap<String, Tile> tiles = new HashMap<String, Tile>();
   private Menu menu;
   private RecommendMenu recommendMenu;
   private LinearLayout tip;
   private ProgressBar mProgressBar;
   private KeyHandler keyhandler;
   /**
    * True while the tile popup menu is visible. OK then acts on menu.getTile().
    */
   private boolean showMenu;
   /**
    * These three fields are filled from the recommendation response. appid is compared with the
    * value saved per package, which decides whether the popup shows again.
    */
   String recommendTitle ;
   String recommendPackname;
   String appid ;
   /**
    * Set when the list download returns nothing or parsing throws. OK then reloads instead of
    * clicking a tile.
    */
   protected boolean nodata;

   public Main(final Context context) {
      super(context);
      mContext = context;
      super.setBackgroundResource(R.drawable.bg);
      // Failure panel. It is hidden while loading and shown by loadingEnd(false), and clicking it
      // retries the load.
      tip = new LinearLayout(context);
      tip.setOrientation(LinearLayout.VERTICAL);
      tip.setVisibility(INVISIBLE);
      TextView tv = new TextView(context);
      tv.setText("获取网络数据失败");
      tv.setTextColor(Color.WHITE);
      tv.setTextSize(50);
      tip.addView(tv);
      ImageView iv = new ImageView(context);
      iv.setImageBitmap(ImageCache.readImage("rec.png"));
      tip.addView(iv);
      tip.setFocusable(true);
      tip.setClickable(true);
      tip.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // Without a network connection no request is made. A toast is shown and the tip stays
            // visible.
            if (!Tool.hasNet(mContext)) {
               Toast.makeText(mContext, "网络连接失败", Toast.LENGTH_LONG).show();
               loadingEnd(false);
               return;
            }
            reload();
            loading();
         }
      });
      super.addView(tip,
            Factory.createAnchorParams(LayoutParams.MATCH_PARENT, 0, 0, 768));
      mProgressBar = new ProgressBar(context);
      mProgressBar.setVisibility(INVISIBLE);
      super.addView(mProgressBar, Factory.createAnchorParams(LayoutParams.MATCH_PARENT, 88, 88, 768));

      // Container for the grid, scaled 1800 wide, centred, with its top 310 scaled units down.
      final RelativeLayout ll = new RelativeLayout(context);
      super.addView(ll);
      RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(
            Axis.scaleX(1800), LayoutParams.WRAP_CONTENT);
      llParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      llParams.setMargins(0, Axis.scaleY(310), 0, Axis.scaleY(30));
      ll.setLayoutParams(llParams);
      ll.setPadding(Axis.scaleY(5), 0, 0, 0);

      TextView tv1 = new TextView(context);
      tv1.setText("一站式必装电视应用大全           ");
      tv1.setTextSize(DensityUtil.scaleSize(29));
      tv1.setTextColor(0xffadadad);
      RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      tvParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      tvParams.setMargins(0, Axis.scaleY(229), 0, 0);
      tv1.setLayoutParams(tvParams);
      super.addView(tv1);

      TextView tips = new TextView(context);
      tips.setText("按菜单键操作更多");
      tips.setTextColor(0xffffffff);
      tips.setTextSize(DensityUtil.scaleSize(28));

      RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      rlp.setMargins(0, Axis.scaleY(60), Axis.scaleX(75), 0);
      tips.setLayoutParams(rlp);
      Drawable drawableLeft = getResources().getDrawable(R.drawable.menu);
      if (drawableLeft != null)
         drawableLeft.setBounds(0, 0, Axis.scaleX(40), Axis.scaleY(40));
      tips.setCompoundDrawables(drawableLeft, null, null, null);
      tips.setCompoundDrawablePadding(Axis.scaleX(10));
      super.addView(tips);

      LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      // Six columns share 1750 scaled units. If scaleX returns its input, 1750 / 6 = 291 after
      // integer division. Six columns of 291 plus five 10-unit gaps come to 1796, within the
      // 1800-wide container.
      w = Axis.scaleX(1750)/6;


      grid = (GridView) inflater.inflate(R.layout.grid, null);
      grid.setColumnWidth(w);
      grid.setHorizontalSpacing(Axis.scaleX(10));
      grid.setVerticalSpacing(Axis.scaleY(10));
      grid.setOnScrollListener(new AbsListView.OnScrollListener() {

         @Override
         public void onScrollStateChanged(AbsListView view, int scrollState) {
            // When scrolling stops, the grid is reselected at the focused view's position, read
            // from the second part of its tag. For example, "ap-13" splits to ["ap","13"] and
            // selects 13. A tag whose second part starts with "down", such as "m-down", is skipped
            // before parseInt.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                  && keyhandler.getCur() != null && !isMouse) {
               String[] ss = ((String) keyhandler.getCur().getTag()).split("-");
               if (ss[1].startsWith("down"))
                  return;

               grid.setSelection(Integer.parseInt(ss[1]));
               return;
            }
         }

         @Override
         public void onScroll(AbsListView view, int firstVisibleItem,
               int visibleItemCount, int totalItemCount) {
         }
      });
      ll.addView(grid);
      adapter = new ListAdaptor();
      grid.setAdapter(adapter);

      menu = new Menu(context);
      menu.setVisibility(INVISIBLE);
      super.addView(menu, Factory.createRelativeLayoutParams((Config.width - 600) / 2,
            (Config.height - 528) / 2, 600, 528));

      // cur is the currently focused view. Every move goes through MainActivity by tag string, and
      // grid positions follow a row width of six.
      keyhandler = new KeyHandler(this) {
         @Override
         public void up() {
            // In a popup, up only moves from m-2 to m-1.
            if (showMenu || showRecommend) {
               String tag = (String) cur.getTag();
               if (!tag.equals("m-1")) {

                  if (tag.equals("m-2")) {
                     MainActivity.getInstance().setFocus("m-1");
                  }
               }

               return;
            }
            if (cur == null) {
               MainActivity.getInstance().setFocus("ap-0");
               return;
            }
            String id = (String) cur.getTag();
            // The row above is six positions back, so ap-8 moves to ap-2. Positions 0–5 form the
            // top row and stay put.
            int n = Integer.parseInt(id.split("-")[1]);
            if (n < 6) {
               return;
            }
            MainActivity.getInstance().waitFocus("ap-" + (n - 6));
            grid.smoothScrollToPosition(n - 6);
         }

         @Override
         public void right() {
            // In the recommendation popup, right moves from m-down to m-cancel.
            if (showRecommend) {
               String tag = (String) cur.getTag();
               if(tag.equals("m-down")){
               MainActivity.getInstance().setFocus("m-cancel");
               }
               return;
            }
            if (showMenu)
               return;
            if (cur == null) {
               MainActivity.getInstance().setFocus("ap-0");
               return;
            }
            String id = (String) cur.getTag();
            int n = Integer.parseInt(id.split("-")[1]);
            // Stops at the last item. With 10 items, ap-9 does not move.
            if (n < adapter.getCount() - 1) {
               MainActivity.getInstance().setFocus("ap-" + (n + 1));
               grid.smoothScrollToPosition(n + 1);
            }
         }

         @Override
         public void ok() {

            if (cur == null) {
               MainActivity.getInstance().setFocus("ap-0");
               return;
            }
            if(showRecommend){
               String id = (String) cur.getTag();
               if(id.equals("m-down")){
                  // Acts only when the recommended package is not installed. The popup is hidden,
                  // its tile is focused and scrolled into view, and after 1000 ms the tile is
                  // clicked and an analytics event is logged.
                  if(!AppManager.checkIfInstalled(recommendPackname)){
                     hideRecommendMenu();
                     String focus = tiles.get(recommendPackname).getTag().toString();
                     // Splitting "ap-12" on "ap-" gives ["","12"], so position is 12.
                     int position=Integer.valueOf(focus.split("ap-")[1]);
                     MainActivity.getInstance().waitFocus(focus);
                     // From API 11, the target is scrolled to 10 px from the top. On API 8–10 a
                     // position above the visible range is scrolled to directly. Otherwise the
                     // scroll aims past it by the visible span minus two: with f=6, l=23 and
                     // position 30, the scroll goes to 45. Below API 8 no scroll happens.
                     if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB){
                        grid.smoothScrollToPositionFromTop(position,10);
                     }else if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.FROYO){
                        int f=grid.getFirstVisiblePosition();
                        int l=grid.getLastVisiblePosition();
                        if(position<f){
                           grid.smoothScrollToPosition(position);
                        }else{
                           grid.smoothScrollToPosition(position+l-f-2);
                        }
                     }

                     // The click runs a second later, after the scroll has started.
                     MainActivity.getInstance().handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                           MobclickAgent.onEvent(getContext(),"ts_lijixiazai","推送_立即下载");
                           Tile t=tiles.get(recommendPackname);
                           t.doClick();
                        }
                     },1000);
                  }

               } else if(id.equals("m-cancel")){
                  hideRecommendMenu();
                  MobclickAgent.onEvent(getContext(),"ts_quxiao","推送_取消");
                  MainActivity.getInstance().setFocus("ap-0");
               }
               return;
            }
            // After a failed load, OK retries instead of clicking.
            if (nodata){
               reload();
               return;
            }
            // m-0 launches the tile's package. m-1 starts an update when the tile has one, or
            // otherwise marks the tile with setDown(true) and uninstalls the package. m-2 only
            // uninstalls. Each path closes the menu.
            if (showMenu) {
               String tag = (String) cur.getTag();
               if (tag.equals("m-0")) {
                  Tile t = menu.getTile();
                  String s = t.getPackname();
                  AppManager.run(s);
                  hideMenu();
               } else if (tag.equals("m-1")) {
                  Tile tt = menu.getTile();
                  if (tt.isUpdate()) {
                     tt.startupdate();
                     hideMenu();
                     return;
                  }
                  tt.setDown(true);
                  String s = menu.getTile().getPackname();
                  AndroidUtil.uninstall(s);
                  hideMenu();

               } else if (tag.equals("m-2")) {
                  String s = menu.getTile().getPackname();
                  AndroidUtil.uninstall(s);
                  hideMenu();
               }
               return;
            }
            // In the plain grid, OK clicks the focused tile.
            if (cur instanceof Tile)
               ((Tile) cur).doClick();
         }

         @Override
         public void menu() {

            // Opens a tile's own menu only when the popup menu is not already open.
            if(cur instanceof Tile&&!showMenu)
               ((Tile) cur).doMenu();
         }

         @Override
         public void left() {
            // In the recommendation popup, left moves from m-cancel back to m-down.
            if (showRecommend) {
               String tag = (String) cur.getTag();
               if(tag.equals("m-cancel")){
                  MainActivity.getInstance().setFocus("m-down");
               }
            return;
            }
            if(showMenu){
               return;
            }
            if (cur == null) {
               MainActivity.getInstance().setFocus("ap-0");
               return;
            }
            String id = (String) cur.getTag();
            int n = Integer.parseInt(id.split("-")[1]);
            // ap-0 has nothing to its left. Any other position moves one back, for example ap-5 to
            // ap-4.
            if (n > 0) {
               MainActivity.getInstance().setFocus("ap-" + (n - 1));
               grid.smoothScrollToPosition(n - 1);
            }
         }

         @Override
         public void down() {

            // In a popup, down steps m-0 → m-1 → m-2. Other tags, including m-down, stay.
            if (showMenu || showRecommend) {
               String tag = (String) cur.getTag();
               if (tag.equals("m-0")) {
                  MainActivity.getInstance().setFocus("m-1");
               } else if (tag.equals("m-1")) {
                  MainActivity.getInstance().setFocus("m-2");
               }

               return;
            }
            if (cur == null) {
               MainActivity.getInstance().setFocus("ap-0");
               return;
            }
            String id = (String) cur.getTag();
            int n = Integer.parseInt(id.split("-")[1]);
            // Moves only when a position six ahead exists. With 20 items, ap-13 goes to ap-19,
            // while ap-14 stays because 14 is not below 14.
            if (n < adapter.getCount() - 6) {
               MainActivity.getInstance().waitFocus("ap-" + (n + 6));
               grid.smoothScrollToPosition(n + 6);
            }
         }

         @Override
         public void back() {
            // Back closes the tile menu first, then the recommendation popup (refocusing ap-0),
            // and otherwise quits the activity.
            if (showMenu) {
               hideMenu();
               return;
            }
            if (showRecommend) {
               hideRecommendMenu();
               MainActivity.getInstance().setFocus("ap-0");
               return;
            }
            MainActivity.getInstance().quit();
         }
      };
      recommendMenu = new RecommendMenu(context);
      recommendMenu.setVisibility(INVISIBLE);
      super.addView(recommendMenu, Factory.createRelativeLayoutParams(
            (Config.width - 800) / 2, (Config.height - 500) / 2, 800, 500));
   }

	private void loadRecommend() {
      // Downloads one recommended app. A null response does nothing.
      JSONDownloader.start("http://store.example/api/app_one.php", new Complete() {
         @Override
         public void complete(Object data) {
            if (data == null) {
               return;
            }
            try {
               JSONObject json=new JSONObject((String)data);
               recommendTitle=json.optString("title");
               appid=json.optString("appid");
               recommendMenu.setTitle(recommendTitle);
               recommendPackname=  json.optString("packname");

               // The popup is opened on the UI thread after a 200 ms delay. It opens only if the
               // loaded list has a tile for the recommended package.
               MainActivity.getInstance().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     MainActivity.getInstance().handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                           if (tiles.get(recommendPackname) != null) {
                              showRecommendMenu(tiles.get(recommendPackname));
                           }
                        }
                     },200);

                  }
               });
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      });
   }

	/**
	 * Swapping in a fresh adapter empties the grid before loadData repopulates it.
	 */
	protected void reload() {
		nodata = false;
		adapter = new ListAdaptor();
		grid.setAdapter(adapter);
		loadData();
	}

   /**获取ip**/
   public void loadHost(){
         // Stores the response split on ';'. A null response or any exception leaves ip unchanged.
         JSONDownloader.start("http://119.29.29.29/d?dn=host.example", new Complete() {
            @Override
            public void complete(Object data) {
               if (data != null) {
                  try {
                     String str=(String)data;
                     Main.ip=str.split(";");

                  }catch (Exception e){

                  }
               }
            }
         });
   }

	/**
	 * Shows the progress bar, then either fails at once without network or requests the list. The
	 * callback builds the tiles.
	 */
	public void loadData() {
		loading();


      if (!Tool.hasNet(mContext)) {
         loadingEnd(false);
      } else {
         JSONDownloader.start("http://store.example/api/app.php", new Complete() {
            public void complete(Object data) {

               // No data: nodata is set and the tip is shown on the UI thread.
               if (data == null) {
                  nodata = true;
                  MainActivity.getInstance().runOnUiThread(new Runnable() {
                     public void run() {
                        loadingEnd(false);
                     }
                  });
               } else {
                  try {
                     // Success is reported before parsing. If parsing then throws, the catch block
                     // posts loadingEnd(false), and tiles already added stay in the grid.
                     MainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           loadingEnd(true);
                        }
                     });
                     JSONObject json = new JSONObject((String) data);
                     // allnum is the entry count, and entries are keyed "1" to allnum. A missing
                     // key is skipped. Key "3" becomes tag "ap-2".
                     int totle = json.getInt("allnum");
                     for (int i = 0; i < totle; i++) {
                        String n = String.valueOf(i + 1);
                        if (json.has(n)) {
                           JSONObject obj = json.getJSONObject(n);
                           Tile t = new Tile(MainActivity.getInstance());
                           t.setTag("ap-" + i);

                           String icon = obj.getString("appico");
                           // The icon's local name is the text after the last '/', so
                           // ".../img/a.png" gives "a.png".
                           t.setIcon(icon.substring(icon.lastIndexOf("/") + 1));
                           ImageDownloader.getInstance().start(icon, t);
                           t.setName(obj.getString("apptitle"));
                           // A non-empty dburl takes precedence over downurl. optString gives ""
                           // when the key is absent.
                           String dbUrl = obj.optString("dburl");
                           if(dbUrl == null || dbUrl.length() ==0) {
                              t.setUrl(obj.getString("downurl"));
                           } else {
                              t.setUrl(dbUrl);
                           }
                           // A non-numeric appid throws NumberFormatException, which the catch
                           // block turns into a failed load.
                           t.setId(Integer.parseInt(obj.getString("appid")));
                           t.setPackname(obj.getString("packname"));
                           t.setAppCode(obj.getString("appcode"));
                           t.setVer(obj.getString("banben"));
                           RelativeLayout rl = new RelativeLayout(MainActivity.getInstance());

                           // The adapter holds this w×w wrapper, not the tile itself. Lookups by
                           // package use the tile.
                           rl.addView(t, new RelativeLayout.LayoutParams(w, w));
                           addTile(rl);
                           tiles.put(t.getPackname(), t);
                           t.requestLayout();
                        }
                     }
                     // Requested only after every tile is built, so the package lookup in
                     // loadRecommend can find its tile.
                     loadRecommend();
                     // Unless the recommendation popup is already open and holding focus, the
                     // first tile gets focus.
                     if(!showRecommend){
                        MainActivity.getInstance().runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                              MainActivity.getInstance().waitFocus("ap-0");
                           }
                        });
                     }
                     nodata = false;
                  } catch (Exception e) {
                     e.printStackTrace();
                     nodata = true;
                     MainActivity.getInstance().runOnUiThread(new Runnable() {
                        public void run() {
                           loadingEnd(false);
                        }
                     });
                  }
               }
            }
         });
      }
   }

   protected void addTile(final View t) {
		// Adapter changes and notifications run on the UI thread, because this is called from the
		// download callback.
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.addItem(t);
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();
			}
		});
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void keyHandler(int keyCode) {
		keyhandler.handle(keyCode);
	}

	@Override
	public KeyHandler getKeyHandler() {
		return keyhandler;
	}

	@Override
	public String getDefaultFocus() {
		return "ap-0";
	}

	/**
	 * The three download callbacks forward to the tile for the package. Unknown packages are
	 * ignored.
	 */
	@Override
	public void onStart(String packname, int total) {
		Tile t = tiles.get(packname);
		if (t != null)
			t.onStart(total);
	}

	@Override
	public void onDownloadSize(String packname, int size) {
		Tile t = tiles.get(packname);
		if (t != null)
			t.onDownloadSize(size);
	}

	@Override
	public void onEnd(String packname) {
		Tile t = tiles.get(packname);
		if (t != null) {
			t.onEnd();
		}
	}

	public void installed(String packname) {
		LogUtil.d("----install----" + packname);
		Tile t = tiles.get(packname);
		if (t != null) {
			t.installed();
		}
	}

	public void uninstalled(String packname) {
		LogUtil.d("----uninstall----" + packname);
		Tile t = tiles.get(packname);
		if (t != null)
			t.uninstalled();
	}

	/**
	 * Focus lands on the reinstall/update button (m-1).
	 */
	public void showMenu(Tile t) {
		showMenu = true;
		menu.setTile(t);
		menu.setVisibility(VISIBLE);
		MainActivity.getInstance().setFocus("m-1");
	}

	/**
	 * Returns focus to the tile that opened the menu, via its "ap-N" tag. It needs showMenu to
	 * have set the tile first.
	 */
	public void hideMenu() {
		showMenu = false;
		menu.setVisibility(INVISIBLE);
		MainActivity.getInstance().setFocus((String) menu.getTile().getTag());
	}

	private void loading() {
		tip.setVisibility(INVISIBLE);
		mProgressBar.setVisibility(VISIBLE);
	}

	/**
	 * The progress bar hides either way. The tip appears only on failure.
	 */
	private void loadingEnd(Boolean success) {
		if (!success)
			tip.setVisibility(VISIBLE);
		mProgressBar.setVisibility(INVISIBLE);
	}

	/**
	 * 强推软件
	 */
   private void showRecommendMenu(Tile t) {
      // The popup shows only when the package is not installed and the saved appid for that
      // package is absent or differs. Saving the current appid means one recommendation appears
      // once. With "12" saved, a response of "12" is skipped, while "15" shows the popup and saves
      // "15".
      String aid = SaveSet.get(getContext(), t.getPackname());
      boolean b=AppManager.checkIfInstalled(recommendPackname);
      if(!b){
         if(TextUtils.isEmpty(aid) || !TextUtils.equals(aid, appid)){
            showRecommend = true;
         }
      }else{
         showRecommend=false;
      }
      if (!showRecommend){
         MainActivity.getInstance().setFocus("ap-0");
         return;
      }
      SaveSet.save(getContext(), t.getPackname(), appid);
      recommendMenu.setTile(t);
      recommendMenu.setVisibility(VISIBLE);
      MainActivity.getInstance().setFocus("m-down");
   }

   /**
    * Focus is not moved here. Each caller sets it afterwards.
    */
   private void hideRecommendMenu() {
      showRecommend = false;
      recommendMenu.setVisibility(INVISIBLE);
   }

}
