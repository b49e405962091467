/*
 * Robolectric tests for the level list, statistics, achievements, features, help, about and
 * settings screens, each started with setup() on a store that fresh has reset. Lists are found as
 * the first ListView under the content view. Rows are built straight from the adapter, so rows
 * outside the visible area can still be checked. Speech is read from the shadow TextToSpeech.
 */
package com.fenvivio.bussim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The screens the main menu opens, other than play, shop and workshop. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    private Store store;

    @Before public void fresh() {
        Store.resetForTests();
        store = Store.get(RuntimeEnvironment.getApplication());
    }

    private static ListView list(Activity a) {
        // Takes the first ListView found, which assumes the screen has only one list.
        return TestUi.all(a.findViewById(android.R.id.content), ListView.class).get(0);
    }

    /**
     * Passing null as the convertView builds a new row view, which is not attached to the list.
     */
    private static View row(ListView l, int i) { return l.getAdapter().getView(i, null, l); }

    @Test public void levelListOpensInOrderAndATapStartsThatLevel() {
        // Two stars on level 0 show as ★★☆ and unlock level 1 only.
        store.setResult(0, 2, 300);
        ActivityController<LevelListActivity> c = Robolectric.buildActivity(LevelListActivity.class).setup();
        LevelListActivity a = c.get();
        ListView l = list(a);
        assertEquals(2400, l.getAdapter().getCount());
        assertTrue(TestUi.join(row(l, 0)).contains("★★☆"));
        View second = row(l, 1), third = row(l, 2);
        assertTrue(second.isClickable());
        // The locked third row is not clickable, and its description ends with the locked label.
        assertFalse(third.isClickable());
        assertTrue(third.getContentDescription().toString().endsWith("مقفل"));
        second.performClick();
        assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("level", -1));
        third.performClick();
        // A tap on a locked row must start nothing.
        assertNull(shadowOf(a).getNextStartedActivity());

        // Back from finishing the second level, the shown third row is unlocked.
        TestUi.idle(0);
        // Stopping, finishing level 1 and restarting checks that the visible row 2 is rebuilt as
        // unlocked on return; the idles let pending layout run.
        c.pause().stop();
        store.setResult(1, 3, 300);
        c.restart().start().resume();
        TestUi.idle(0);
        assertTrue(l.getChildAt(2).isClickable());
    }

    @Test public void statisticsShowValuesAndReadThemAloud() {
        store.addStat("horn", 3);
        // 1500 m must be spoken as one kilometre and five hundred metres.
        store.addDistance(1500);
        StatsActivity a = Robolectric.buildActivity(StatsActivity.class).setup().get();
        ShadowTextToSpeech voice = TestUi.voice();
        String shown = TestUi.screen(a);
        assertTrue(shown, shown.contains("مرات استخدام التنبيه: ثلاثة"));
        assertTrue(shown, shown.contains("المسافة المقطوعة بالأمتار: واحد كيلومتر وخمسمئة متر"));
        TestUi.click(a, "اقرأ كل الإحصائيات");
        assertEquals(store.allStatsSpeech(), voice.getLastSpokenText());
        assertTrue(voice.getLastSpokenText().contains("مرات استخدام التنبيه: ثلاثة."));
        TestUi.click(a, "اقرأ مجموعة القيادة");
        assertTrue(voice.getLastSpokenText().startsWith("القيادة. ضغطات تسريع صفر."));
    }

    @Test public void achievementsUnlockFromStatsAndAreReadAloud() {
        // Fifty horn uses unlock horn50, shown as 1 of 158.
        store.addStat("horn", 50);
        AchievementsActivity a = Robolectric.buildActivity(AchievementsActivity.class).setup().get();
        ShadowTextToSpeech voice = TestUi.voice();
        assertTrue(store.hasAchievement("horn50"));
        assertTrue(TestUi.screen(a).contains("فتحت 1 من 158 إنجازًا"));
        assertEquals(158, list(a).getAdapter().getCount());
        TestUi.click(a, "اقرأ كل الإنجازات");
        String all = TestUi.spoken(voice);
        assertTrue(all.contains("مفتوح: خمسون تنبيهًا.") && all.contains("مقفل: أول مشوار."));
        TestUi.click(a, "المفتوحة فقط");
        assertEquals("فتحت واحد إنجازًا من أصل مئة وثمانية وخمسون. خمسون تنبيهًا. ", voice.getLastSpokenText());
    }

    @Test public void featuresAreListedAndReadAloud() {
        FeaturesActivity a = Robolectric.buildActivity(FeaturesActivity.class).setup().get();
        ShadowTextToSpeech voice = TestUi.voice();
        ListView l = list(a);
        assertEquals(Features.LIST.length, l.getAdapter().getCount());
        for (int i = 0; i < Features.LIST.length; i++)
            assertTrue(TestUi.join(row(l, i)).startsWith((i + 1) + ". " + Features.LIST[i][0]));
        // Recording the count first lets spokenSince check only what the button caused.
        int before = voice.getSpokenTextList().size();
        TestUi.click(a, "اقرأ كل الميزات");
        String all = TestUi.spokenSince(voice, before);
        for (String[] f : Features.LIST) assertTrue(all.contains(f[0] + ". " + f[1]));
        // Row index 2 speaks its entry as feature three.
        row(l, 2).performClick();
        assertEquals("الميزة ثلاثة: " + Features.LIST[2][0] + ". " + Features.LIST[2][1], voice.getLastSpokenText());
    }

    @Test public void helpPagesPreviousReadNextAndPagesReadCount() {
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ShadowTextToSpeech voice = TestUi.voice();
        // Pressing previous on the first page keeps the screen on page 1 of 14.
        TestUi.click(a, "السابق");
        assertTrue(TestUi.screen(a).contains("صفحة 1 من 14"));
        TestUi.click(a, "التالي");
        assertTrue(TestUi.screen(a).contains("صفحة 2 من 14"));
        assertTrue(TestUi.spoken(voice).endsWith("تُسمع مع مؤثرات صوتية حقيقية للمحرك والأبواب."));
        TestUi.click(a, "السابق");
        int before = voice.getSpokenTextList().size();
        TestUi.click(a, "اقرأ");
        assertTrue(TestUi.spokenSince(voice, before).startsWith("1. مرحبًا بك"));
        assertEquals(2, store.stat("help_read"));

        // Each next tap adds one read. The count stops at 11 without the achievement, and the
        // twelfth read unlocks it.
        for (int i = 0; i < 10; i++) TestUi.click(a, "التالي");
        assertEquals(11, store.stat("help_read"));
        assertFalse(Achievements.evaluate(store).contains("قرأت الشرح كاملًا"));
        TestUi.click(a, "التالي");
        assertEquals(12, store.stat("help_read"));
        assertTrue(Achievements.evaluate(store).contains("قرأت الشرح كاملًا"));
        assertTrue(store.hasAchievement("help12"));
    }

    @Test public void aboutShowsNameVersionAndDeveloper() {
        // The version text is read from resources, so the check follows whatever the resource
        // holds.
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String shown = TestUi.screen(a);
        assertTrue(shown, shown.contains("محاكاة سائق الباص"));
        assertTrue(shown, shown.contains(a.getString(R.string.version_label)));
        assertTrue(shown, shown.contains("المطور: كريم عادل"));
    }

    @Test public void settingsAreStoredAndResetClearsProgress() {
        store.addMoney(500);
        store.setResult(0, 3, 900);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // From a reset, one tap on faster gives a rate of 1.1, and one tap on less gives a volume
        // of 0.8.
        TestUi.click(a, "أسرع");
        assertEquals(1.1f, store.speechRate(), 0.001f);
        TestUi.click(a, "أقل");
        assertEquals(0.8f, store.volume(), 0.001f);
        TestUi.click(a, "تغيير طريقة النطق");
        assertEquals(1, store.voiceMode());
        Switch time = (Switch) TestUi.find(a, "بلا حد زمني");
        time.performClick();
        assertTrue(store.unlimitedTime());

        TestUi.click(a, "إعادة ضبط التقدم");
        ((AlertDialog) TestUi.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUi.idle(10);
        assertEquals(0, store.money());
        assertEquals(0, store.stars(0));
        assertFalse(store.unlimitedTime());
    }

    @Test public void settingsSoundVoiceAndSpeechTests() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowTextToSpeech voice = TestUi.voice();
        TestUi.click(a, "اختبار المؤثرات الجديدة");
        // The idles give the delayed test speech time to play before the last spoken text is read.
        TestUi.idle(800);
        assertEquals("عدد المؤثرات الجاهزة سبعة من سبعة.", voice.getLastSpokenText());
        TestUi.click(a, "اختبار الأصوات البشرية");
        TestUi.idle(2300);
        assertEquals("خذ بالك، انعطف يمينًا بعد قليل.", voice.getLastSpokenText());
        TestUi.click(a, "🔊 اختبار الصوت");
        assertTrue(voice.getLastSpokenText().startsWith("هذه سرعة النطق الحالية."));
    }
}
