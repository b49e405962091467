/*
 * Upgrade workshop screen: it shows the balance and one card per upgrade type, with the level out
 * of 10 and a buy button priced through the store's coupon discount. A tap calls buy, which reads
 * the price, tries store.upgrade, plays a success or failure sound and speaks the outcome. buy
 * then calls refresh, which rebuilds every card from the store so the labels match the saved
 * levels. VoiceBank is built on the Speech and Sounds created just before it, and onDestroy
 * releases all three.
 */
package com.fenvivio.bussim;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** ورشة الترقيات: تُشترى مستويات كل نوع من الأرباح، والكوبون يخصم نصف السعر. */
public class UpgradesActivity extends Activity {

    private Store store;
    private Speech speech;
    private Sounds sounds;
    private VoiceBank voice;
    private TextView tvMoney;
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.decorateWindow(this);
        store = Store.get(this);
        speech = new Speech(this);
        sounds = new Sounds(this);
        voice = new VoiceBank(this, speech, sounds);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Color.BLACK);
        root.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));

        LinearLayout top = Ui.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(Ui.title(this, "🔧 ورشة الترقيات"),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        top.addView(Ui.smallButton(this, "رجوع", "يعود للشاشة السابقة", 0xFF1B2733, Color.WHITE, v -> finish()),
                new LinearLayout.LayoutParams(Ui.dp(this, 100), ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(top);

        // Created empty here; refresh fills it in.
        tvMoney = Ui.text(this, "", 21, 0xFFFFD400, true);
        tvMoney.setGravity(Gravity.CENTER);
        root.addView(tvMoney);
        list = Ui.col(this);
        root.addView(list);

        setContentView(Ui.scroll(this, root));
        // refresh must run after tvMoney and list are attached, because it writes into both.
        refresh();
        speech.say("ورشة الترقيات. " + balanceSpeech(), false);
    }

    private String balanceSpeech() {
        // The balance is clamped to 2,000,000 before the int cast, so a larger long never
        // overflows when passed to Ar.num; a balance of 5,000,000 is spoken as 2,000,000. The
        // visible text on the next line uses the raw value.
        return "رصيدك " + Ar.num((int) Math.min(2_000_000L, store.money())) + " جنيه. "
                + (store.hasCoupon() ? "لديك كوبون خصم نصف السعر للترقية القادمة." : "لا يوجد كوبون خصم.");
    }

    private void refresh() {
        tvMoney.setText("الرصيد: " + store.money() + " جنيه" + (store.hasCoupon() ? " • 🎟 كوبون خصم 50%" : ""));
        tvMoney.setContentDescription(balanceSpeech());
        // Clearing first keeps repeated refreshes from stacking duplicate cards.
        list.removeAllViews();
        for (int t = 0; t < Upgrades.NAMES.length; t++) {
            if (t == 1) continue;                 // engine removed: never sold again
            // A final copy is needed because the click lambda captures it; the loop variable t
            // changes.
            final int type = t;
            int lvl = store.upgrade(type);
            LinearLayout card = Ui.col(this);
            card.setBackground(Ui.round(0xFF101820, Ui.dp(this, 12), 1, 0xFF2C3A47));
            card.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
            card.addView(Ui.text(this, Upgrades.NAMES[type], 20, Color.WHITE, true));
            card.addView(Ui.text(this, "المستوى " + lvl + " من 10", 16, 0xFF66E0FF, false));
            // At level 10 the button shows a finished label in other colours but still calls buy,
            // which then speaks the "already at the top level" message.
            card.addView(Ui.smallButton(this,
                    lvl < 10 ? "ترقية بـ " + store.priceWithCoupon(Upgrades.cost(type, lvl)) + " جنيه" : "مكتمل",
                    Upgrades.NAMES[type] + "، المستوى " + Ar.num(lvl) + " من عشرة",
                    lvl < 10 ? 0xFFFFD400 : 0xFF263238, lvl < 10 ? Color.BLACK : Color.WHITE, v -> buy(type)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, Ui.dp(this, 5), 0, Ui.dp(this, 5));
            list.addView(card, lp);
        }
    }

    private void buy(int type) {
        // lvl is read before the purchase, so the success message reports lvl + 1 as the new
        // level.
        int lvl = store.upgrade(type), base = Upgrades.cost(type, lvl);
        // Read before buying: a successful purchase uses up the coupon.
        long price = store.priceWithCoupon(base);
        // A false result covers both the level-10 cap and a shortfall of money, and the else
        // branch tells them apart by lvl.
        if (store.upgrade(type, base)) {
            sounds.play(R.raw.sfx_buy_ok);
            voice.upgradeDone();
            speech.sayAfter(Upgrades.NAMES[type] + " الآن في المستوى " + Ar.num(lvl + 1) + " من عشرة.");
        } else {
            sounds.play(R.raw.sfx_buy_fail);
            speech.say(lvl >= 10 ? Upgrades.NAMES[type] + " في المستوى الأعلى بالفعل."
                    : "رصيدك غير كافٍ، تحتاج " + Ar.num((int) Math.min(2_000_000L, price - store.money()))
                    + " جنيهًا إضافيًا.", true);
        }
        // Refreshing after both outcomes redraws the balance, the coupon state and the levels.
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (speech != null) speech.shutdown();
        if (sounds != null) sounds.release();
        if (voice != null) voice.release();
    }
}
