/*
 * Checks the two statistics posts that StatisticsTools sends, a message event and a download error
 * report. With FlamesManager set to channel test and device dev1, both posts are fired and the
 * test waits for the server to log two events. It then splits each event on spaces and checks the
 * key=value pairs it must carry.
 */
package com.dalsaria.flames.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalsaria.flames.FlamesManager;
import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.ui.base.statistics.StatisticsTools;
import com.dalsaria.flames.ui.base.statistics.StatisticsType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.plugins.RxJavaPlugins;
import stubserver.ServerRule;

/** Statistics posts carry the message, its type and the device id; download reports the URL of the try. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FlamesDataStatisticsTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    @Before
    public void setUp() {
        ServerRule.trampolineRx();
        FlamesManager.getInstance().setApplicationContext(RuntimeEnvironment.getApplication())
                .setChannel("test").setDeviceId("dev1").initProvider();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void postsCarryMessageTypeAndDevice() throws Exception {
        // Reports type 7 message 3003 for app 106 with the DOWNLOAD type, which the post carries
        // as type=3.
        StatisticsTools.getInstance().messageStatistic("7", "3003", "106", StatisticsType.DOWNLOAD);
        DownloadEntry entry = new DownloadEntry("3003", "健身课堂", "com.example.fitness",
                "http://app.market.example/apk/fitness.apk", 1000, null, "2.4.0",
                "http://app.store.example/apk/fitness.apk", "", "", "106");
        // With trytimes 1, the report's downurl is the entry's second URL rather than the first.
        entry.trytimes = 1;
        StatisticsTools.getInstance().reportProgressLog(entry, "install failed", "install failed",
                StatisticsType.DOWN_INSTALL_FAILED);

        // The posts are sent asynchronously, so the test waits up to ten seconds for both.
        ServerRule.waitFor("two statistics posts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return serverRule.server().events().size() == 2;
            }
        }, 10000);
        List<String> msgtj = Arrays.asList(serverRule.server().events().get(0).split(" "));
        assertEquals("msgtj", msgtj.get(0));
        assertTrue(msgtj.toString(), msgtj.containsAll(Arrays.asList(
                "msgid=3003", "msgtype=7", "appid=106", "type=3", "dbid=dev1", "channel=test")));
        String errtj = serverRule.server().events().get(1);
        assertTrue(errtj, errtj.startsWith("errtj "));
        // In the error report, appid carries the entry's message id 3003, and DOWN_INSTALL_FAILED
        // is sent as status=11.
        assertTrue(errtj, Arrays.asList(errtj.split(" ")).containsAll(Arrays.asList("appid=3003", "dbid=dev1",
                "status=11", "trytimes=1", "downurl=http://app.store.example/apk/fitness.apk")));
    }
}
