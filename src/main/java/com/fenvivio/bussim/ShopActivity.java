/*
 * Shows the shop screen as a scrolling column with the balance, a bag summary, a read-all button
 * and one card per catalog item, and speaks the balance on entry. Purchases go through Store.buy,
 * and a successful skip purchase also marks the current level as done. refresh rebuilds every card
 * from store state and runs after purchases and on resume. The speech, sound and voice helpers are
 * created in onCreate and released in onDestroy.
 */
package com.fenvivio.bussim;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShopActivity extends Activity {

    private Store store;
    private Speech speech;
    private Sounds sounds;
    private VoiceBank voice;
    private TextView tvMoney, tvBag;
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.decorateWindow(this);
        // Runs before build, so the level count that grantSkip reads later is available.
        Levels.init(this);
        store = Store.get(this);
        speech = new Speech(this);
        sounds = new Sounds(this);
        // voice wraps the same speech and sounds instances that the activity uses directly.
        voice = new VoiceBank(this, speech, sounds);
        build();
    }

    private void build() {
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Color.BLACK);
        root.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));

        LinearLayout top = Ui.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = Ui.title(this, "🛒 المتجر");
        // Zero width with weight 1 lets the title take whatever space the 100dp back button
        // leaves.
        LinearLayout.LayoutParams lt = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lt.weight = 1f;
        top.addView(title, lt);
        top.addView(Ui.smallButton(this, "رجوع", "يعود للقائمة الرئيسية",
                0xFF1B2733, Color.WHITE, v -> finish()),
                new LinearLayout.LayoutParams(Ui.dp(this, 100), LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(top);

        tvMoney = Ui.text(this, "", 21, 0xFFFFD400, true);
        tvMoney.setGravity(Gravity.CENTER);
        root.addView(tvMoney);
        tvBag = Ui.small(this, "", 0xFF66E0FF);
        root.addView(tvBag);

        root.addView(Ui.button(this, "🔊 اقرأ كل عناصر المتجر",
                "يقرأ كل عنصر وسعره وحالته بصوت",
                0xFF1B2733, Color.WHITE, v -> {
                    sounds.click();
                    // store.money() is a long, so it is capped at 2,000,000 before the int cast.
                    // For example, a balance of 3,000,000 is spoken as 2,000,000.
                    speech.say("رصيدك " + Ar.num((int) Math.min(2_000_000L, store.money())) + " جنيه. "
                            + Shop.describeAll(store), true);
                }));

        list = Ui.col(this);
        root.addView(list);

        root.addView(Ui.button(this, "رجوع للقائمة الرئيسية", "يعود للقائمة الرئيسية",
                0xFF1B2733, Color.WHITE, v -> finish()));

        setContentView(Ui.scroll(this, root));
        // Must run after tvMoney, tvBag and list are created, because refresh writes into all
        // three.
        refresh();
        speech.say("المتجر. رصيدك " + Ar.num((int) Math.min(2_000_000L, store.money())) + " جنيه.", false);
    }

    private void refresh() {
        // The visible text shows the raw long balance, while the content description uses the
        // capped value.
        tvMoney.setText("الرصيد: " + store.money() + " جنيه");
        tvMoney.setContentDescription("رصيدك " + Ar.num((int) Math.min(2_000_000L, store.money())) + " جنيه");
        tvBag.setText("عناصر دائمة مملوكة: " + store.countOwnedPermanent()
                + " • عناصر في الحقيبة: " + store.countConsumables());

        // All cards are discarded and recreated, so buy and use buttons always reflect the current
        // ownership and counts.
        list.removeAllViews();
        for (Shop.Item it : Shop.ITEMS) {
            LinearLayout card = Ui.col(this);
            card.setBackground(Ui.round(0xFF101820, Ui.dp(this, 12), 1, 0xFF2C3A47));
            card.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));

            String status = it.permanent
                    ? (store.owned(it.id) ? "مملوك ✓" : "غير مملوك")
                    : ("لديك " + store.count(it.id));

            card.addView(Ui.text(this, it.emoji + " " + it.name, 20, Color.WHITE, true));
            card.addView(Ui.text(this, it.desc, 16, 0xFFB0BEC5, false));
            card.addView(Ui.text(this, "السعر: " + it.price + " جنيه • " + status, 16, 0xFF66E0FF, false));

            // A consumable can always be bought again. A permanent item gets a buy button only
            // until it is owned.
            boolean canBuy = !it.permanent || !store.owned(it.id);
            if (canBuy) {
                card.addView(Ui.smallButton(this, "شراء بـ " + it.price + " جنيه",
                        "يخصم المبلغ من رصيدك ويضيف العنصر",
                        0xFFFFD400, Color.BLACK, v -> buy(it)));
            } else {
                card.addView(Ui.small(this, "✔ تملك هذا العنصر دائمًا", 0xFF69F0AE));
            }
            // The use button appears only for consumables with a count above zero.
            if (!it.permanent && store.count(it.id) > 0) {
                card.addView(Ui.smallButton(this, "استخدام الآن",
                        "يستخدم العنصر في الرحلة الحالية إن كنت داخلها",
                        0xFF00695C, Color.WHITE, v -> useNow(it)));
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, Ui.dp(this, 5), 0, Ui.dp(this, 5));
            list.addView(card, lp);
        }
    }

    private void buy(Shop.Item it) {
        // Any false result from store.buy takes the failure branch, which explains it as a
        // shortfall in balance.
        if (store.buy(it.id, it.price)) {
            sounds.play(R.raw.sfx_buy_ok);
            voice.say("ai_shop_ok", "تم الشراء بنجاح. رصيدك الآن "
                    + Ar.num((int) Math.min(2_000_000L, store.money())) + " جنيه.");
            // Matched by id, so this branch runs only for the catalog entry whose id is skip.
            if ("skip".equals(it.id)) {
                // تخطي المستوى: يُحتسب المستوى الحالي منجزًا بنجمة واحدة على الأقل.
                grantSkip();
            }
            refresh();
        } else {
            sounds.play(R.raw.sfx_buy_fail);
            // The shortfall is the price minus the balance, clamped at zero and capped before
            // speaking. For example, a price of 800 with a balance of 500 gives 300.
            long need = it.price - store.money();
            voice.say("ai_shop_fail", "الشراء لم يتم. رصيدك غير كافٍ، تحتاج "
                    + Ar.num((int) Math.min(2_000_000L, Math.max(0L, need))) + " جنيهًا إضافيًا.");
            speech.say("الشراء فشل. رصيدك " + Ar.num((int) Math.min(2_000_000L, store.money()))
                    + " جنيه، والسعر " + Ar.num(it.price) + " جنيهًا. العب مستويات أكثر لتزيد أرباحك.", true);
        }
        // Runs 400 ms after either outcome, so the success path refreshes twice and the failure
        // path refreshes once.
        tvMoney.postDelayed(this::refresh, 400L);
    }

    private void grantSkip() {
        // Stars and best score are raised to at least 1 but never lowered. For example, 0 stars
        // become 1, and 3 stars stay 3.
        int current = store.currentLevel(Levels.count());
        store.setResult(current, Math.max(1, store.stars(current)), Math.max(1, store.bestScore(current)));
        // Each skip adds one to both counters, whatever the level held before.
        store.addStat("levels_done", 1L);
        store.addStat("stars", 1L);
        // The level is announced as current + 1, so current is a zero-based index.
        speech.say("تم تخطي المستوى " + Ar.num(current + 1) + " وفتح الذي بعده.", true);
    }

    /**
     * Leaves the stored count unchanged and only tells the player where the item is used and how
     * many they hold.
     */
    private void useNow(Shop.Item it) {
        sounds.click();
        // العناصر المستهلكة تُستخدم من داخل الرحلة؛ نذكّر المستخدم بمكانها.
        speech.say("عنصر " + it.name
                + " يُستخدم من داخل الرحلة عبر زر الحقيبة، أو من الورشة. "
                + "لديك " + Ar.num(store.count(it.id)) + " منه.", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the refresh while the views are not yet built.
        if (list != null) {
            refresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each helper is released only if it was assigned.
        if (speech != null) {
            speech.shutdown();
        }
        if (sounds != null) {
            sounds.release();
        }
        if (voice != null) {
            voice.release();
        }
    }
}
