/*
 * Exercises MessageInteractorImpl against the stub server. History saved for two ids marks the
 * matching messages read, and the network answer is cached as received. Once the type 7 offer's
 * package is installed, the locally cached list drops that offer. setUp calls
 * ServerRule.trampolineRx before initializing FlamesManager, and tearDown resets RxJava's plugins.
 */
package com.dalsaria.flames.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.dalsaria.flames.FlamesManager;
import com.dalsaria.flames.provider.bll.interactor.impl.MessageInteractorImpl;
import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.ui.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import stubserver.ServerRule;

/** The message list: installed type "7" offers are dropped, history marks the rest read. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FlamesDataMessageTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    private Application app;

    @Before
    public void setUp() {
        ServerRule.trampolineRx();
        app = RuntimeEnvironment.getApplication();
        FlamesManager.getInstance().setApplicationContext(app).setChannel("test").setDeviceId("dev1").initProvider();
    }

    @After
    public void tearDown() {
        // Resets RxJavaPlugins so the hooks set in setUp do not carry into other tests.
        RxJavaPlugins.reset();
    }

    @Test
    public void installedOfferIsDroppedAndHistoryMarksRead() {
        MessageInteractorImpl interactor = new MessageInteractorImpl();
        // Ids 3001 and 3003 are stored as seen before the list is fetched, so the fetch can mark
        // them.
        interactor.saveMessageHistory(new MessageHistory("3001")).blockingFirst();
        interactor.saveMessageHistory(new MessageHistory("3003")).blockingFirst();

        ALLMessagePageData net = interactor.requestNetMessageList().blockingFirst();
        // The network order is 3003, 3002, 3001; 3003 is the type 7 offer, kept because its
        // package is not installed yet.
        assertEquals(Arrays.asList("3003", "3002", "3001"), openids(net));
        // a type "7" offer stays unread even when seen before
        assertEquals("read_no", net.getMessageList().get(0).getIsRead());
        // 3002 was never seen, so its read flag stays null rather than read_no.
        assertNull(net.getMessageList().get(1).getIsRead());
        assertEquals("read_yes", net.getMessageList().get(2).getIsRead());
        assertEquals("com.example.fitness", net.getMessageList().get(0).getBaoming());
        // Besides the list, the page carries a separate dalvino entry with the market package.
        assertEquals("com.dalvino", net.getDalviNo().getBaoming());
        String request = serverRule.server().requests().get(0);
        // The first request must be the message list call with the channel set in setUp.
        assertTrue(request, request.startsWith("GET api.example/v9/mlst?") && request.contains("channel=test"));
        // the cache keeps the server's answer, before any read mark
        String cached = (String) SPUtils.get(app, "all_message", "");
        // The cache holds the raw server answer, so read marks are applied on each load, not
        // stored.
        assertTrue(cached.contains("\"openid\":\"3003\""));
        assertFalse(cached.contains("read_"));

        PackageInfo fitness = new PackageInfo();
        fitness.packageName = "com.example.fitness";
        fitness.versionCode = 8;
        fitness.applicationInfo = new ApplicationInfo();
        fitness.applicationInfo.packageName = fitness.packageName;
        // Installs the offer's package at version 8, which makes the next local load drop the type
        // 7 offer.
        shadowOf(app.getPackageManager()).installPackage(fitness);

        ALLMessagePageData local = interactor.requestLocalMessageList().blockingFirst();
        // The local load applies history again, so 3001 is still read_yes, now at index 1.
        assertEquals(Arrays.asList("3002", "3001"), openids(local));
        assertEquals("read_yes", local.getMessageList().get(1).getIsRead());
    }

    @Test
    public void nothingCachedGivesAnEmptyList() {
        // With nothing cached, the local load gives an empty list.
        assertTrue(new MessageInteractorImpl().requestLocalMessageList().blockingFirst().getMessageList().isEmpty());
    }

    private static List<String> openids(ALLMessagePageData page) {
        List<String> ids = new ArrayList<String>();
        for (MessageData data : page.getMessageList()) {
            ids.add(data.getOpenid());
        }
        return ids;
    }
}
