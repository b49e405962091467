package com.fenvivio.bussim;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Arabic TTS with an accessibility fallback.
 *
 * When a screen reader is detected (or the VoiceMode setting forces it),
 * Speech routes all speech to View.announceForAccessibility, which the screen
 * reader delivers itself, instead of calling TextToSpeech. Otherwise text is
 * spoken through TextToSpeech, falling back to the accessibility announcement
 * while the engine isn't ready or fails.
 */
public class Speech {

    public interface Listener { void onInit(boolean ok); }

    private TextToSpeech tts;
    private boolean ready = false;
    private boolean failed = false;
    private boolean enabled = true;
    /** TRUE when speech should be delivered via the Android accessibility
     *  announcement API (system screen reader) instead of TextToSpeech. */
    private boolean screenReaderMode = false;
    private float rate = 1.0f;
    private int counter = 0;
    private final Activity act;
    private final Handler h = new Handler(Looper.getMainLooper());
    private String lastText = ""; private long lastTime = 0;
    /**
     * Written from the utterance progress listener, which the engine calls off the main thread.
     */
    private volatile boolean speaking = false;

    public Speech(Activity act) {
        this.act = act;
        Store st = Store.get(act);
        rate = st.speechRate();
        int mode = st.voiceMode();
        boolean sr = isScreenReaderActive(act);
        // mode 0 = auto-detect, 2 = screen reader voice
        screenReaderMode = (mode == 2) || (mode == 0 && sr);
        init();
    }

    /** Is a screen reader with touch exploration currently enabled on this device? */
    public static boolean isScreenReaderActive(Context ctx) {
        try {
            AccessibilityManager am = (AccessibilityManager) ctx.getSystemService(
                    Context.ACCESSIBILITY_SERVICE);
            // Only touch exploration counts. An accessibility service running without it reads as
            // no screen reader.
            if (am != null && am.isEnabled()) return am.isTouchExplorationEnabled();
        } catch (Throwable ignored) {}
        return false;
    }

    private void init() {
        try {
            // Init is asynchronous. Until configureLanguage finishes, say() buffers and announces
            // instead.
            tts = new TextToSpeech(act.getApplicationContext(), status -> {
                if (status != TextToSpeech.SUCCESS) { failed = true; return; }
                configureLanguage();
            });
        } catch (Throwable t) { failed = true; }
    }

    private void configureLanguage() {
        try {
            // Tries ar-EG, then ar, then the device default. The result of the last attempt is not
            // checked.
            int r = tts.setLanguage(new Locale("ar", "EG"));
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
                r = tts.setLanguage(new Locale("ar"));
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
                tts.setLanguage(Locale.getDefault());
            tts.setSpeechRate(clampRate(rate));
            tts.setPitch(1.0f);

            tts.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) { speaking = true; }
                @Override public void onDone(String id) { speaking = false; }
                @Override public void onError(String id) { speaking = false; }
            });
            ready = true;
            flushPending();
        } catch (Throwable t) { failed = true; }
    }

    private final ArrayList<String> pending = new ArrayList<>();
    private boolean pendingUrgent = false;

    private void flushPending() {
        if (pending.isEmpty()) return;
        // Only the newest buffered text is spoken. Older entries were already announced when they
        // arrived.
        String last = pending.get(pending.size() - 1);
        pending.clear();
        if (last != null && last.length() > 0) say(last, true);
    }

    public void setRate(float r) {
        rate = clampRate(r);
        // Before init finishes, the rate is only stored; configureLanguage applies it.
        if (tts != null && ready) tts.setSpeechRate(rate);
    }
    public void setEnabled(boolean e) { enabled = e; if (!e) stop(); }

    /** True when speech is being delivered through the native system
     *  accessibility announcement API. */
    public boolean isScreenReaderMode() { return screenReaderMode; }

    public void stop() {
        speaking = false;
        // Only the in-app TTS needs explicit stopping.
        try { if (tts != null && ready) tts.stop(); } catch (Throwable ignored) {}
    }

    public void say(String text) { say(text, true); }

    public void say(String text, boolean interrupt) {
        if (text == null || text.length() == 0) return;
        if (!enabled) return;
        long now = System.currentTimeMillis();
        // A repeat of the same text within 1200 ms is dropped unless it interrupts.
        if (!interrupt && text.equals(lastText) && now - lastTime < 1200) return;
        lastText = text; lastTime = now;

        // Screen-reader mode: deliver through the system accessibility
        // announcement so the screen reader speaks it.
        if (screenReaderMode) {
            announceToScreenReader(text);
            return;
        }

        if (tts != null && ready) {
            // The engine's utterance callbacks clear this, so it is set only when the engine speaks.
            speaking = true;
            try {
                if (interrupt) tts.stop();
                List<String> chunks = chunk(text, 320);
                for (int i = 0; i < chunks.size(); i++) {
                    // The first chunk always uses QUEUE_FLUSH, so a non-interrupting say() still
                    // replaces queued speech. sayAfter appends instead.
                    int mode = (i == 0) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
                    // In screen-reader mode always queue (additive).
                    if (screenReaderMode) mode = TextToSpeech.QUEUE_ADD;
                    // The counter makes every utterance id unique.
                    tts.speak(chunks.get(i), mode, null, "bussim-" + (++counter));
                }
            } catch (Throwable t) {
                // Chunks queued before the exception may still play along with the announcement.
                announceToScreenReader(text);
            }
            return;
        }
        // TTS not ready or failed — buffer briefly, AND announce via the
        // accessibility system so a screen reader (if any) still reads it.
        if (!failed) {
            pending.add(text);
            // Keeps at most 4 texts, dropping the oldest. After a failure nothing is buffered,
            // because no flush would follow.
            if (pending.size() > 4) pending.remove(0);
        }
        announceToScreenReader(text);
    }

    /**
     * Enqueue speech WITHOUT interrupting whatever is currently queued or
     * playing. TextToSpeech.QUEUE_ADD appends to the engine's utterance queue.
     */
    public void sayAfter(String text) {
        if (text == null || text.length() == 0) return;
        if (!enabled) return;

        // Screen-reader mode: route via the system accessibility announcement.
        if (screenReaderMode) {
            announceToScreenReader(text);
            return;
        }

        if (tts != null && ready) {
            try {
                List<String> chunks = chunk(text, 320);
                for (String c : chunks)
                    tts.speak(c, TextToSpeech.QUEUE_ADD, null, "bussim-" + (++counter));
                return;
            } catch (Throwable t) { /* fall through to accessibility */ }
        }
        // TTS not ready or failed → announce through accessibility.
        announceToScreenReader(text);
    }

    /**
     * Deliver text through Android's accessibility announcement API, spoken by
     * whichever screen reader is active. Best-effort: silently no-ops if the
     * activity is gone.
     */
    private void announceToScreenReader(String text) {
        try {
            if (act == null || act.isFinishing()) return;
            act.getWindow().getDecorView().announceForAccessibility(text);
        } catch (Throwable ignored) {}
    }

    public void speakLong(String text) {
        say(text, true);
    }

    /**
     * Splits after . ! ؟ ، or : followed by whitespace. A single sentence longer than max stays
     * one oversized chunk. With parts of 200 and 150 characters and max 320, the result is two
     * chunks.
     */
    private List<String> chunk(String text, int max) {
        ArrayList<String> out = new ArrayList<>();
        if (text.length() <= max) { out.add(text); return out; }
        StringBuilder sb = new StringBuilder();
        String[] parts = text.split("(?<=[.!؟،:])\\s+");
        for (String p : parts) {
            // The length guard keeps an oversized first part from pushing out an empty chunk.
            if (sb.length() + p.length() > max && sb.length() > 0) {
                out.add(sb.toString()); sb.setLength(0);
            }
            sb.append(p).append(" ");
        }
        // Only the last chunk is trimmed; earlier chunks keep a trailing space.
        if (sb.length() > 0) out.add(sb.toString().trim());
        return out;
    }

    public boolean isReady() { return ready; }
    public boolean isSpeaking() { return speaking; }
    public void markSpeaking() { speaking = true; }

    public void shutdown() {
        try {
            if (tts != null) { tts.stop(); tts.shutdown(); }
        } catch (Throwable ignored) {}
        // There is no re-init afterwards. With ready false and failed false, say() keeps buffering
        // and announcing.
        tts = null; ready = false;
    }

    /**
     * Rates are limited to 0.5–1.6, e.g. 2.0 becomes 1.6.
     */
    private float clampRate(float r) {
        if (r < 0.5f) return 0.5f;
        if (r > 1.6f) return 1.6f;
        return r;
    }
}
