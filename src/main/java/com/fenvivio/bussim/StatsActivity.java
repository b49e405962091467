/*
 * Builds the lifetime statistics screen in onCreate, fetching the shared Store and creating its
 * own Speech and Sounds objects. It runs Achievements.evaluate before any count is read, so the
 * summary card and the spoken text agree with the stored achievements. Below the summary come a
 * read-all button and one card per Stats group, each card with a read button for its own group.
 * Every visible number is also given as a content description or spoken text. The Speech and
 * Sounds objects live as long as the activity and are released in onDestroy.
 */
package com.fenvivio.bussim;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Screen listing every lifetime statistic in text and in speech.
 * One button reads the whole thing out loud.
 */
public class StatsActivity extends Activity {

    /**
     * Shared singleton from Store.get; speech and sounds are owned by this activity and released
     * in onDestroy.
     */
    private Store store;
    private Speech speech;
    private Sounds sounds;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.decorateWindow(this);
        // Runs before any of the Levels.count() calls used by the summary and the greeting.
        Levels.init(this);
        store = Store.get(this);
        speech = new Speech(this);
        sounds = new Sounds(this);
        // make sure any achievements earned this session unlock before display
        Achievements.evaluate(store);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFF000000);
        root.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));

        // Header with back button.
        LinearLayout head = Ui.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = Ui.title(this, "📊 الإحصائيات");
        // Zero width with weight 1 lets the title take all width left over after the fixed 100dp
        // back button.
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.weight = 1f;
        head.addView(t, hlp);
        View back = Ui.smallButton(this, "رجوع", "يعود للقائمة الرئيسية", 0xFF1B2733, 0xFFFFFFFF,
                v -> finish());
        head.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 100), ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(head);

        TextView intro = Ui.text(this, "كل شيء فعلته في اللعبة مسجّل هنا. الإحصائيات محفوظة تلقائيًا وتبقى بعد إغلاق اللعبة.",
                17, 0xFFB0BEC5, false);
        intro.setPadding(Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 8));
        root.addView(intro);

        // ── Quick summary ────────────────────────────────────────────────────
        LinearLayout sum = Ui.col(this);
        sum.setBackground(Ui.round(0xFF101820, Ui.dp(this, 14), 1, 0xFF2C3A47));
        sum.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        sum.addView(Ui.text(this, "الخلاصة", 20, 0xFFFFD400, true));
        sum.addView(Ui.text(this, "المستويات المكتملة: " + store.completedLevels(Levels.count())
                + " من " + Levels.count(), 17, 0xFFFFFFFF, false));
        // The maximum is three stars per level, so 10 levels show "of 30".
        sum.addView(Ui.text(this, "النجوم: " + store.totalStars(Levels.count())
                + " من " + (Levels.count() * 3), 17, 0xFFFFFFFF, false));
        sum.addView(Ui.text(this, "الرصيد: " + store.money() + " جنيه", 17, 0xFFFFFFFF, false));
        sum.addView(Ui.text(this, "الإنجازات: " + Achievements.unlockedCount(store)
                + " من " + Achievements.LIST.length, 17, 0xFFFFFFFF, false));
        // Each upgrade type caps at 10 levels, matching the limit enforced in Store.upgrade.
        sum.addView(Ui.text(this, "الترقيات: " + Upgrades.totalLevels(store)
                + " مستوى من " + (Upgrades.NAMES.length * 10), 17, 0xFFFFFFFF, false));
        // Money is clamped to 2,000,000 before the int cast, so a balance of 3,500,000 is spoken
        // as 2,000,000 while the visible text shows the full figure.
        sum.setContentDescription("المستويات المكتملة " + Ar.num(store.completedLevels(Levels.count()))
                + " من " + Ar.num(Levels.count()) + ". النجوم " + Ar.num(store.totalStars(Levels.count()))
                + ". الرصيد " + Ar.num((int) Math.min(2_000_000L, store.money())) + " جنيه. الإنجازات "
                + Ar.num(Achievements.unlockedCount(store)) + " من " + Ar.num(Achievements.LIST.length) + ".");
        root.addView(sum);

        // Read-it-all button.
        root.addView(Ui.button(this, "🔊 اقرأ كل الإحصائيات", "يقرأ كل إحصائية بالاسم والعدد بصوت واضح",
                0xFFFFD400, 0xFF000000, v -> {
                    sounds.click();
                    // allStatsSpeech skips stats whose value is zero, while the cards below list
                    // every stat, including zeros.
                    speech.say(store.allStatsSpeech(), true);
                }));

        // ── Grouped stat cards ───────────────────────────────────────────────
        for (String group : Stats.groups()) {
            LinearLayout card = Ui.col(this);
            card.setBackground(Ui.round(0xFF1B2733, Ui.dp(this, 14), 1, 0xFF333C46));
            card.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
            card.addView(Ui.text(this, group, 21, 0xFF66E0FF, true));

            // Gathers "group. label value. label value. " so the group button speaks exactly what
            // the card shows.
            StringBuilder sb = new StringBuilder(group).append(". ");
            for (String[] d : Stats.group(group)) {
                // d[0] is the stat key and d[1] its label; a key never written reads as 0.
                long v = store.stat(d[0]);
                String num = Stats.niceValue(d[0], v);
                TextView row = Ui.text(this, d[1] + ": " + num, 17, 0xFFFFFFFF, false);
                row.setPadding(Ui.dp(this, 4), Ui.dp(this, 3), Ui.dp(this, 4), Ui.dp(this, 3));
                row.setContentDescription(d[1] + ": " + num);
                card.addView(row);
                sb.append(d[1]).append(" ").append(num).append(". ");
            }
            // The builder is frozen into a final string so each card's lambda keeps its own text.
            final String groupSpeech = sb.toString();
            card.addView(Ui.smallButton(this, "🔊 اقرأ مجموعة " + group,
                    "يقرأ إحصائيات هذه المجموعة فقط", 0xFF0D47A1, 0xFFFFFFFF,
                    v -> { sounds.click(); speech.say(groupSpeech, true); }));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.setMargins(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
            root.addView(card, cp);
        }

        root.addView(Ui.button(this, "رجوع للقائمة الرئيسية", "يعود للقائمة الرئيسية",
                0xFF1B2733, 0xFFFFFFFF, v -> finish()));

        // Wrapped in a scroll view because the number of cards depends on Stats.groups().
        setContentView(Ui.scroll(this, root));
        // Greets the user on open with the completed level count and the passenger count, clamped
        // the same way as money.
        speech.say("الإحصائيات. لديك " + Ar.num(store.completedLevels(Levels.count())) + " مستوى مكتمل، و"
                + Ar.num((int) Math.min(2_000_000L, store.stat("passengers"))) + " راكب منقول. استخدم زر اقرأ كل الإحصائيات لسماع التفاصيل.",
                false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null checks cover an onCreate that stopped before these fields were assigned.
        if (speech != null) speech.shutdown();
        if (sounds != null) sounds.release();
    }
}
