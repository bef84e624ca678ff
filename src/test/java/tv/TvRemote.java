package tv;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.b.AppConfig;
import com.tv.zhuangjibibei.screen.AppTileView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import server.StubServer;

/** Runs the app as the TV does, driven by remote keys read from standard input (see README). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = TvRemote.TvResources.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvRemote {

    private static final String APK = "application/vnd.android.package-archive";
    private static final String EOF = "\u0004";
    private static final String[] KEYS = {"up", "down", "left", "right", "ok", "menu", "back"};
    private static final int[] CODES = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BACK};
    private static final int[] MOVES = {View.FOCUS_UP, View.FOCUS_DOWN, View.FOCUS_LEFT, View.FOCUS_RIGHT, 0, 0, 0};

    private final File dir = new File(System.getProperty("tv.out", "target"));
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    private final List<String> events = new ArrayList<String>();
    private final List<String[]> catalog = new ArrayList<String[]>();
    private PrintStream out;
    private Application app;
    private ShadowPackageManager pm;
    private int toasts;
    private boolean ended;

    /** A TV starts out of touch mode (config_defaultInTouchMode), so views may take focus before they are attached. */
    @Implements(Resources.class)
    public static class TvResources extends ShadowResources {
        @RealObject
        private Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            return id != com.android.internal.R.bool.config_defaultInTouchMode && reflector(Direct.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            boolean getBoolean(int id);
        }
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(System.getProperty("tv.out", "target"));
        StubServer server = StubServer.start(new File("stubs/data"), 0);
        server.useAsProxy();
        PrintStream err = new PrintStream(new FileOutputStream(FileDescriptor.err), true, "UTF-8");
        PrintStream log = new PrintStream(new FileOutputStream(new File(dir, "tv.log")), true, "UTF-8");
        System.setOut(log);
        System.setErr(log);
        Result result = new JUnitCore().run(TvRemote.class);
        for (Failure f : result.getFailures()) {
            log.println(f.getTrace());
            err.println("the app stopped: " + f.getException() + " (see " + new File(dir, "tv.log") + ")");
        }
        if (!server.unexpected().isEmpty()) {
            err.println("unexpected requests: " + server.unexpected());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void tv() throws Exception {
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        app = RuntimeEnvironment.getApplication();
        pm = shadowOf(app.getPackageManager());
        JsonObject c = new JsonParser().parse(new InputStreamReader(new FileInputStream("stubs/data/catalog.json"), "UTF-8")).getAsJsonObject();
        readCatalog(c.getAsJsonArray("apps"));
        readCatalog(c.getAsJsonObject("update").getAsJsonArray("builds"));
        readCatalog(c.getAsJsonArray("blankdoor"));
        IntentFilter installer = new IntentFilter(Intent.ACTION_VIEW);
        installer.addCategory(Intent.CATEGORY_DEFAULT);
        installer.addDataScheme("file");
        installer.addDataType(APK);
        addActivity(new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart"), installer);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        stack.add(Robolectric.buildActivity(MainActivity.class).setup());

        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line.trim());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lines.add(EOF);
            }
        });
        reader.setDaemon(true);
        reader.start();

        for (int i = 0; i < 200 && !ended && stack.size() == 1 && focused() == null; i++) {
            step();
        }
        run(10);
        show("start");
        while (!ended) {
            String line = lines.poll();
            if (line == null) {
                step();
                continue;
            } else if (line.equals(EOF)) {
                break;
            }
            String[] w = line.split("\\s+");
            int k = Arrays.asList(KEYS).indexOf(w[0]);
            if (w[0].equals("wait") && w.length == 2 && w[1].matches("\\d+(\\.\\d+)?")) {
                run((int) (Double.parseDouble(w[1]) * 20));
            } else if (k >= 0 && w.length == 1) {
                press(CODES[k], MOVES[k]);
                run(6);
            } else if (!line.isEmpty()) {
                events.add("keys: up down left right ok menu back, or wait N (seconds)");
            }
            show(line);
        }
    }

    private void readCatalog(Iterable<JsonElement> entries) {
        for (JsonElement e : entries) {
            JsonObject o = e.getAsJsonObject();
            catalog.add(new String[]{o.get("apk").getAsString(), o.get("packname").getAsString(),
                    o.get("versionCode").getAsString(), o.has("versionName") ? o.get("versionName").getAsString() : ""});
        }
    }

    private void addActivity(ComponentName cn, IntentFilter filter) throws Exception {
        pm.addActivityIfNotPresent(cn);
        pm.addIntentFilterForActivity(cn, filter);
    }

    private Activity front() {
        return stack.get(stack.size() - 1).get();
    }

    private View focused() {
        Activity a = front();
        return a instanceof MainActivity && ((MainActivity) a).getScreen() != null
                ? ((MainActivity) a).getScreen().getKeyHandler().getCur() : null;
    }

    /** DOWN then UP to the front window; an unhandled arrow moves the focus, as the TV's window does. */
    private void press(int code, int move) {
        View decor = front().getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        boolean handled = decor.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        View f = decor.findFocus();
        if (!handled && move != 0 && f == null) {
            decor.restoreDefaultFocus();
        } else if (!handled && move != 0 && f.focusSearch(move) != null) {
            f.focusSearch(move).requestFocus(move);
        }
        decor.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    private void run(int steps) throws Exception {
        for (int i = 0; i < steps && !ended; i++) {
            step();
        }
    }

    /** 20 ms for the app's threads, 50 ms of app time for the main looper, then the TV's part. */
    private void step() throws Exception {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            started(i);
        }
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        if (ShadowProcess.wasKilled(Process.myPid()) || stack.get(0).get().isFinishing()) {
            events.add(ShadowProcess.wasKilled(Process.myPid()) ? "the app's process was killed: the run ends"
                    : "MainActivity finished: the run ends");
            ended = true;
        } else if (top.get().isFinishing()) {
            top.pause().stop().destroy();
            stack.remove(top);
            stack.get(stack.size() - 1).resume();
            events.add(top.get().getClass().getSimpleName() + " closed");
        }
    }

    /** The TV's part for an activity the app starts. */
    @SuppressWarnings("unchecked")
    private void started(Intent i) throws Exception {
        Uri data = i.getData();
        ComponentName cn = i.getComponent();
        if (Intent.ACTION_VIEW.equals(i.getAction()) && APK.equals(i.getType())) {
            install(new File(data.getPath()).getName());
        } else if (Intent.ACTION_DELETE.equals(i.getAction())) {
            String pkg = data.getSchemeSpecificPart();
            pm.removePackage(pkg);
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
            events.add("uninstaller: removed " + pkg + ", PACKAGE_REMOVED");
        } else if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
            stack.get(stack.size() - 1).pause();
            stack.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(cn.getClassName()), i).setup());
            events.add("started " + cn.getShortClassName());
        } else if (i.hasExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) {
            events.add("permission request " + Arrays.toString(i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + ": not answered");
        } else {
            StringBuilder s = new StringBuilder(Intent.ACTION_MAIN.equals(i.getAction()) ? "launch " : "intent ");
            s.append(i.getAction()).append(data == null ? "" : " " + data);
            s.append(cn != null ? " " + cn.flattenToShortString() : i.getPackage() != null ? " " + i.getPackage() : "");
            Bundle x = i.getExtras();
            for (String key : x == null ? new ArrayList<String>() : x.keySet()) {
                s.append(" ").append(key).append('=').append(x.get(key));
            }
            events.add(s.toString());
        }
    }

    /** Installs the catalog entry whose apk name ends the file name, with a launcher activity. */
    private void install(String file) throws Exception {
        String[] e = null;
        for (String[] c : catalog) {
            if (file.endsWith(c[0]) && (e == null || c[0].length() > e[0].length())) {
                e = c;
            }
        }
        if (e == null) {
            events.add("installer: " + file + " is no catalog entry: not installed");
        } else if (e[1].equals(app.getPackageName())) {
            events.add("installer: " + file + " is this app, versionCode " + e[2] + ": not replaced while it runs");
        } else {
            PackageInfo p = new PackageInfo();
            p.packageName = e[1];
            p.versionCode = Integer.parseInt(e[2]);
            p.versionName = e[3];
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = e[1];
            pm.installPackage(p);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            addActivity(new ComponentName(e[1], e[1] + ".MainActivity"), launcher);
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + e[1])));
            events.add("installer: " + file + " -> installed " + e[1] + " versionCode " + e[2] + ", PACKAGE_ADDED");
        }
    }

    /** Prints the front screen, what the TV did and the toasts, and writes screen.png. */
    private void show(String line) throws Exception {
        Activity a = front();
        View cur = focused();
        List<String> items = new ArrayList<String>();
        out.printf("--- %s   [app time %.1f s]%n", line, SystemClock.uptimeMillis() / 1000.0);
        if (a instanceof MainActivity && ((MainActivity) a).getScreen() != null) {
            ViewGroup home = (ViewGroup) ((MainActivity) a).getScreen().getView();
            out.println("home, focus " + (cur == null ? "none" : cur.getTag()));
            GridView grid = grid(home);
            StringBuilder row = new StringBuilder();
            for (int n = 0; grid != null && n < grid.getAdapter().getCount(); n++) {
                View cell = (View) grid.getAdapter().getItem(n);
                cell = cell instanceof ViewGroup ? ((ViewGroup) cell).getChildAt(0) : cell;
                row.append(n % 6 == 0 ? "  " : " | ").append(cell instanceof AppTileView ? tile((AppTileView) cell, cur) : "?");
                if (n % 6 == 5 || n == grid.getAdapter().getCount() - 1) {
                    out.println(row);
                    row.setLength(0);
                }
            }
            for (int n = 0; n < home.getChildCount(); n++) {
                items.clear();
                View v = home.getChildAt(n);
                if (grid(v) == null) {
                    collect(v, cur, items);
                }
                if (!items.isEmpty()) {
                    out.println("  " + (v instanceof ViewGroup ? v.getClass().getSimpleName() + ": " : "") + join(items));
                }
            }
        } else {
            out.println(a.getClass().getSimpleName());
            collect(a.getWindow().getDecorView(), cur, items);
            for (String s : items) {
                out.println("  " + s);
            }
        }
        for (String s : events) {
            out.println("  ! " + s);
        }
        events.clear();
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            Toast t = shown.get(toasts);
            items.clear();
            if (t.getView() != null) {
                collect(t.getView(), null, items);
            }
            out.println("  toast: " + (t.getView() != null ? join(items) : ReflectionHelpers.getField(Shadow.extract(t), "text")));
        }
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        Bitmap png = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(png);
        for (ActivityController<? extends Activity> c : stack) {
            View d = c.get().getWindow().getDecorView();
            WindowManager.LayoutParams lp = c.get().getWindow().getAttributes();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            canvas.save();
            canvas.translate((dm.widthPixels - d.getWidth()) / 2, (dm.heightPixels - d.getHeight()) / 2);
            d.draw(canvas);
            canvas.restore();
        }
        FileOutputStream f = new FileOutputStream(new File(dir, "screen.png"));
        png.compress(Bitmap.CompressFormat.PNG, 100, f);
        f.close();
    }

    private static GridView grid(View v) {
        for (int n = 0; v instanceof ViewGroup && !(v instanceof GridView) && n < ((ViewGroup) v).getChildCount(); n++) {
            GridView g = grid(((ViewGroup) v).getChildAt(n));
            if (g != null) {
                return g;
            }
        }
        return v instanceof GridView ? (GridView) v : null;
    }

    private static String tile(AppTileView t, View cur) {
        boolean installed = ReflectionHelpers.<Boolean>getField(t, "installed");
        boolean downloaded = new File(AppConfig.cacheDir, ReflectionHelpers.<String>getField(t, "fileName")).exists();
        long total = ReflectionHelpers.<Long>getField(t, "total");
        long progress = ReflectionHelpers.<Long>getField(t, "progress");
        String s = t.getName() + (t.isUpdateAvailable() ? " (update)" : installed ? " (installed)" : "")
                + (total > 0 ? " ↓" + progress * 100 / total + "%" : downloaded ? " (downloaded)" : "");
        return t == cur ? ">" + s + "<" : s;
    }

    /** Visible texts in tree order: buttons and tagged views as [tag text], * for the focused one. */
    private static void collect(View v, View cur, List<String> items) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()) || v instanceof AbsListView) {
            return;
        }
        Object tag = v.getTag() instanceof String ? v.getTag() + " " : "";
        String mark = v == cur || v.isFocused() ? "*" : "";
        if (v instanceof ViewGroup) {
            List<String> sub = new ArrayList<String>();
            for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) {
                collect(((ViewGroup) v).getChildAt(n), cur, sub);
            }
            if (tag.equals("") && mark.equals("")) {
                items.addAll(sub);
            } else {
                items.add(("[" + tag + join(sub)).trim() + "]" + mark);
            }
        } else if (v instanceof ProgressBar) {
            ProgressBar p = (ProgressBar) v;
            items.add(p.isIndeterminate() ? "(loading)" : "(progress " + p.getProgress() * 100 / Math.max(1, p.getMax()) + "%)");
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            String s = t == null ? "" : t.toString().trim().replace("\n", " / ");
            if (!tag.equals("") || v.isFocusable()) {
                items.add(("[" + tag + s).trim() + "]" + mark);
            } else if (!s.isEmpty()) {
                items.add(s);
            }
        } else if (!tag.equals("")) {
            items.add(("[" + tag).trim() + "]" + mark);
        }
    }

    private static String join(List<String> items) {
        StringBuilder s = new StringBuilder();
        for (String i : items) {
            s.append(s.length() == 0 ? "" : "  ").append(i);
        }
        return s.toString();
    }
}
