/*
 * Voices game events by looking up named raw clips and playing them one after another through a
 * single MediaPlayer, with the Speech object speaking Arabic fallback text when clips are missing.
 * The int token is a generation counter: play, playAfterSpeech and stop each advance it, and any
 * queued playback step or polling step holding an older value returns early, so a newer call
 * cancels an older chain. say ignores a repeat of the same clip name within 900 ms. The event
 * methods build clip lists and fallback text and pass them to play, say or playAfterSpeech, whose
 * polling runs on a main-looper Handler.
 */
package com.fenvivio.bussim;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * VoiceBank: voice layer.
 * Plays prerecorded clips (res/raw) when present,
 * otherwise falls back to on-device Arabic TTS.
 */
public class VoiceBank {

    private final Context ctx;
    private final Speech speech;
    private final Sounds sounds;
    /**
     * Holds only the clip now playing, so stop can halt and release it.
     */
    private MediaPlayer mp;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each chain captures the current value; once this field moves on, that chain stops at its
     * next step.
     */
    private int token = 0;
    /**
     * Maps a clip name to the time in ms at which say last accepted it. Entries are only added or
     * overwritten, never removed.
     */
    private final HashMap<String, Long> lastClip = new HashMap<>();

    public VoiceBank(Context c, Speech s, Sounds sd) {
        ctx = c.getApplicationContext();
        speech = s;
        sounds = sd;
    }

    public int clip(String name) {
        try {
            if (name == null || name.isEmpty()) return 0;
            // getIdentifier returns 0 when no raw resource has this name. Here 0 means "missing",
            // and any exception also yields 0.
            return ctx.getResources().getIdentifier(name, "raw", ctx.getPackageName());
        } catch (Throwable t) { return 0; }
    }

    public boolean has(String name) { return clip(name) != 0; }

    /** Play prerecorded clips; if most are missing, also speak fb with TTS. */
    public void play(List<Integer> clips, String fb) {
        // Cancels the running chain and any speech, and advances token before this call takes a
        // fresh value.
        stop();
        List<Integer> valid = new ArrayList<>();
        for (int id : clips) if (id != 0) valid.add(id);
        // With 5 requested clips and 3 valid, 3 < 3.0 is false, so only the clips play. With 2
        // valid, 2 < 3.0 is true, so TTS speaks fb and the 2 clips still start as well.
        if (valid.isEmpty() || valid.size() < clips.size() * 0.6) {
            // most clips missing -> use on-device voice
            if (fb != null && fb.length() > 0) speech.say(fb, true);
            if (valid.isEmpty()) return;
        }
        final int t = ++token;
        playAt(valid, 0, t);
    }

    /**
     * Plays clip i. On completion it releases that player and moves on to i+1. A clip that fails
     * to load or throws is skipped.
     */
    private void playAt(final List<Integer> clips, final int i, final int t) {
        if (i >= clips.size()) return;
        if (t != token) return;
        try {
            mp = MediaPlayer.create(ctx, clips.get(i));
            if (mp == null) { playAt(clips, i + 1, t); return; }
            mp.setVolume(1f, 1f);
            mp.setOnCompletionListener(mpp -> {
                try { mpp.release(); } catch (Throwable ig) {}
                playAt(clips, i + 1, t);
            });
            mp.start();
        } catch (Throwable e) {
            playAt(clips, i + 1, t);
        }
    }

    /** Play one clip, or speak the fallback text if the clip is missing. */
    public void say(String clipName, String fb) {
        // A null name skips the debounce. clip(null) then returns 0, so the fallback is spoken.
        if (clipName != null) {
            long now = System.currentTimeMillis();
            Long last = lastClip.get(clipName);
            // The timestamp is stored even when the clip is missing, so fallback-only names are
            // debounced too.
            if (last != null && (now - last) < 900) return; /* debounce */
            lastClip.put(clipName, now);
        }
        int id = clip(clipName);
        if (id != 0) {
            List<Integer> l = new ArrayList<>();
            l.add(id);
            play(l, fb);
        } else if (fb != null) {
            stop();
            speech.say(fb, true);
        }
    }

    /** Play clips only AFTER on-device speech (if any) fully finishes. */
    public void playAfterSpeech(final List<Integer> clips, final String fb) {
        // This does not call stop. A clip already playing finishes, but its chain ends there
        // because the token changed. Running speech is left alone and waited out.
        final int t = ++token;
        final long deadline = System.currentTimeMillis() + 12000;
        final Runnable[] check = new Runnable[1];
        // A one-element array lets the lambda repost itself, because a lambda cannot name itself.
        check[0] = () -> {
            if (t != token) return;
            boolean busy = speech != null && speech.isSpeaking();
            // Polls every 180 ms while speech is busy. Once the 12 s deadline passes, it plays
            // anyway.
            if (busy && System.currentTimeMillis() < deadline) { handler.postDelayed(check[0], 180); return; }
            List<Integer> valid = new ArrayList<>();
            for (int id : clips) if (id != 0) valid.add(id);
            // Unlike play, the fallback is used here only when every clip is missing.
            if (valid.isEmpty()) {
                if (fb != null && fb.length() > 0) speech.say(fb, true);
                return;
            }
            playAt(valid, 0, t);
        };
        handler.postDelayed(check[0], 120);
    }

    /**
     * A missing clip queues fb behind current speech. A present clip goes through play, which
     * interrupts current audio. No debounce applies.
     */
    public void sayAfter(String clipName, String fb) {
        int id = clip(clipName);
        if (id == 0) {
            if (fb != null) speech.sayAfter(fb);
            return;
        }
        List<Integer> l = new ArrayList<>();
        l.add(id);
        play(l, fb);
    }

    public void stop() {
        // Advancing token invalidates pending completion callbacks and polling runnables.
        token++;
        if (mp != null) {
            try { mp.stop(); } catch (Throwable t) {}
            try { mp.release(); } catch (Throwable t) {}
            mp = null;
        }
        if (speech != null) speech.stop();
    }

    /* ===== High-level game moments using prerecorded voice ===== */

    public void boarding(int p, int a, int onBoard) {
        String fb = "الصعود " + Ar.num(p) + "، النزول " + Ar.num(a) + "، الركاب الآن " + Ar.num(onBoard);
        List<Integer> c = new ArrayList<>();
        int boardedClip = clip("ai_bw_boarded"), passengerClip = clip("ai_bw_passenger"), alightedClip = clip("ai_bw_alighted"), currentClip = clip("ai_bw_current");
        int ip = clip("ai_num_" + p);
        int ia = clip("ai_num_" + a);
        int ib = clip("ai_num_" + onBoard);
        // The three framing clips are required, and number clips are optional. The "current" part
        // is added only when its number clip exists or onBoard is 0. Example: p=3, a=1, onBoard=5
        // with all clips present gives boarded, 3, passenger, alighted, 1, current, 5, which is 7
        // ids.
        if (boardedClip != 0 && passengerClip != 0 && alightedClip != 0) {
            c.add(boardedClip); if (ip != 0) c.add(ip);
            c.add(passengerClip);
            c.add(alightedClip); if (ia != 0) c.add(ia);
            if (currentClip != 0 && (ib != 0 || onBoard == 0)) { c.add(currentClip); if (ib != 0) c.add(ib); }
        }
        // c is either empty or holds at least 3 entries, so this branch runs when a framing clip
        // is missing. play with an empty list then speaks only fb.
        if (c.size() < 2) { play(new ArrayList<Integer>(), fb); return; }
        play(c, fb);
    }

    public void hail() {
        say("ai_req_hail", "من يريد الصعود فليتقدم، الباص واقف الآن أمامكم.");
    }

    public void approach(String name) {
        // This calls play directly, so approach is not debounced.
        int c = clip("ai_st_approach");
        if (c != 0) {
            List<Integer> l = new ArrayList<>();
            l.add(c);
            play(l, "اقتربنا من محطة " + name + ". ابدأ التوقف بهدوء.");
        } else {
            speech.say("اقتربنا من محطة " + name + ". ابدأ التوقف بهدوء.", true);
        }
    }

    public void welcome() {
        say("ai_wel_hello", "\u0623\u0647\u0644\u064b\u0627 بكم في محاكاة سائق الباص.");
    }

    public void thanks() {
        say("ai_wel_thanks", "\u0634\u0643\u0631\u064b\u0627 لركوبكم معنا، نتمنى لكم \u064a\u0648\u0645\u064b\u0627 \u0633\u0639\u064a\u062f\u064b\u0627.");
    }

    public void success() {
        say("ai_ev_success", "أحسنت! أكملت الخط بنجاح.");
    }

    public void fail() {
        say("ai_ev_fail", "انتهت المحاولة، لا تقلق وحاول مرة أخرى.");
    }

    public void noFuel() {
        say("ai_ev_nofuel", "نفد الوقود، عبئ الخزان عند التوقف.");
    }

    public void lowFuel() {
        say("ai_ev_lowfuel", "الوقود منخفض، فكر في التعبئة.");
    }

    public void crash() {
        say("ai_safe_crash", "حادث! السلامة أهم من السرعة.");
    }

    public void upgradeDone() {
        say("ai_ev_upgrade", "تمت ترقية الباص بنجاح، مبروك يا كابتن.");
    }

    public void achievement() {
        say("ai_ev_achievement", "إنجاز جديد تم فتحه.");
    }

    public void requestAccepted() {
        say("ai_req_accepted", "تم قبول الطلب، سأدلك على مكان النزول.");
    }

    public void requestRejected() {
        say("ai_req_rejected", "تم رفض الطلب، أكمل خطك.");
    }

    public void requestArrived() {
        say("ai_req_arrived", "وصلت إلى مكان النزول المطلوب، توقف الآن من فضلك.");
    }

    public void boardingDone() {
        List<Integer> c = new ArrayList<>();
        // Either id may be 0. playAfterSpeech drops zeros and speaks fb only if both are missing.
        c.add(clip("ai_done_part1"));
        c.add(clip("ai_done_part2"));
        playAfterSpeech(c, "تم الصعود والنزول، أغلق الأبواب وانطلق.");
    }

    public void warn(String k) {
        // The debounce key is per warning kind, so different warnings can follow each other
        // quickly.
        String id = "ai_warn_" + k;
        String fb = "تحذير.";
        String[] pairs = {
            "pedestrian", "تحذير! طفل يعبر الطريق أمامك، افرمل الآن \u0641\u0648\u0631\u064b\u0627.",
            "cyclist", "تحذير! دراجة هوائية أمامك، خفف السرعة الآن.",
            "ambulance", "إسعاف قادم من الخلف بسرعة، أفسح الطريق \u0641\u0648\u0631\u064b\u0627.",
            "speeding", "أنت فوق السرعة المسموحة، هدئ السرعة الآن.",
            "redlight", "الإشارة حمراء، توقف الآن قبل الخط.",
            "pothole", "حفرة كبيرة أمامك، احترس وخفف السرعة.",
            "roadwork", "أعمال طرق أمامك، تحرك بحذر شديد.",
            "radar", "رادار سرعة أمامك، التزم بالحد الأقصى."
        };
        // pairs holds alternating keys and texts. An unknown key keeps the generic warning.
        for (int i = 0; i < pairs.length; i += 2) if (pairs[i].equals(k)) fb = pairs[i + 1];
        say(id, fb);
    }

    public void safety(String event, String fb) {
        say("ai_safe_" + event, fb);
    }

    public void release() {
        stop();
        // stop alone would only make pending polls return early. This also removes them from the
        // queue.
        handler.removeCallbacksAndMessages(null);
    }
}
