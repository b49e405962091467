/*
 * Shows the level catalog as a scrollable list of cards and launches a game for the card the
 * player picks. onCreate builds the whole layout in code, and a BaseAdapter turns each Level into
 * a card whose lock state and stars come from Store at bind time. Unlocked cards open GameActivity
 * with the level id; locked cards do nothing. On open it speaks how many levels are completed, and
 * onDestroy releases the speech and sound objects created in onCreate.
 */
package com.fenvivio.bussim;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/** قائمة المستويات: التقدم يُفتح تسلسلاً، والتقييمات بجانبها. */
public class LevelListActivity extends Activity {

    private Level[] levels = Levels.all();
    private Store store;
    private Speech speech;
    private Sounds sounds;
    private BaseAdapter adapter;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.decorateWindow(this);
        // Runs before Levels.count() is read for the spoken greeting at the end of onCreate.
        Levels.init(this);
        store = Store.get(this);
        speech = new Speech(this);
        sounds = new Sounds(this);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFF000000);

        LinearLayout head = Ui.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = Ui.title(this, "المستويات");
        // Zero width with weight 1 lets the title take all width left after the back button's
        // fixed 100dp.
        head.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(Ui.dp(this, 100), ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.setMargins(0, 0, Ui.dp(this, 10), 0);
        head.addView(Ui.smallButton(this, "رجوع", "يعود للقائمة الرئيسية", 0xFF1B2733, 0xFFFFFFFF, v -> finish()), bp);
        root.addView(head);
        root.addView(Ui.small(this, "افتح المستويات بالترتيب: إكمال مستوى يفتح الذي يليه. النجوم تُحفظ تلقائيًا.", 0xFFB0BEC5));

        ListView list = new ListView(this);
        list.setBackgroundColor(0xFF000000);
        // With the divider drawable removed, the 4dp divider height acts as blank spacing between
        // cards.
        list.setDivider(null);
        list.setDividerHeight(Ui.dp(this, 4));
        list.setAdapter(adapter = new BaseAdapter() {
            @Override public int getCount() { return levels.length; }
            @Override public Object getItem(int i) { return levels[i]; }
            @Override public long getItemId(int i) { return i; }
            // The recycled view is ignored and a fresh card is built on every call, so each bind
            // shows the current Store state and no listener from an earlier bind survives.
            @Override public View getView(int pos, View conv, ViewGroup par) {
                Level lv = levels[pos];
                LinearLayout card = Ui.col(LevelListActivity.this);
                card.setPadding(Ui.dp(LevelListActivity.this, 10), Ui.dp(LevelListActivity.this, 8),
                        Ui.dp(LevelListActivity.this, 10), Ui.dp(LevelListActivity.this, 8));
                card.setBackground(Ui.round(0xFF101820, Ui.dp(LevelListActivity.this, 12), 1, 0xFF2C3A47));
                boolean unlocked = store.isUnlocked(lv.id);
                int stars = store.stars(lv.id);
                TextView title = Ui.text(LevelListActivity.this,
                        (unlocked ? "" : "\uD83D\uDD12 ") + (lv.id + 1) + ". " + lv.name,
                        19, unlocked ? 0xFFFFFFFF : 0xFF6B7B8A, true);
                card.addView(title);
                card.addView(Ui.text(LevelListActivity.this, lv.summaryLine(), 15, 0xFFB0BEC5, false));
                // With a rating, one filled star per point up to three, so 2 gives two filled and
                // one empty, and ratings above 3 still show three; with no rating, an unlocked
                // level shows three empty stars and a locked one a dash placeholder.
                String starText = stars > 0
                        ? ((stars >= 1 ? "★" : "☆") + (stars >= 2 ? "★" : "☆") + (stars >= 3 ? "★" : "☆"))
                        : (unlocked ? "☆☆☆" : "——");
                card.addView(Ui.text(LevelListActivity.this, starText, 20, stars > 0 ? 0xFFFFD400 : 0xFF55606B, true));
                String stateDescription = stars > 0 ? ". تقييمك " + Ar.stars(stars)
                        : (unlocked ? ". لم تلعبه بعد" : ". مقفل، أكمل المستوى السابق أولًا");
                String cardLabel = "المستوى " + Ar.num(lv.id + 1) + ". " + lv.name + ". " + lv.tierName
                        + ". عدد المحطات " + Ar.num(lv.stops) + ". الحد الأقصى للسرعة " + Ar.num(lv.speedLimit)
                        + " كيلومتر في الساعة. " + lv.weatherName() + stateDescription;
                String unlockedAction = "اضغط مرتين لبدء المستوى";
                String lockedAction = "مقفل";
                title.setContentDescription(cardLabel);
                // The title carries only the description, while the card adds the action hint, so
                // a screen reader on the card also hears whether a double tap starts it.
                card.setContentDescription(cardLabel + ". " + (unlocked ? unlockedAction : lockedAction));
                // Locked cards lose focus, clicks and enabled state and get no listener, so they
                // cannot start a game.
                card.setFocusable(unlocked);
                card.setClickable(unlocked);
                card.setEnabled(unlocked);
                if (unlocked) {
                    card.setOnClickListener(v -> {
                        sounds.play(R.raw.sfx_select);
                        Intent it = new Intent(LevelListActivity.this, GameActivity.class);
                        // Passes the level's id, not its list position, under the key level.
                        it.putExtra("level", lv.id);
                        startActivity(it);
                    });
                }
                return card;
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Store.completedLevels receives the total level count from Levels.
        speech.say("قائمة المستويات. " + Ar.num(store.completedLevels(Levels.count())) +
                " مستوى مكتمل من " + Ar.num(Levels.count()) + ".", false);
    }

    // Shown rows keep their lock and stars until rebound, so coming back from a game rebinds them.
    @Override protected void onResume() { super.onResume(); adapter.notifyDataSetChanged(); }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The null checks let teardown run even if onCreate stopped before these were created.
        if (speech != null) speech.shutdown();
        if (sounds != null) sounds.release();
    }
}
