/*
 * Robolectric tests that start GameActivity with a level extra and drive it by clicking its
 * labelled buttons, running the game's ticker by idling the main looper through TestUi.idle. The
 * private sim field is read by reflection, so the tests can assert on Simulation fields and move
 * the bus ahead by writing pos directly. fresh resets Store before each test, and the exact stat
 * counts asserted, such as 1, assume that empty start. Speech is checked through the shadow
 * TextToSpeech that TestUi.voice returns.
 */
package com.fenvivio.bussim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The play screen driven through its buttons, with the game's ticker run by the main looper. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private Store store;

    @Before public void fresh() {
        // The reset runs before Store.get, so the store held here begins each test without
        // progress left by earlier tests.
        Store.resetForTests();
        store = Store.get(RuntimeEnvironment.getApplication());
    }

    private static GameActivity play(int level) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("level", level);
        // setup() takes the activity through create, start and resume, so its views and ticker
        // exist on return.
        return Robolectric.buildActivity(GameActivity.class, i).setup().get();
    }

    /** The screen's running simulation, read to place the bus where a case needs it. */
    private static Simulation sim(GameActivity a) throws Exception {
        // Reflection is needed because the field is private, and this lookup fails if the field is
        // renamed.
        Field f = GameActivity.class.getDeclaredField("sim");
        f.setAccessible(true);
        return (Simulation) f.get(a);
    }

    /** Stops at the first station and lets its passengers board. */
    private static void boardAtFirstStop(GameActivity a, Simulation s) {
        // Places the bus 10 m short of the next stop. The 240 ms idle lets a tick register that
        // position before the doors are opened, and the 4 s idle gives boarding time to finish.
        s.pos += s.nextStopDistance() - 10;
        TestUi.idle(240);
        TestUi.click(a, "🚪 الأبواب");
        TestUi.idle(4000);
    }

    @Test public void drivesLevelToItsEndAndStoresTheResult() throws Exception {
        GameActivity a = play(0);
        Simulation s = sim(a);
        // Caps the drive at 3000 steps of 120 ms, about 360 s of game time. It accelerates while
        // the target is under 40 and takes a turn whenever the turn button appears.
        for (int n = 0; n < 3000 && !s.finished; n++) {
            if (s.target < 40) TestUi.click(a, "تسريع");
            // shownButton returns null while no turn is offered, so a turn is taken only when the
            // screen shows one.
            Button turnNow = TestUi.shownButton(a.getWindow().getDecorView(), "← الآن");
            if (turnNow != null) turnNow.performClick();
            TestUi.idle(120);
        }
        assertTrue(s.success);
        // Idling lets the posted end-of-run work reach the screen before its text is read.
        TestUi.idle(1300);
        assertTrue(TestUi.screen(a), TestUi.screen(a).contains("أحسنت! أكملت الرحلة"));
        assertTrue(s.stars >= 1 && s.turnsCorrect > 0);
        assertEquals(s.stars, store.stars(0));
        // With a fresh store, the run's earnings must equal the stored total exactly.
        assertEquals((long) s.money, store.money());
        assertTrue(store.money() > 0);
        assertTrue(store.isUnlocked(1));
        assertEquals(1, store.stat("levels_done"));

        TestUi.click(a, "المستوى التالي");
        // getNextStartedActivity removes the intent it returns, so each button check below sees
        // only the start that its own click caused.
        assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("level", -1));
        String[][] buttons = {{"إعادة المحاولة", "GameActivity"}, {"إصلاح وترقيات الباص", "UpgradesActivity"},
                {"🛒 المتجر", "ShopActivity"}, {"📊 الإحصائيات", "StatsActivity"}, {"قائمة المستويات", "LevelListActivity"}};
        for (String[] b : buttons) {
            TestUi.click(a, b[0]);
            assertEquals(b[0], "com.fenvivio.bussim." + b[1], shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test public void drivingControlsHornAndLights() throws Exception {
        GameActivity a = play(0);
        Simulation s = sim(a);
        ShadowTextToSpeech voice = TestUi.voice();
        // Four accelerations minus one deceleration give a target of 30, which means each step is
        // 10: 4 × 10 − 10 = 30.
        for (int i = 0; i < 4; i++) TestUi.click(a, "تسريع");
        TestUi.click(a, "تخفيف");
        assertEquals(30, s.target, 0);
        // Ten seconds lets the speed move toward the target before the emergency stop is measured.
        TestUi.idle(10_000);
        double speed = s.speed;
        TestUi.click(a, "طوارئ");
        assertEquals(0, s.target, 0);
        // The emergency stop sets the target to 0 and cuts the current speed by exactly 18 in a
        // single step.
        assertEquals(speed - 18, s.speed, 0.001);
        TestUi.click(a, "فرامل");
        TestUi.click(a, "تنبيه");
        TestUi.click(a, "الأنوار");
        assertTrue(s.lightsOn);
        // Every one of these controls must have raised its own stat counter.
        for (String key : new String[]{"accel", "decel", "emergency", "brake", "horn", "lights_on"})
            assertTrue(key, store.stat(key) > 0);
        assertTrue(TestUi.spoken(voice).contains("آلة التنبيه."));
    }

    @Test public void failsWhenItsTimeRunsOut() throws Exception {
        // Level 400 is used for a timed run; asserting timeLimit first makes a level without a
        // limit fail clearly.
        GameActivity a = play(400);
        Simulation s = sim(a);
        ShadowTextToSpeech voice = TestUi.voice();
        assertTrue(s.timeLimit > 0);
        // Idles for the whole limit in milliseconds plus one second of margin, so the run has
        // surely timed out.
        TestUi.idle(s.timeLimit * 1000L + 1000);
        assertTrue(s.finished);
        assertFalse(s.success);
        TestUi.idle(1300);
        assertTrue(TestUi.screen(a), TestUi.screen(a).contains("انتهت المحاولة"));
        assertTrue(TestUi.spoken(voice).contains("انتهى الوقت المحدد للرحلة."));
        assertEquals(1, store.stat("levels_failed"));
        // A failed run records 0 stars for its level.
        assertEquals(0, store.stars(400));
    }

    @Test public void doorsRefusedWhileMovingThenStopBoardingHailAndBoardHere() throws Exception {
        GameActivity a = play(0);
        Simulation s = sim(a);
        ShadowTextToSpeech voice = TestUi.voice();
        TestUi.click(a, "تسريع");
        TestUi.idle(3000);
        // After 3 s of acceleration the bus is moving, so opening the doors must be refused.
        TestUi.click(a, "🚪 الأبواب");
        assertFalse(s.doorsOpen);
        assertTrue(TestUi.spoken(voice).contains("لا يمكن فتح الأبواب والباص يتحرك"));

        // Braking and waiting 3 s brings the bus to a stop before the boarding step.
        TestUi.click(a, "فرامل");
        TestUi.idle(3000);
        boardAtFirstStop(a, s);
        int boarded = s.passengers;
        assertTrue(boarded > 0);
        assertEquals(boarded, store.passengers());
        assertEquals(1, store.stat("stops_served"));
        assertTrue(TestUi.screen(a), TestUi.screen(a).contains("الركاب\n" + boarded + "/" + s.capacity));

        TestUi.click(a, "نداء الركاب");
        TestUi.idle(3000);

        assertEquals(1, store.stat("hail_used"));
        // Hailing raises the passenger count by exactly the number recorded in hail_passengers.
        assertEquals(boarded + store.stat("hail_passengers"), s.passengers);
        assertTrue(s.passengers > boarded);

        // Closes the doors, reopens them, then uses the board-here button, which must count
        // board_anywhere once.
        TestUi.click(a, "🚪 إغلاق");
        TestUi.idle(240);
        TestUi.click(a, "🚪 الأبواب");
        TestUi.idle(240);
        TestUi.click(a, "تحميل من هنا");
        assertEquals(1, store.stat("board_anywhere"));
        assertTrue(TestUi.spoken(voice).contains("تحميل من الطريق"));
    }

    @Test public void rightTurnCountsCorrectAndWrongTurnCountsWrong() throws Exception {
        GameActivity a = play(0);
        Simulation s = sim(a);
        // Puts the bus 100 m before the turn, where the "turn now" button accepts the turn as
        // correct.
        s.pos += s.turnDistance() - 100;
        TestUi.idle(240);
        TestUi.click(a, "← الآن");
        assertEquals(1, s.turnsCorrect);
        assertEquals(1, store.stat("turns_correct"));

        s.pos += s.turnDistance() - 100;
        TestUi.idle(240);
        // Picks the button for the direction opposite to turnDir, so the turn is counted as wrong.
        String wrong = s.turnDir() == Simulation.DIR_RIGHT ? "↰ شمال" : "↱ يمين";
        TestUi.click(a, wrong);
        assertEquals(1, s.turnsWrongCount);
        assertEquals(1, store.stat("turns_wrong"));
    }

    /** Boards passengers and waits for one of them to ask to get off. */
    private static void awaitRideRequest(GameActivity a, Simulation s) {
        boardAtFirstStop(a, s);
        // Waits up to 80 s in one-second steps for a passenger's request popup.
        for (int n = 0; n < 80 && !s.isRequestPopupOpen(); n++) TestUi.idle(1000);
        assertTrue(s.isRequestPopupOpen());
    }

    @Test public void acceptedRideRequestIsTrackedToTheDropOff() throws Exception {
        GameActivity a = play(0);
        Simulation s = sim(a);
        awaitRideRequest(a, s);
        int aboard = s.passengers;
        TestUi.clickInDialog("قبول الطلب");
        TestUi.idle(240);
        assertTrue(s.requestAccepted);
        assertTrue(TestUi.find(a, "تتبع طلب النزول").isShown());
        assertEquals(1, store.stat("req_accepted"));

        // Moving to 5 m before requestTarget completes the drop-off, which removes one passenger
        // and hides the tracker.
        s.pos = s.requestTarget - 5;
        TestUi.idle(240);
        assertEquals(1, store.stat("req_completed"));
        assertEquals(aboard - 1, s.passengers);
        assertFalse(TestUi.find(a, "تتبع طلب النزول").isShown());
    }

    @Test public void rejectedRideRequestIsDroppedAndTheRunGoesOn() throws Exception {
        GameActivity a = play(0);
        Simulation s = sim(a);
        awaitRideRequest(a, s);
        ShadowTextToSpeech voice = TestUi.voice();
        TestUi.clickInDialog("رفض الطلب");
        assertFalse(s.requestActive);
        assertFalse(s.paused);
        assertEquals(1, store.stat("req_rejected"));
        assertTrue(TestUi.spoken(voice).contains("تم رفض الطلب، أكمل خطك."));
        // elapsed growing after the rejection shows that the run has resumed.
        double before = s.elapsed;
        TestUi.idle(1000);
        assertTrue(s.elapsed > before);
    }

    @Test public void bagItemUsedMidRunAndGivenBackWhenTheRunHasEnded() throws Exception {
        // 1000 covers both purchases: 400 + 350 = 750.
        store.addMoney(1000);
        store.buy("shield", 400);
        store.buy("x2", 350);
        GameActivity a = play(0);
        Simulation s = sim(a);
        TestUi.click(a, "الحقيبة");
        TestUi.clickInDialog("درع رحلة (1)");
        assertTrue(s.shieldOn);
        assertEquals(0, store.count("shield"));
        assertEquals(1, store.stat("items_used"));
        TestUi.idle(240);
        assertTrue(TestUi.screen(a), TestUi.screen(a).contains("🛡 درع مفعّل"));

        // Moving 40 m past the route's length finishes the run. Using x2 afterwards must not
        // switch it on, the item stays in the bag, and items_used stays at 1.
        s.pos = s.level().distanceM + 40;
        TestUi.idle(240);
        assertTrue(s.finished);
        TestUi.click(a, "الحقيبة");
        TestUi.clickInDialog("مضاعف أرباح (1)");
        assertFalse(s.x2On);
        assertEquals(1, store.count("x2"));
        assertEquals(1, store.stat("items_used"));
    }

    @Test public void pauseDialogResumesRestartsAndLeaves() throws Exception {
        GameActivity a = play(3);
        Simulation s = sim(a);
        TestUi.click(a, "إيقاف");
        assertTrue(s.paused);
        double at = s.elapsed;
        TestUi.idle(1000);
        // elapsed must stay frozen while the game is paused.
        assertEquals(at, s.elapsed, 0);
        ((AlertDialog) TestUi.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUi.idle(1000);
        assertFalse(s.paused);
        assertTrue(s.elapsed > at);

        TestUi.click(a, "إيقاف");
        ((AlertDialog) TestUi.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestUi.idle(10);
        assertTrue(a.isFinishing());
        Intent again = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(3, again.getIntExtra("level", -1));

        GameActivity b = play(3);
        TestUi.click(b, "إيقاف");
        ((AlertDialog) TestUi.dialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestUi.idle(10);
        assertTrue(b.isFinishing());
        assertEquals(null, shadowOf(b).getNextStartedActivity());
    }

    @Test public void refuelAndRepairNeedTheRunsMoney() throws Exception {
        GameActivity a = play(0);
        Simulation s = sim(a);
        ShadowTextToSpeech voice = TestUi.voice();
        // The run's money is too low at first, so refuelling from 40 (cost 18) and repairing 30
        // damage (cost 75) are both refused. With 100 they succeed and leave 100 − 18 − 75 = 7.
        s.fuel = 40;
        s.damage = 30;
        TestUi.click(a, "وقود");
        TestUi.click(a, "إصلاح");
        assertEquals(40, s.fuel, 0);
        assertEquals(30, s.damage);
        assertTrue(TestUi.spoken(voice).contains("رصيدك لا يكفي لتعبئة الوقود، تحتاج ثمانية عشر جنيهًا"));
        assertTrue(TestUi.spoken(voice).contains("رصيدك لا يكفي لإصلاح الباص، التكلفة خمسة وسبعون جنيهًا"));

        s.money = 100;
        TestUi.click(a, "وقود");
        TestUi.click(a, "إصلاح");
        assertEquals(100, s.fuel, 0);
        assertEquals(0, s.damage);
        assertEquals(7, s.money, 0.001);
        assertEquals(1, store.stat("fuel_fills"));
        assertEquals(1, store.stat("repairs"));
    }

    @Test public void talkBackActionsDriveAndSpeakStatusAndHint() throws Exception {
        GameActivity a = play(0);
        Simulation s = sim(a);
        ShadowTextToSpeech voice = TestUi.voice();
        // The parent of the bag button is the root view that carries the custom accessibility
        // actions.
        View root = (View) TestUi.find(a, "الحقيبة").getParent();
        // The accessibility accelerate action raises the target by one step of 10, like the
        // button.
        assertTrue(root.performAccessibilityAction(R.id.action_accel, null));
        assertEquals(10, s.target, 0);
        assertTrue(root.performAccessibilityAction(R.id.action_status, null));
        assertEquals(s.statusSpeech(), voice.getLastSpokenText());
        TestUi.click(a, "ماذا أفعل");
        assertEquals(s.hintSpeech(), voice.getLastSpokenText());
    }
}
