/*
 * Shows every entry of Achievements.LIST as a scrollable list with its unlocked state and
 * progress, plus a count line and two buttons that read the list aloud. onCreate first calls
 * Achievements.evaluate on the store. It then builds the header, buttons and ListView, and finally
 * fills the count and speaks a short summary. The rows, the count and both spoken strings all read
 * the same store, and the Speech and Sounds objects created here are released in onDestroy.
 */
package com.fenvivio.bussim;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/** شاشة الإنجازات: كل الإنجازات مع حالتها والتقدم نحوها. */
public class AchievementsActivity extends Activity {
    /**
     * Store shared by the adapter rows, the count line and both spoken readouts; set once in
     * onCreate.
     */
    private Store store;
    private Speech speech;
    private Sounds sounds;
    /**
     * Created empty and filled at the end of onCreate, once the unlocked count is known.
     */
    private TextView tvCount;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.decorateWindow(this);
        store = Store.get(this);
        speech = new Speech(this);
        sounds = new Sounds(this);
        // Runs before any achievement state is read below, so the rows, the count and the readouts
        // all see the evaluated store.
        Achievements.evaluate(store);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFF000000);

        LinearLayout head = Ui.row(this); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = Ui.title(this, "🏆 الإنجازات");
        // Zero width with weight 1 lets the title take all the width the 100dp back button leaves.
        LinearLayout.LayoutParams tP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT); tP.weight = 1;
        head.addView(t, tP);
        head.addView(Ui.smallButton(this, "رجوع", "يعود للقائمة الرئيسية", 0xFF1B2733, 0xFFFFFFFF, v -> finish()),
                new LinearLayout.LayoutParams(Ui.dp(this, 100), ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(head);

        tvCount = Ui.small(this, "", 0xFF66E0FF);
        root.addView(tvCount);

        root.addView(Ui.button(this, "🔊 اقرأ كل الإنجازات", "يقرأ اسم كل إنجاز وحالته بصوت واضح", 0xFF1B2733, 0xFFFFFFFF, v -> {
            sounds.click(); speech.say(allSpoken(), true);
        }));
        root.addView(Ui.button(this, "🔊 الإنجازات المفتوحة فقط", "يقرأ الإنجازات التي حققتها فقط", 0xFF4A3B00, 0xFFFFD400, v -> {
            sounds.click(); speech.say(unlockedSpoken(), true);
        }));

        ListView list = new ListView(this);
        list.setBackgroundColor(0xFF000000);
        list.setDivider(null); list.setDividerHeight(Ui.dp(this, 4));
        // The adapter reads LIST entries by position: index 0 is the id checked in the store, 1
        // the display name, 2 the stat key and 3 the goal as a decimal string.
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return Achievements.LIST.length; }
            @Override public Object getItem(int i) { return Achievements.LIST[i]; }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View convertView, ViewGroup parent) {
                String[] a = Achievements.LIST[i];
                boolean done = store.hasAchievement(a[0]);
                int pct = Achievements.progress(a, store);
                long cur = store.stat(a[2]);
                // Long.parseLong throws NumberFormatException if the goal string is not a plain
                // integer, and building that row then fails.
                long goal = Long.parseLong(a[3]);

                LinearLayout row = Ui.col(AchievementsActivity.this);
                row.setPadding(Ui.dp(AchievementsActivity.this, 12), Ui.dp(AchievementsActivity.this, 10),
                        Ui.dp(AchievementsActivity.this, 12), Ui.dp(AchievementsActivity.this, 10));
                row.setBackground(Ui.round(0xFF101820, Ui.dp(AchievementsActivity.this, 12), 1, 0xFF2C3A47));

                String head = (done ? "🏅 " : "🔒 ") + a[1];
                row.addView(Ui.text(AchievementsActivity.this, head, 19, done ? 0xFFFFD400 : 0xFF6B7B8A, true));
                // Both numbers are capped at 2,000,000 before the int cast, so a large long cannot
                // wrap; a goal of 5,000,000 is shown as 2,000,000. Ar.num spells only values below
                // 11,000 and returns digits above that.
                String progLine = Stats.label(a[2]) + ": " + Ar.num((int) Math.min(2_000_000, cur)) +
                        " من " + Ar.num((int) Math.min(2_000_000, goal)) + " — " + pct + "%";
                row.addView(Ui.text(AchievementsActivity.this, progLine, 16, 0xFFB0BEC5, false));
                row.addView(Ui.text(AchievementsActivity.this, done ? "مفتوح ✓" : "غير مفتوح", 15,
                        done ? 0xFF69F0AE : 0xFF55606B, false));

                // Spoken description for this row: it uses the same capped numbers as the visible
                // line but leaves out the percentage.
                row.setContentDescription(a[1] + ". المطلوب " + Stats.label(a[2]) + " " +
                        Ar.num((int) Math.min(2_000_000, goal)) + ". لديك " +
                        Ar.num((int) Math.min(2_000_000, cur)) + ". " + (done ? "تم إنجازه" : "لم يُنجز بعد"));
                return row;
            }
        });
        // Height 0 with weight 1 makes the list fill whatever height the header, the count and the
        // buttons leave.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // Counted after the list is set up, from the same store the rows read.
        int got = Achievements.unlockedCount(store);
        tvCount.setText("فتحت " + got + " من " + Achievements.LIST.length + " إنجازًا");
        tvCount.setContentDescription("فتحت " + Ar.num(got) + " من " + Ar.num(Achievements.LIST.length) + " إنجازًا");
        speech.say("الإنجازات. فُتح " + Ar.num(got) + " من " + Ar.num(Achievements.LIST.length) + ".", false);
    }

    /**
     * Builds the full readout: the total, then each achievement in LIST order, prefixed by its
     * open or locked state.
     */
    private String allSpoken() {
        StringBuilder sb = new StringBuilder("قائمة الإنجازات كاملة، " + Ar.num(Achievements.LIST.length) + " إنجازًا. ");
        for (String[] a : Achievements.LIST) {
            boolean done = store.hasAchievement(a[0]);
            sb.append(done ? "مفتوح: " : "مقفل: ").append(a[1]).append(". ");
        }
        return sb.toString();
    }

    /**
     * Starts with the summary text from Achievements and appends only the names of unlocked
     * entries; with none unlocked, only the summary is spoken.
     */
    private String unlockedSpoken() {
        StringBuilder sb = new StringBuilder(Achievements.summarySpeech(store));
        for (String[] a : Achievements.LIST)
            if (store.hasAchievement(a[0])) sb.append(a[1]).append(". ");
        return sb.toString();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Releases the speech and sound objects created in onCreate.
        if (speech != null) speech.shutdown();
        if (sounds != null) sounds.release();
    }
}
