package com.tv.zhuangjibibei;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: when the main host fails, the backup host serves the list. */
public class HostFailoverJobTest extends TvTest {

    @Test
    public void backupHostServesWhenMainFails() throws Exception {
        server.server().failHost("apps.example", true);
        start();
        assertTrue(server.server().requests().toString().contains("GET backup.example/api/app.php"));
    }
}
