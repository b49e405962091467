/*
 * Builds and runs the game's main menu: a black scrolling column with a title, a stats panel and
 * buttons that each play a sound and open another screen, with the play button passing the current
 * level to GameActivity. Store is the shared source of progress, read once when the menu is built
 * and again on every resume to refresh the stats text, the play label and the sound setting. On
 * the first launch only, a spoken introduction is scheduled on the main-thread handler. On resume
 * a pending engine-upgrade refund is announced. On destroy, speech and sound resources are
 * released and pending handler callbacks are dropped.
 */
package com.fenvivio.bussim;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The audio-first main menu.
 *
 * <p>Every button carries a spoken description for TalkBack. On first launch
 * a short spoken introduction is played.</p>
 */
public class MainActivity extends Activity {

    /**
     * Progress and settings source, obtained once in onCreate and read again in buildUi,
     * refreshStats and onResume.
     */
    private Store store;
    private Speech speech;
    private Sounds sounds;
    /**
     * Left empty in buildUi and filled by refreshStats; onResume always follows onCreate, so the
     * panel is filled before the screen is used.
     */
    private TextView tvStats;
    /**
     * Kept as a field so refreshStats can relabel it after progress changes.
     */
    private Button btnPlay;
    /**
     * Bound to the main looper, so the delayed intro runs on the UI thread; onDestroy clears it,
     * so the intro is dropped if the activity closes within the delay.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.decorateWindow(this);
        // Must run before buildUi, because the menu labels and the play button read
        // Levels.count().
        Levels.init(this);
        store = Store.get(this);
        speech = new Speech(this);
        sounds = new Sounds(this);
        buildUi();
        // The flag is stored as soon as the intro is scheduled, before it is spoken 1.6 seconds
        // later, so a relaunch never repeats the intro.
        if (!store.introSeen()) {
            store.setIntroSeen(true);
            handler.postDelayed(() -> speech.say(
                    "مرحبًا بك في محاكاة سائق الباص. لعبة صوتية بالكامل صُممت لقارئ الشاشة. "
                            + "اضغط زر ابدأ اللعب للانطلاق، أو زر شرح اللعبة لسماع الشرح الكامل.", true),
                    1600);
        }
    }

    /**
     * Builds the whole view tree once per onCreate; only tvStats and btnPlay change afterwards,
     * through refreshStats.
     */
    private void buildUi() {
        LinearLayout col = Ui.col(this);
        col.setBackgroundColor(0xFF000000);
        col.setPadding(Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10));

        // The bus icon is a purely decorative visual cue: read nothing.
        TextView icon = Ui.text(this, "\uD83D\uDE8C", 54, 0xFFFFD400, true);
        icon.setGravity(Gravity.CENTER);
        icon.setContentDescription("");
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        col.addView(icon);

        TextView title = Ui.text(this, "محاكاة سائق الباص", 30, 0xFFFFD400, true);
        title.setGravity(Gravity.CENTER);
        col.addView(title);

        TextView sub = Ui.text(this,
                "محاكاة قيادة واقعية بالصوت لكل محافظات مصر — تعمل مع قارئ الشاشة",
                17, 0xFFFFFFFF, false);
        sub.setGravity(Gravity.CENTER);
        col.addView(sub);

        TextView credit = Ui.text(this, "تم التطوير بواسطة كريم عادل",
                16, 0xFFB0BEC5, false);
        credit.setGravity(Gravity.CENTER);
        credit.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 8));
        col.addView(credit);

        tvStats = Ui.text(this, "", 17, 0xFF66E0FF, false);
        tvStats.setGravity(Gravity.CENTER);
        tvStats.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 10));
        col.addView(tvStats);

        // The label shows this value plus one, so a stored level of 0 reads as level 1.
        int cur = store.currentLevel(Levels.count());
        // With no completed levels the button reads as a fresh start instead of a continuation.
        boolean hasProgress = store.completedLevels(Levels.count()) > 0;
        col.addView(btnPlay = Ui.button(this, hasProgress ? "▶ متابعة المستوى " + (cur + 1) : "▶ ابدأ اللعب",
                "يبدأ أو يكمل من المستوى الحالي", 0xFFFFD400, 0xFF000000, v -> {
                    sounds.play(R.raw.sfx_whoosh);
                    Intent i = new Intent(this, GameActivity.class);
                    // The level is read again at click time, as the label is refreshed only on resume.
                    i.putExtra("level", store.currentLevel(Levels.count()));
                    startActivity(i);
                }));
        col.addView(Ui.button(this, "📋 المستويات (" + Levels.count() + " مستوى)",
                "قائمة كل المستويات والنجوم في محافظات مصر", 0xFF1B2733, 0xFFFFFFFF, v -> {
                    sounds.click();
                    startActivity(new Intent(this, LevelListActivity.class));
                }));
        col.addView(Ui.button(this, "📊 الإحصائيات",
                "كل ما فعلته في اللعبة وعدد المرات: الركاب والمحطات والاتجاهات والحوادث",
                0xFF0D47A1, 0xFFFFFFFF, v -> {
                    sounds.click();
                    startActivity(new Intent(this, StatsActivity.class));
                }));
        col.addView(Ui.button(this, "🛒 المتجر",
                "شراء عناصر دائمة ومستهلكة، مع صوت نجاح وفشل للشراء",
                0xFF4A148C, 0xFFFFFFFF, v -> {
                    sounds.click();
                    startActivity(new Intent(this, ShopActivity.class));
                }));
        col.addView(Ui.button(this, "✨ ميزات اللعبة",
                "قائمة كل الميزات بالتفصيل مع قراءة صوتية",
                0xFF01579B, 0xFFFFFFFF, v -> {
                    sounds.click();
                    startActivity(new Intent(this, FeaturesActivity.class));
                }));
        col.addView(Ui.button(this, "📖 شرح اللعبة",
                "شرح كامل بالتفصيل مع دليل السائق", 0xFF1E4E5F, 0xFFFFFFFF, v -> {
                    sounds.click();
                    startActivity(new Intent(this, HelpActivity.class));
                }));
        col.addView(Ui.button(this, "🔧 ترقيات الباص",
                "ورشة ترقية السعة والمحرك والفرامل", 0xFF00695C, 0xFFFFFFFF, v -> {
                    sounds.click();
                    startActivity(new Intent(this, UpgradesActivity.class));
                }));
        // The label carries the size of Achievements.LIST, for example 12 entries shows (12).
        col.addView(Ui.button(this, "🏆 الإنجازات (" + Achievements.LIST.length + ")",
                "الإنجازات التي حققتها ونسبة تقدم كل إنجاز", 0xFF4A3B00, 0xFFFFD400, v -> {
                    sounds.click();
                    startActivity(new Intent(this, AchievementsActivity.class));
                }));
        col.addView(Ui.button(this, "⚙ الإعدادات", "سرعة النطق والصوت والاهتزاز ووضع الوقت",
                0xFF263238, 0xFFFFFFFF, v -> {
                    sounds.click();
                    startActivity(new Intent(this, SettingsActivity.class));
                }));
        col.addView(Ui.button(this, "ℹ حول اللعبة والمطور",
                "معلومات المطور وحقوق الأصوات", 0xFF263238, 0xFFFFFFFF, v -> {
                    sounds.click();
                    startActivity(new Intent(this, AboutActivity.class));
                }));
        // finishAffinity closes this activity and any activities below it in the task that share
        // its affinity, which ends the game rather than only leaving the menu.
        col.addView(Ui.button(this, "✕ خروج", "إغلاق اللعبة", 0xFF3B1A1A, 0xFFFFFFFF,
                v -> finishAffinity()));

        TextView foot = Ui.text(this,
                "اللعبة تدعم قارئ الشاشة بنسبة كاملة: كل زر موصوف، وكل حدث يُنطق، "
                        + "وكل شاشة قابلة للاستكشاف باللمس.", 15, 0xFFB0BEC5, false);
        foot.setGravity(Gravity.CENTER);
        foot.setPadding(Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12));
        col.addView(foot);

        setContentView(Ui.scroll(this, col));
    }

    /**
     * Builds two texts for the panel: a visible one with raw numbers and a spoken description with
     * numbers passed through Ar.num, so screen readers hear the digits as words.
     */
    private void refreshStats() {
        int total = Levels.count();
        int stars = store.totalStars(total);
        int done = store.completedLevels(total);
        // Each level is worth up to three stars, so 40 levels give a maximum of 120.
        tvStats.setText("النجوم: " + stars + " من " + (total * 3)
                + " • المستويات المكتملة: " + done + " من " + total
                + "\nالركاب: " + store.passengers() + " • الأرباح: " + store.money() + " جنيه"
                + "\nالإنجازات: " + Achievements.unlockedCount(store) + " من " + Achievements.LIST.length);
        // The play button follows progress made since buildUi, such as a level just completed.
        String play = done > 0 ? "▶ متابعة المستوى " + (store.currentLevel(total) + 1) : "▶ ابدأ اللعب";
        btnPlay.setText(play); btnPlay.setContentDescription(play + ". يبدأ أو يكمل من المستوى الحالي");
        // Passenger and money totals are longs capped at 2,000,000 before the int cast, so the
        // cast cannot overflow; a balance of 5,000,000 is spoken as 2,000,000 while the visible
        // text still shows 5,000,000.
        tvStats.setContentDescription("النجوم " + Ar.num(stars) + " من " + Ar.num(total * 3)
                + ". المستويات المكتملة " + Ar.num(done) + " من " + Ar.num(total)
                + ". الركاب " + Ar.num((int) Math.min(2_000_000L, store.passengers()))
                + ". الأرباح " + Ar.num((int) Math.min(2_000_000L, store.money())) + " جنيه.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before refreshStats, so any achievements that evaluate records in the store are
        // included in the unlocked count shown.
        Achievements.evaluate(store);
        refreshStats();
        // Announce a pending engine-upgrade refund, if any.
        long refunded = store.takeRefundNotice();
        // Only a positive amount is announced, and it is capped at 2,000,000 for speech in the
        // same way as the stats. The message is posted through tvStats 900 ms later rather than
        // through the handler.
        if (refunded > 0) {
            final String msg = "أُلغيت ترقية المحرك ورجع المحرك كما كان، "
                    + "وتم إرجاع " + Ar.num((int) Math.min(2_000_000L, refunded)) + " جنيهًا إلى رصيدك.";
            tvStats.postDelayed(() -> speech.say(msg, true), 900);
        }
        // Reapplied on every resume, so a change made in SettingsActivity takes effect as soon as
        // the menu returns.
        if (sounds != null) sounds.setSoundOn(store.soundOn());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (speech != null) speech.shutdown();
        if (sounds != null) sounds.release();
        // Drops the intro callback if it has not run yet, so it cannot call speech after shutdown.
        handler.removeCallbacksAndMessages(null);
    }
}
