/*
 * Robolectric tests of the main menu. One seeds the store, checks the totals line, and checks that
 * each menu button starts its screen. The other writes an old save straight into the "bussim"
 * preferences, then checks the engine refund and the first-run speech. Both start from
 * Store.resetForTests.
 */
package com.fenvivio.bussim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before public void fresh() { Store.resetForTests(); }

    @Test public void showsTotalsAndEachButtonStartsItsScreen() {
        Store s = Store.get(RuntimeEnvironment.getApplication());
        // Three stars on level 0 give one completed level; the totals show 2400 levels worth 7200
        // stars, which is 3 stars each.
        s.setResult(0, 3, 500);
        s.addPassengers(12);
        s.addMoney(340);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = TestUi.screen(a);
        assertTrue(shown, shown.contains("النجوم: 3 من 7200 • المستويات المكتملة: 1 من 2400"));
        assertTrue(shown, shown.contains("الركاب: 12 • الأرباح: 340 جنيه"));

        // With level 0 done, the continue button offers index 1, shown to the player as level 2.
        String[][] buttons = {
            {"متابعة المستوى 2", "GameActivity"}, {"📋 المستويات", "LevelListActivity"},
            {"📊 الإحصائيات", "StatsActivity"}, {"المتجر", "ShopActivity"},
            {"ميزات اللعبة", "FeaturesActivity"}, {"شرح اللعبة", "HelpActivity"},
            {"ترقيات الباص", "UpgradesActivity"}, {"🏆 الإنجازات", "AchievementsActivity"},
            {"الإعدادات", "SettingsActivity"}, {"حول اللعبة", "AboutActivity"},
        };
        for (String[] b : buttons) {
            TestUi.click(a, b[0]);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(b[0], "com.fenvivio.bussim." + b[1], started.getComponent().getClassName());
        }
        TestUi.click(a, "خروج");
        assertTrue(a.isFinishing());
    }

    @Test public void firstRunIntroThenRefundNoticeFromMigration() {
        // An old save with three engine levels bought: migrate() refunds them once.
        RuntimeEnvironment.getApplication().getSharedPreferences("bussim", 0).edit().putInt("up_1", 3).commit();
        // From Upgrades.cost, the three engine levels cost 320 + 520 + 720, so the refund is 1560.
        long refund = Upgrades.cost(1, 0) + Upgrades.cost(1, 1) + Upgrades.cost(1, 2);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowTextToSpeech voice = TestUi.voice();
        // Idling lets the queued refund notice and the intro speech be delivered.
        TestUi.idle(2000);
        Store s = Store.get(a);
        assertEquals(refund, s.money());
        assertEquals(0, s.upgrade(1));
        String said = TestUi.spoken(voice);
        assertTrue(said, said.contains("وتم إرجاع " + Ar.num((int) refund) + " جنيهًا"));
        assertTrue(said, said.contains("مرحبًا بك في محاكاة سائق الباص"));
        assertTrue(s.introSeen());
    }
}
