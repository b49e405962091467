/*
 * Drives ShopActivity and UpgradesActivity through real button clicks and checks the Store
 * balance, ownership, stats and the spoken feedback after each click. A click is made by finding
 * the text that shows an item's title, taking its parent card and clicking the matching button
 * inside that card. Speech is recorded only after TestUi.voice completes the TextToSpeech init.
 */
package com.fenvivio.bussim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Spending the earnings: the shop and the upgrade workshop. */
@RunWith(RobolectricTestRunner.class)
public class ShopAndWorkshopTest {

    private Store store;

    @Before public void fresh() {
        Store.resetForTests();
        store = Store.get(RuntimeEnvironment.getApplication());
    }

    /** Clicks the button inside the card that shows title. */
    private static void clickInCard(android.app.Activity a, String title, String button) {
        // Assumes the title's direct parent is the whole card, so the button search is confined to
        // that item.
        View card = (View) TestUi.find(a, title).getParent();
        TestUi.button(card, button).performClick();
    }

    @Test public void shopBuysAndRefusesWhenTooPoor() {
        ShopActivity a = Robolectric.buildActivity(ShopActivity.class).setup().get();
        ShadowTextToSpeech voice = TestUi.voice();
        // With a balance of 0, the 1200 purchase fails: nothing is owned, shop_fails becomes 1,
        // and the spoken message names the full 1200 as the missing amount.
        clickInCard(a, "أنوار زينون", "شراء بـ 1200");
        assertFalse(store.owned("lights_xenon"));
        assertEquals(1, store.stat("shop_fails"));
        assertTrue(TestUi.spoken(voice).contains("تحتاج ألف ومئتان جنيهًا إضافيًا"));

        store.addMoney(1500);
        clickInCard(a, "أنوار زينون", "شراء بـ 1200");
        assertTrue(store.owned("lights_xenon"));
        // 1500 minus the 1200 price leaves 300.
        assertEquals(300, store.money());
        assertEquals(1, store.stat("shop_buys"));
        // The owned label is checked only after the main looper has run for 500 ms.
        TestUi.idle(500);
        assertTrue(TestUi.screen(a).contains("✔ تملك هذا العنصر دائمًا"));
    }

    @Test public void skipItemCompletesTheCurrentLevel() {
        store.addMoney(800);
        ShopActivity a = Robolectric.buildActivity(ShopActivity.class).setup().get();
        clickInCard(a, "تخطي مستوى", "شراء بـ 800");
        // Skipping level 0 gives it one star, unlocks level 1, makes level 1 current and counts
        // one completed level.
        assertEquals(1, store.stars(0));
        assertTrue(store.isUnlocked(1));
        assertEquals(1, store.currentLevel(Levels.count()));
        assertEquals(1, store.stat("levels_done"));
    }

    @Test public void workshopBuysLevelsWithCouponDiscountAndRefusesWhenTooPoor() {
        int first = Upgrades.cost(2, 0), second = Upgrades.cost(2, 1);
        // Funds the first upgrade plus half the second, which is exactly what the second costs
        // once the coupon halves it.
        store.addMoney(first + second / 2);
        UpgradesActivity a = Robolectric.buildActivity(UpgradesActivity.class).setup().get();
        ShadowTextToSpeech voice = TestUi.voice();
        // Track 1 is not listed in the workshop, matching Store.upgrade refusing it.
        assertFalse(TestUi.screen(a).contains(Upgrades.NAMES[1]));

        clickInCard(a, Upgrades.NAMES[2], "ترقية");
        assertEquals(1, store.upgrade(2));
        assertEquals(second / 2, store.money());
        assertEquals(1, store.stat("upgrades_bought"));
        assertTrue(TestUi.spoken(voice).contains("تمت ترقية الباص بنجاح"));

        store.addMoney(Shop.find("coupon").price);
        store.buy("coupon", Shop.find("coupon").price);
        clickInCard(a, Upgrades.NAMES[2], "ترقية");
        assertEquals(2, store.upgrade(2));
        // The coupon's price is added and then spent, so the discounted second upgrade takes the
        // balance from second / 2 to 0 and uses up the coupon.
        assertEquals(0, store.money());
        assertFalse(store.hasCoupon());

        // With a balance of 0 the third level fails: the level stays at 2, upgrades_bought stays
        // at 2, and the voice names the full cost of level 2.
        clickInCard(a, Upgrades.NAMES[2], "ترقية");
        assertEquals(2, store.upgrade(2));
        assertEquals(2, store.stat("upgrades_bought"));
        assertTrue(TestUi.spoken(voice).contains("رصيدك غير كافٍ، تحتاج " + Ar.num(Upgrades.cost(2, 2))));
    }
}
