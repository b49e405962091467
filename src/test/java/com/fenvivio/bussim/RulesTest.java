/*
 * Checks the pure game rules without opening a screen: Arabic number words and the phrases built
 * on them, the Store's money, purchases, upgrades and a one-time refund, achievement unlocking and
 * progress, and the generated level table. Each test starts from a Store singleton that has been
 * dropped and rebuilt. Some tests write raw SharedPreferences first so that loading the Store has
 * to handle old saved data.
 */
package com.fenvivio.bussim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: spoken numbers, the store, achievements and the level table. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private Store store;

    /**
     * Drops the cached Store before fetching it again, so money, stats and purchases never carry
     * over from one test to the next.
     */
    @Before public void fresh() {
        Store.resetForTests();
        store = Store.get(RuntimeEnvironment.getApplication());
    }

    @Test public void arabicNumbersAtTheirBoundaries() {
        assertEquals("صفر", Ar.num(0));
        assertEquals("عشرة", Ar.num(10));
        assertEquals("تسعة عشر", Ar.num(19));
        assertEquals("عشرون", Ar.num(20));
        assertEquals("خمسة وعشرون", Ar.num(25));
        assertEquals("مئة", Ar.num(100));
        assertEquals("تسعمئة وتسعة وتسعون", Ar.num(999));
        assertEquals("ألف", Ar.num(1000));
        assertEquals("ألفان وواحد", Ar.num(2001));
        assertEquals("ثلاثة آلاف", Ar.num(3000));
        assertEquals("عشرة آلاف وتسعمئة وتسعة وتسعون", Ar.num(10999));
        // 10999 is the largest value still spelled out in words; from 11000 on, num returns plain
        // digits.
        assertEquals("11000", Ar.num(11000));
        assertEquals("سالب خمسة", Ar.num(-5));
    }

    @Test public void distancesTimesAndStarsAreSpoken() {
        assertEquals("تسعمئة وتسعة وتسعون متر", Ar.meters(999));
        // Anything under 50 m past a whole kilometre is dropped, so 1049 gives only the kilometre,
        // while 1050 adds the metres.
        assertEquals("واحد كيلومتر", Ar.meters(1049));
        assertEquals("واحد كيلومتر وخمسون متر", Ar.meters(1050));
        assertEquals("صفر ثانية", Ar.time(-3));
        assertEquals("تسعة وخمسون ثانية", Ar.time(59));
        assertEquals("واحد دقيقة", Ar.time(60));
        assertEquals("واحد دقيقة وثلاثون ثانية", Ar.time(90));
        assertEquals("نجمة واحدة", Ar.stars(1));
        assertEquals("نجمتان", Ar.stars(2));
        assertEquals("ثلاثة نجوم", Ar.stars(3));
    }

    @Test public void spendAndBuyBranches() {
        // Spending zero succeeds even with no money, but spending 1 with a balance of 0 is
        // refused.
        assertTrue(store.spend(0));
        assertFalse(store.spend(1));
        store.addMoney(1000);
        assertTrue(store.spend(1000));
        assertEquals(0, store.money());
        // A negative amount is not subtracted, so the balance stays at 0.
        store.addMoney(-50);
        assertEquals(0, store.money());

        assertFalse(store.buy("no_such_item", 0));
        store.addMoney(2000);
        // The balance goes from 2000 to 1100. The second radio is refused even though 1100 is
        // still enough, so a radio can be owned only once.
        assertTrue(store.buy("radio", 900));
        assertFalse(store.buy("radio", 900));
        assertEquals(1100, store.money());
        // Fuel can be bought more than once: two purchases take the balance to 900 and
        // count("fuel") to 2.
        assertTrue(store.buy("fuel", 100));
        assertTrue(store.buy("fuel", 100));
        assertEquals(2, store.count("fuel"));
        // The 1100 spent is 900 for the radio plus 100 for each fuel.
        assertEquals(1100, store.stat("money_spent"));
        // With 900 left, the 2200 seat fails, and the refusal is counted under shop_fails.
        assertFalse(store.buy("seat", 2200));
        assertEquals(1, store.stat("shop_fails"));
    }

    @Test public void upgradeRefusesEngineMaxedAndPoorAndKeepsTheCouponOnFailure() {
        store.addMoney(100_000);
        // Track 1 is refused even with 100000 available, as the test name says for the engine.
        // Track 0 accepts exactly ten levels and refuses the eleventh.
        assertFalse(store.upgrade(1, 10));
        for (int i = 0; i < 10; i++) assertTrue(store.upgrade(0, 10));
        assertFalse(store.upgrade(0, 10));
        assertEquals(10, store.upgrade(0));
        assertEquals(95 + 10 * 8, store.capacity(0));

        // Empties the balance, so after the coupon is bought for 500 nothing is left.
        store.spend(store.money());
        store.addMoney(500);
        store.buy("coupon", 500);
        assertEquals(150, store.priceWithCoupon(300));
        // The coupon halves 300 to 150, but the balance is 0, so the upgrade fails and the coupon
        // must still be held.
        assertFalse(store.upgrade(2, 300));
        assertTrue(store.hasCoupon());
        store.addMoney(150);
        assertTrue(store.upgrade(2, 300));
        assertFalse(store.hasCoupon());
        assertEquals(1, store.stat("coupon_used"));
        // Once the coupon is used up, priceWithCoupon returns the full price.
        assertEquals(1, store.priceWithCoupon(1));
    }

    @Test public void engineRefundIsPaidOnceAndAnnouncedOnce() {
        // The singleton is dropped before the preferences are edited, so the next Store.get reads
        // two saved engine levels and a balance of 7.
        Store.resetForTests();
        RuntimeEnvironment.getApplication().getSharedPreferences("bussim", 0).edit().clear()
                .putInt("up_1", 2).putLong("money", 7).commit();
        Store s = Store.get(RuntimeEnvironment.getApplication());
        // The refund is the cost of both engine levels. Loading the Store pays it once, a later
        // migrate does not pay it again, and takeRefundNotice reports the amount once and then 0.
        long refund = Upgrades.cost(1, 0) + Upgrades.cost(1, 1);
        assertEquals(7 + refund, s.money());
        s.migrate();
        assertEquals(7 + refund, s.money());
        assertEquals(refund, s.takeRefundNotice());
        assertEquals(0, s.takeRefundNotice());
    }

    @Test public void achievementsEvaluateOnceAtTheirTargetAndReportProgress() {
        // Reaching 99 brakes unlocks only the first-brake achievement. progress for brk100 reports
        // 99.
        store.addStat("brake", 99);
        assertEquals(Arrays.asList("أول فرملة"), Achievements.evaluate(store));
        String[] brk100 = Achievements.find("brk100");
        assertEquals(99, Achievements.progress(brk100, store));
        store.addStat("brake", 1);
        List<String> fresh = Achievements.evaluate(store);
        assertEquals(Arrays.asList("مئة فرملة"), fresh);
        // evaluate returns only achievements newly unlocked by that call, so a repeat call with no
        // new stats gives an empty list.
        assertTrue(Achievements.evaluate(store).isEmpty());
        assertEquals(2, Achievements.unlockedCount(store));
        assertEquals(2, store.achievementCount());
        store.addStat("brake", 500);
        // At 600 brakes, brk100 progress is capped at 100, and brk1000 reports 60 (600 of 1000).
        assertEquals(100, Achievements.progress(brk100, store));
        assertEquals(60, Achievements.progress(Achievements.find("brk1000"), store));
    }

    @Test public void generatedLevelTable() {
        Levels.init(RuntimeEnvironment.getApplication());
        assertEquals(2400, Levels.count());
        Level first = Levels.get(0);
        assertEquals(5, first.stops);
        assertEquals(1750, first.distanceM);
        assertEquals(50, first.speedLimit);
        assertEquals(0, first.timeLimitSec);
        assertEquals(0, Levels.get(399).tier);
        assertEquals(1, Levels.get(400).tier);
        assertEquals(583, Levels.get(400).timeLimitSec);
        // Out-of-range indexes are clamped: -4 gives the first level and 5000 gives level 2399.
        assertEquals(first, Levels.get(-4));
        assertEquals(Levels.get(2399), Levels.get(5000));
        for (Level l : Levels.all()) {
            assertNotEquals(l.origin, l.destination);
            assertTrue(l.stops <= 12 && l.passengersPerStop <= 16 && l.hazards <= 9 && l.lights <= 8);
            // Highway levels are exactly those with tier 4 or above and an id divisible by 4.
            assertTrue(l.highway == (l.tier >= 4 && l.id % 4 == 0));
        }
        assertEquals(90, Levels.get(1600).speedLimit);
    }
}
