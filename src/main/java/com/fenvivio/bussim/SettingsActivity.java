/*
 * Builds a settings screen entirely in code as a scrollable column of labels, buttons and
 * switches, and reads each control's starting value from the shared Store. Every change is written
 * back to Store at once, pushed to the live Speech or Sounds object where one exists, and
 * confirmed aloud. Store, Speech and Sounds must exist before build runs, because build reads
 * their values and its listeners call them. Two test routines queue timed playback on a
 * main-looper Handler, spaced so clips and spoken names do not overlap. onDestroy clears that
 * queue before releasing the audio objects.
 */
package com.fenvivio.bussim;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

/**
 * شاشة الإعدادات. كل عنصر فيها له وصف واضح بالعربية ليفهمه المستخدم دون أن يرى
 * الشاشة، مع إعلان صوتي فوري عند تفعيل أي مفتاح أو تغيير أي قيمة.
 */
public class SettingsActivity extends Activity {

    private Store store;
    private Speech speech;
    private Sounds sounds;
    private VoiceBank voice;
    /**
     * Cached copy of the speech rate; changeRate updates this field, Store and Speech together so
     * the three stay in step.
     */
    private float rate;
    /**
     * These labels stay null until build creates them, which is why the update methods check for
     * null.
     */
    private TextView tvRate, tvVolume;
    /**
     * Bound to the main looper so delayed test callbacks run on the UI thread, and so onDestroy
     * can cancel them all with a single call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.decorateWindow(this);
        store = Store.get(this); speech = new Speech(this); sounds = new Sounds(this);
        // The rate is loaded before build because build calls updateRateLabel, which formats this
        // field.
        rate = store.speechRate(); build();
    }

    private void build() {
        LinearLayout root = Ui.col(this); root.setBackgroundColor(0xFF000000);
        root.setPadding(Ui.dp(this,8), Ui.dp(this,10), Ui.dp(this,8), Ui.dp(this,10));
        root.addView(Ui.title(this, "الإعدادات"));
        root.addView(Ui.small(this, "كل التغييرات تُحفظ فورًا.", 0xFFB0BEC5));

        root.addView(Ui.small(this, "سرعة النطق", 0xFFFFD400));
        LinearLayout rrow = Ui.row(this);
        // Width 0 with weight 1 on all three children splits the row into equal thirds.
        rrow.addView(Ui.button(this, "أبطأ", "إبطاء سرعة الكلام", 0xFF1B2733, 0xFFFFFFFF,
                v -> changeRate(-0.1f)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tvRate = Ui.text(this, "", 20, 0xFF66E0FF, true); tvRate.setGravity(Gravity.CENTER);
        rrow.addView(tvRate, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        rrow.addView(Ui.button(this, "أسرع", "زيادة سرعة الكلام", 0xFF1B2733, 0xFFFFFFFF,
                v -> changeRate(0.1f)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Fills the label that was created with empty text.
        root.addView(rrow); updateRateLabel();
        // زر اختبار خاص للمؤثرات الجديدة (فرامل، انعطاف، شراء، إلخ).
        root.addView(Ui.button(this,
                "🔊 اختبار المؤثرات الجديدة",
                "يشغّل صوت الفرامل والانعطاف والشراء الناجح والفاشل للتأكد من سماعها",
                0xFFFFD400, 0xFF000000, v -> testNewSfx()));
        // زر آخر لاختبار الأصوات البشرية.
        root.addView(Ui.button(this,
                "🔊 اختبار الأصوات البشرية",
                "يشغّل مقاطع الاتجاهات السبعة بصوت الذكاء الاصطناعي",
                0xFF1B2733, 0xFFFFFFFF, v -> testHumanClips()));
        // The rate is applied here as well, because the Speech made in onCreate only receives a
        // rate through changeRate.
        root.addView(Ui.button(this, "🔊 اختبار الصوت",
                "يقرأ جملة تجريبية بهذه السرعة", 0xFF1E4E5F, 0xFFFFFFFF,
                v -> { speech.setRate(rate); speech.say("هذه سرعة النطق الحالية. المحطة القادمة بعد مئة وعشرين مترًا.", true); }));

        root.addView(Ui.small(this, "مستوى صوت اللعبة", 0xFFFFD400));
        LinearLayout vrow = Ui.row(this);
        vrow.addView(Ui.button(this, "🔉 أقل", "تقليل مستوى الصوت", 0xFF1B2733, 0xFFFFFFFF,
                v -> changeVolume(-0.1f)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tvVolume = Ui.text(this, "", 20, 0xFF66E0FF, true); tvVolume.setGravity(Gravity.CENTER);
        vrow.addView(tvVolume, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        vrow.addView(Ui.button(this, "🔊 أكثر", "زيادة مستوى الصوت", 0xFF1B2733, 0xFFFFFFFF,
                v -> changeVolume(0.1f)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(vrow); updateVolumeLabel();

        // طريقة النطق.
        root.addView(Ui.small(this, "طريقة النطق", 0xFFFFD400));
        // Assigns the tvMode field declared further down; the text comes from the stored mode.
        tvMode = Ui.text(this, modeName(), 18, 0xFFFFFFFF, false);
        tvMode.setPadding(Ui.dp(this,10),Ui.dp(this,6),Ui.dp(this,10),Ui.dp(this,6));
        tvMode.setContentDescription(modeDesc());
        root.addView(tvMode);
        root.addView(Ui.button(this, "تغيير طريقة النطق",
                "التبديل بين النطق الداخلي وقارئ الشاشة والتلقائي",
                0xFF263238, 0xFFFFFFFF, v -> {
                    // Cycles the mode 0, 1, 2, 0; for example, mode 2 becomes (2+1)%3 = 0, which
                    // modeName shows through its default case.
                    int m = (store.voiceMode() + 1) % 3;
                    store.setVoiceMode(m); tvMode.setText(modeName()); tvMode.setContentDescription(modeDesc());
                    speech.say("طريقة النطق الآن: " + modeName(), true);
                }));

        // مفاتيح تشغيل/إيقاف.
        root.addView(makeSwitch("الإعلانات التفصيلية للسرعة والتنبيهات", store.verbose(),
                on -> { store.setVerbose(on); speech.say(on ? "تم تشغيل الإعلانات التفصيلية." : "تم إيقاف الإعلانات التفصيلية.", true); }));
        root.addView(makeSwitch("وضع بلا حد زمني (أسهل للتعلم)", store.unlimitedTime(),
                on -> { store.setUnlimitedTime(on); speech.say(on ? "تم إلغاء الحد الزمني في كل المستويات." : "تم تفعيل الحد الزمني.", true); }));
        // Besides storing the flag, the live Sounds object is updated; the tick plays only when
        // vibration is being turned on.
        root.addView(makeSwitch("الاهتزاز عند التحذيرات", store.vibration(),
                on -> { store.setVibration(on); sounds.setVibration(on); if(on) sounds.tick(60); speech.say(on ? "تم تشغيل الاهتزاز." : "تم إيقاف الاهتزاز.", true); }));
        root.addView(makeSwitch("إعلان السرعة عند التسريع والتخفيف والفرملة", store.announceSpeed(),
                on -> { store.setAnnounceSpeed(on); speech.say(on ? "إعلان السرعة مفعل. سأقول لك سرعتك عند كل ضغطة." : "إعلان السرعة مغلق.", true); }));
        root.addView(makeSwitch("لوحة الملاحة والاتجاهات عند الحاجة فقط", store.navOn(),
                on -> { store.setNavOn(on); speech.say(on ? "الملاحة مفعلة. سأطلب منك الانعطاف فقط عند وجود انعطاف مطلوب." : "الملاحة مغلقة.", true); }));
        // Sounds is switched on before the click plays, so the click is heard when sound is
        // enabled.
        root.addView(makeSwitch("المؤثرات الصوتية", store.soundOn(),
                on -> { store.setSoundOn(on); sounds.setSoundOn(on); if(on) sounds.play(R.raw.sfx_click); speech.say(on ? "تم تشغيل الأصوات." : "تم إيقاف الأصوات.", true); }));

        // Reset does not run directly; it goes through a confirmation dialog first.
        root.addView(Ui.button(this, "♻ إعادة ضبط التقدم", "يمسح النجوم والإنجازات ويبدأ من جديد",
                0xFF3B1A1A, 0xFFFFFFFF, v -> confirmReset()));
        root.addView(Ui.button(this, "رجوع", "يعود إلى القائمة الرئيسية", 0xFF1B2733, 0xFFFFFFFF, v -> finish()));

        setContentView(Ui.scroll(this, root));
        // The greeting is spoken after the content view is set, so it comes once the screen is
        // built.
        speech.say("الإعدادات. يمكنك تغيير سرعة النطق ومستوى الصوت وطريقة النطق والمزيد.", false);
    }

    /**
     * Creates a 60 dp tall switch with its starting state and hands only the new checked value to
     * the callback.
     */
    private View makeSwitch(String label, boolean on, OnSwitch cb) {
        Switch s = new Switch(this); s.setText(label); s.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        s.setTextColor(0xFFFFFFFF); s.setChecked(on);
        s.setPadding(Ui.dp(this,10),Ui.dp(this,12),Ui.dp(this,10),Ui.dp(this,12));
        s.setMinHeight(Ui.dp(this,60));
        // The listener is attached after setChecked, so setting the starting state does not save
        // or announce anything.
        s.setOnCheckedChangeListener((b,c) -> cb.onChanged(c));
        return s;
    }

    private interface OnSwitch { void onChanged(boolean on); }

    private void changeRate(float d) {
        // Rounds to one decimal first so repeated float steps do not drift, then clamps to 0.5 to
        // 1.6; for example, 1.6 plus 0.1 gives 1.7, which is clamped back to 1.6.
        rate = Math.max(0.5f, Math.min(1.6f, Math.round((rate + d) * 10f) / 10f));
        store.setSpeechRate(rate); speech.setRate(rate); updateRateLabel(); sounds.tick(40);
        speech.say("سرعة النطق " + describeRate(), true);
    }
    private void updateRateLabel() {
        if (tvRate != null) { tvRate.setText(describeRate());
            tvRate.setContentDescription("سرعة النطق " + describeRate()); }
    }
    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale is, for example
     * "1.2×".
     */
    private String describeRate() { return String.format(Locale.US, "%.1f×", rate); }

    private void changeVolume(float d) {
        // Volume has no cached field; it is read from Store, rounded to one decimal and clamped to
        // 0 to 1, so 1.0 plus 0.1 stays at 1.0.
        float v = Math.max(0f, Math.min(1f, Math.round((store.volume() + d) * 10f) / 10f));
        store.setVolume(v); sounds.setMaster(v); updateVolumeLabel(); sounds.click();
        // Converted to a whole percentage by truncating, so 0.5 is spoken as 50.
        speech.say("مستوى الصوت " + (int) (v * 100) + " بالمئة.", true);
    }
    private void updateVolumeLabel() {
        if (tvVolume != null) {
            // Reads back from Store, so the label shows the value changeVolume just saved.
            int p = (int) (store.volume() * 100);
            tvVolume.setText(p + "%"); tvVolume.setContentDescription("مستوى الصوت " + Ar.num(p) + " بالمئة");
        }
    }

    private String modeName() {
        // Any value other than 1 or 2, including 0, falls to the automatic label.
        switch (store.voiceMode()) {
            case 1: return "نطق داخلي للعبة";
            case 2: return "قارئ الشاشة";
            default: return "تلقائي حسب إعدادات الجهاز";
        }
    }
    private String modeDesc() { return "طريقة النطق الحالية: " + modeName(); }
    private TextView tvMode;

    private void confirmReset() {
        // The positive button resets the stored progress and announces it; the negative button has
        // no listener, so it only closes the dialog.
        AlertDialog d = new AlertDialog.Builder(this).setTitle("إعادة ضبط التقدم")
                .setMessage("سيتم مسح كل النجوم والإنجازات والأرباح. هل أنت متأكد؟")
                .setPositiveButton("نعم، امسح", (dialog, which) -> {
                    store.resetAll(); speech.say("تمت إعادة الضبط. تبدأ من المستوى الأول.", true);
                })
                .setNegativeButton("إلغاء", null).create();
        d.show();
        // Right-to-left layout is set on the shown window's decor view; the null check covers a
        // dialog that has no window.
        if (d.getWindow() != null) d.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    // يختبر المؤثرات الجديدة (الفرامل، الانعطاف، الشراء، إلخ) ويسمع صوت كل واحدة
    // مع وصف عربي بعدها.
    private void testNewSfx() {
        // Parallel to names: names[i] labels sfxIds[i], so both arrays must keep the same order
        // and length.
        final int[] sfxIds = {
                R.raw.sfx_brake, R.raw.sfx_brake_emergency, R.raw.sfx_turn,
                R.raw.sfx_buy_ok, R.raw.sfx_buy_fail, R.raw.sfx_depart, R.raw.sfx_horn_air
        };
        final String[] names = {
                "هواء فرامل حقيقي", "فرملة طوارئ", "صوت انعطاف",
                "شراء ناجح", "شراء فاشل", "انطلاق الباص", "بوق هوائي"
        };
        // Returns before any speech is queued if sounds is not available.
        if (sounds == null) return;
        speech.say("اختبار المؤثرات الجديدة، سبعة مؤثرات.", true);
        int ok = 0;
        // Counts the clips that canPlay accepts; the count is spoken 700 ms later.
        for (int sid : sfxIds) if (sounds.canPlay(sid)) ok++;
        speakDelay("عدد المؤثرات الجاهزة " + Ar.num(ok) + " من " + Ar.num(sfxIds.length) + ".", 700);
        // Effects start at 2600 ms and then follow every 2200 ms: 2600, 4800, 7000 and so on up to
        // 15800 for the seventh.
        long d = 2600;
        for (int i = 0; i < sfxIds.length; i++) {
            final int sid = sfxIds[i]; final String nm = names[i];
            handler.postDelayed(() -> {
                // The name is posted on the same handler 260 ms after its effect, so onDestroy
                // cancels these follow-up posts too.
                sounds.play(sid); speakDelay(nm, 260);
            }, d);
            d += 2200;
        }
    }

    /**
     * The delay counts from the moment of the call, not from any earlier post.
     */
    private void speakDelay(String s, long ms) {
        handler.postDelayed(() -> speech.say(s, true), ms);
    }

    // يختبر مقاطع الأصوات البشرية للاتجاهات السبعة، كل مقطع مع نصه العربي.
    private void testHumanClips() {
        // Created on first use and then reused; onDestroy releases it only if it was created.
        if (voice == null) voice = new VoiceBank(this, speech, sounds);
        // Parallel to texts: each id is passed together with the text at the same index.
        final String[] ids = {"ai_turn_warn_right", "ai_turn_right", "ai_turn_warn_left",
                "ai_turn_left", "ai_turn_straight", "ai_turn_back", "ai_turn_correct"};
        final String[] texts = {
                "خذ بالك، انعطف يمينًا بعد قليل.",
                "انعطف يمينًا الآن.",
                "خذ بالك، انعطف شمالًا بعد قليل.",
                "انعطف شمالًا الآن.",
                "كمل طوالي على طول.",
                "ارجع لورا فورًا.",
                "تمام، الاتجاه صح، أحسنت."
        };
        speech.say("اختبار مقاطع الاتجاهات.", true);
        // Clips play at 2200 ms and then every 3400 ms: 2200, 5600, 9000 and so on up to 22600 for
        // the seventh.
        long d = 2200;
        for (int i = 0; i < ids.length; i++) {
            final String id = ids[i]; final String tx = texts[i];
            handler.postDelayed(()-> voice.say(id, tx), d);
            d += 3400;
        }
    }

    @Override protected void onDestroy() {
        // Drops the pending test playbacks, then releases speech, sounds and the lazily created
        // voice bank that this activity owns.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy(); if(speech!=null)speech.shutdown(); if(sounds!=null)sounds.release();
        if (voice!=null) voice.release();
    }
}
