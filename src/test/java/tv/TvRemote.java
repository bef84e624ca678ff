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
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.R;
import com.tv.zhuangjibibei.b.AppConfig;
import com.tv.zhuangjibibei.screen.AppTileView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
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
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.StubServer;

/** Runs the app as the TV does, with remote keys read from standard input, one a line (see README). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = TvRemote.TvResources.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvRemote {
    private static final File OUT = new File(System.getProperty("tv.out", "target"));
    private static final String APK = "application/vnd.android.package-archive";
    private static final int[] MOVES = {View.FOCUS_UP, View.FOCUS_DOWN, View.FOCUS_LEFT, View.FOCUS_RIGHT};

    private final List<ActivityController<?>> stack = new ArrayList<ActivityController<?>>();
    private final List<String> events = new ArrayList<String>();
    private final List<JsonObject> catalog = new ArrayList<JsonObject>();
    private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
    private Application app;
    private ShadowPackageManager pm;
    private int toasts;
    private boolean ended;

    /** A TV is out of touch mode from the start, so a view may take focus before it is attached. */
    @Implements(Resources.class)
    public static class TvResources extends ShadowResources {
        @RealObject
        private Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            return id != com.android.internal.R.bool.config_defaultInTouchMode && reflector(Real.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            boolean getBoolean(int id);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = StubServer.start(new File("stubs/data"), 0);
        server.useAsProxy();
        PrintStream err = System.err;
        System.setOut(new PrintStream(new FileOutputStream(new File(OUT, "tv.log")), true));
        System.setErr(System.out);
        Result result = new JUnitCore().run(TvRemote.class);
        if (!result.wasSuccessful()) {
            System.out.println(result.getFailures().get(0).getTrace());
            err.println("the app stopped: " + result.getFailures().get(0).getException() + " (see " + OUT + "/tv.log)");
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void tv() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pm = shadowOf(app.getPackageManager());
        JsonObject c = JsonParser.parseReader(new FileReader("stubs/data/catalog.json")).getAsJsonObject();
        for (JsonElement list : new JsonElement[]{c.get("apps"), c.getAsJsonObject("update").get("builds"), c.get("blankdoor")}) {
            for (JsonElement e : list.getAsJsonArray()) {
                catalog.add(e.getAsJsonObject());
            }
        }
        IntentFilter installer = IntentFilter.create(Intent.ACTION_VIEW, APK);
        installer.addCategory(Intent.CATEGORY_DEFAULT);
        installer.addDataScheme("file");
        addActivity(new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart"), installer);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        stack.add(Robolectric.buildActivity(MainActivity.class).setup());

        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line.trim());
                    }
                } catch (Exception e) {
                    // the end of input ends the run
                }
                lines.add("\u0004");
            }
        });
        reader.setDaemon(true);
        reader.start();

        for (int i = 0; i < 200 && stack.size() == 1 && focused() == null; i++) {
            run(1);
        }
        run(10);
        show("start");
        for (String line; !ended && !"\u0004".equals(line = lines.poll(30, TimeUnit.MILLISECONDS)); ) {
            String[] w = line == null ? null : line.split("\\s+");
            if (w == null) {
                run(1);
                continue;
            } else if (w.length == 2 && w[0].equals("wait") && w[1].matches("\\d+(\\.\\d+)?")) {
                run((int) (Double.parseDouble(w[1]) * 20));
            } else if (w.length == 1 && w[0].matches("up|down|left|right|ok|menu|back")) {
                press(KeyEvent.keyCodeFromString("KEYCODE_" + (w[0].matches("up|down|left|right") ? "DPAD_" + w[0] : w[0].equals("ok") ? "DPAD_CENTER" : w[0]).toUpperCase()));
                run(6);
            } else if (!line.isEmpty()) {
                events.add("keys: up down left right ok menu back, or wait N (seconds)");
            }
            show(line.isEmpty() ? "(screen)" : line);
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
        return front() instanceof MainActivity ? ((MainActivity) front()).getScreen().getKeyHandler().getCur() : null;
    }

    /** DOWN then UP to the front window, which moves the focus on an arrow nothing handled. */
    private void press(int code) {
        View decor = front().getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        boolean handled = decor.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        int move = code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_RIGHT ? MOVES[code - KeyEvent.KEYCODE_DPAD_UP] : 0;
        View f = decor.findFocus();
        if (!handled && move != 0 && f == null) {
            decor.restoreDefaultFocus();
        } else if (!handled && move != 0 && f.focusSearch(move) != null) {
            f.focusSearch(move).requestFocus(move);
        }
        decor.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    /** A step: 20 ms for the app's threads, 50 ms of app time for the main looper, then the TV's part. */
    private void run(int steps) throws Exception {
        for (int n = 0; n < steps && !ended; n++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                started(i);
            }
            ActivityController<?> top = stack.get(stack.size() - 1);
            if (ShadowProcess.wasKilled(Process.myPid()) || stack.get(0).get().isFinishing()) {
                events.add((ShadowProcess.wasKilled(Process.myPid()) ? "the app's process was killed" : "MainActivity finished") + ": the run ends");
                ended = true;
            } else if (top.get().isFinishing()) {
                top.pause().stop().destroy();
                stack.remove(top);
                stack.get(stack.size() - 1).resume();
                events.add(top.get().getClass().getSimpleName() + " closed");
            }
        }
    }

    /** The TV's part when the app starts an activity. */
    @SuppressWarnings("unchecked")
    private void started(Intent i) throws Exception {
        ComponentName cn = i.getComponent();
        String pkg = i.getData() == null ? null : i.getData().getSchemeSpecificPart();
        if (Intent.ACTION_VIEW.equals(i.getAction()) && APK.equals(i.getType())) {
            install(i.getData().getLastPathSegment());
        } else if (Intent.ACTION_DELETE.equals(i.getAction())) {
            pm.removePackage(pkg);
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
            events.add("uninstaller: removed " + pkg + ", PACKAGE_REMOVED");
        } else if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
            stack.get(stack.size() - 1).pause();
            stack.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(cn.getClassName()), i).setup());
            events.add("started " + cn.getShortClassName());
        } else if (Intent.ACTION_MAIN.equals(i.getAction()) && cn != null) {
            events.add("launch " + cn.flattenToShortString());
        } else {
            StringBuilder s = new StringBuilder("intent " + i.getAction() + " " + (cn != null ? cn.flattenToShortString() : i.getPackage()));
            for (String k : i.getExtras() == null ? new ArrayList<String>() : i.getExtras().keySet()) {
                Object v = i.getExtras().get(k);
                s.append(' ').append(k.substring(k.lastIndexOf('.') + 1)).append('=').append(v instanceof String[] ? Arrays.toString((String[]) v) : v);
            }
            events.add(s.toString());
        }
    }

    /** Installs the catalog entry whose apk name ends the file name, with a launcher activity. */
    private void install(String file) throws Exception {
        JsonObject e = null;
        for (JsonObject c : catalog) {
            String apk = c.get("apk").getAsString();
            e = file.endsWith(apk) && (e == null || apk.length() > e.get("apk").getAsString().length()) ? c : e;
        }
        String pkg = e == null ? null : e.get("packname").getAsString();
        if (pkg == null || pkg.equals(app.getPackageName())) {
            events.add("installer: " + file + (pkg == null ? " is in no catalog entry" : " is this app, versionCode " + e.get("versionCode")) + ": not installed");
            return;
        }
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionCode = e.get("versionCode").getAsInt();
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        pm.installPackage(p);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        addActivity(new ComponentName(pkg, pkg + ".MainActivity"), launcher);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        events.add("installer: " + file + " -> installed " + pkg + " versionCode " + p.versionCode + ", PACKAGE_ADDED");
    }

    /** Prints the front screen, what the TV did and the toasts shown; writes screen.png. */
    private void show(String line) throws Exception {
        View cur = focused();
        List<String> items = new ArrayList<String>();
        out.printf("--- %s   [app time %.1f s]%n", line, SystemClock.uptimeMillis() / 1000.0);
        if (front() instanceof MainActivity) {
            ViewGroup home = (ViewGroup) ((MainActivity) front()).getScreen().getView();
            View grid = ReflectionHelpers.getField(home, "gridView");
            BaseAdapter tiles = ReflectionHelpers.getField(home, "gridAdapter");
            out.println("home, focus " + (cur == null ? "none" : cur.getTag()));
            for (int n = 0; n < tiles.getCount(); n++) {
                AppTileView t = (AppTileView) ((ViewGroup) tiles.getItem(n)).getChildAt(0);
                long total = ReflectionHelpers.<Long>getField(t, "total");
                String s = t.getName() + (t.isUpdateAvailable() ? " (update)" : ReflectionHelpers.<Boolean>getField(t, "installed") ? " (installed)" : "")
                        + (total > 0 ? " ↓" + ReflectionHelpers.<Long>getField(t, "progress") * 100 / total + "%"
                        : new File(AppConfig.cacheDir, ReflectionHelpers.<String>getField(t, "fileName")).exists() ? " (downloaded)" : "");
                out.print((n % 6 == 0 ? "  " : " | ") + (t == cur ? ">" + s + "<" : s) + (n % 6 == 5 || n == tiles.getCount() - 1 ? "\n" : ""));
            }
            for (int n = 0; n < home.getChildCount(); n++) {
                View v = home.getChildAt(n);
                items.clear();
                collect(v == grid.getParent() ? grid : v, cur, items);
                if (!items.isEmpty()) {
                    out.println("  " + (v instanceof ViewGroup ? v.getClass().getSimpleName() + ": " : "") + TextUtils.join("  ", items));
                }
            }
        } else {
            out.println(front().getClass().getSimpleName());
            collect(front().getWindow().getDecorView(), cur, items);
            out.println("  " + TextUtils.join("\n  ", items));
        }
        for (String s : events) {
            out.println("  ! " + s);
        }
        events.clear();
        for (List<Toast> shown = shadowOf(app).getShownToasts(); toasts < shown.size(); toasts++) {
            View t = shown.get(toasts).getView() == null ? null : shown.get(toasts).getView().findViewById(R.id.toast_text);
            out.println("  toast: " + (t != null ? ((TextView) t).getText() : ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text")));
        }
        Bitmap png = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(png);
        for (ActivityController<?> a : stack) {
            View d = a.get().getWindow().getDecorView();
            canvas.drawARGB(a == stack.get(0) ? 0 : 150, 0, 0, 0);
            canvas.save();
            canvas.translate((1920 - d.getWidth()) / 2, (1080 - d.getHeight()) / 2);
            d.draw(canvas);
            canvas.restore();
        }
        FileOutputStream f = new FileOutputStream(new File(OUT, "screen.png"));
        png.compress(Bitmap.CompressFormat.PNG, 100, f);
        f.close();
    }

    /** Visible texts in tree order; buttons and tagged views as [tag text], * marks the focused one. */
    private static void collect(View v, View cur, List<String> items) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()) || v instanceof AbsListView) {
            return;
        }
        List<String> sub = new ArrayList<String>();
        for (int n = 0; v instanceof ViewGroup && n < ((ViewGroup) v).getChildCount(); n++) {
            collect(((ViewGroup) v).getChildAt(n), cur, sub);
        }
        if (v instanceof ProgressBar) {
            ProgressBar p = (ProgressBar) v;
            sub.add(p.isIndeterminate() ? "(loading)" : "(progress " + p.getProgress() * 100 / Math.max(1, p.getMax()) + "%)");
        } else if (v instanceof TextView && !TextUtils.isEmpty(((TextView) v).getText())) {
            sub.add(((TextView) v).getText().toString().trim().replace("\n", " / "));
        }
        String mark = v == cur || v.isFocused() ? "*" : "";
        if (v.getTag() instanceof String || !mark.isEmpty() || v instanceof TextView && v.isFocusable()) {
            items.add(("[" + (v.getTag() instanceof String ? v.getTag() + " " : "") + TextUtils.join("  ", sub)).trim() + "]" + mark);
        } else {
            items.addAll(sub);
        }
    }
}
