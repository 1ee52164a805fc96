package com.fensatra.t1fx.settings;

import com.fensatra.t1fx.activity.TrafficStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrafficStatisticsTest {
    /** 流量统计: received, sent and their sum per network; counters the device lacks show 不支持. */
    @Test
    public void showsTheTrafficCounters() throws Exception {
        ShadowTrafficStats.setTotalRxBytes(3 * 1024 * 1024);
        ShadowTrafficStats.setTotalTxBytes(512 * 1024);
        ShadowTrafficStats.setMobileRxBytes(2048);
        ShadowTrafficStats.setMobileTxBytes(1024);
        try (MainScreen m = new MainScreen()) {
            m.app.clickId("menu_set");
            m.app.clickText("流量统计");
            assertTrue(m.app.top() instanceof TrafficStatistics);
            String screen = m.app.screen();
            assertTrue(screen, screen.contains("| 类别 | 接收 | 发送 | 合计 |"));
            assertTrue(screen, screen.contains("| 移动网络 | 2.0KB | 1.0KB | 3.0KB |"));
            assertTrue(screen, screen.contains("| 全部网络 | 3.00MB | 512.0KB | 3.50MB"));
            assertTrue(screen, screen.contains("| 本应用 | 不支持 | 不支持 | 不支持 |"));
        }
    }
}
