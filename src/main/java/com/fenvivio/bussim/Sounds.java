package com.fenvivio.bussim;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.lang.reflect.Field;

/**
 * SFX + ambience + engine + vibration.
 *
 *  - Every small SFX is loaded into a SoundPool by resource id and only played
 *    once the OnLoadCompleteListener confirms it is ready. If it isn't ready
 *    yet, the play is retried a few times.
 *  - If the SoundPool still can't play it, a standalone MediaPlayer is used.
 *  - Looping ambience/engine use separate MediaPlayers (kept alive).
 *  - A diagnostic counts loaded sounds.
 */
public class Sounds {

    private final Context ctx;
    private final SoundPool pool;
    /** resId → SoundPool sound id */
    private final SparseIntArray map = new SparseIntArray();
    /** SoundPool sound ids that finished loading */
    private final SparseBooleanArray ready = new SparseBooleanArray();
    /** fallback MediaPlayers currently playing: resId → player */
    private final SparseArray<MediaPlayer> fallbacks = new SparseArray<>();

    private MediaPlayer engLow, engMid, engHigh;
    private MediaPlayer rain, traffic, station, cabin;
    private MediaPlayer engine;
    private final Handler h = new Handler(Looper.getMainLooper());
    private Vibrator vib;

    private float master = 0.9f;
    private boolean soundOn = true, vibOn = true, released = false;
    private float engineVol = 0f, rainVol = 0f, trafficVol = 0f, stationVol = 0f, cabinVol = 0f;
    private float lastRpm = -1f;
    private boolean engineOn = false;
    private int engStage = -1;

    public Sounds(Context c) {
        ctx = c.getApplicationContext();
        Store st = Store.get(ctx);
        master = st.volume();
        soundOn = st.soundOn();
        vibOn = st.vibration();

        AudioAttributes aa = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        pool = new SoundPool.Builder().setMaxStreams(16).setAudioAttributes(aa).build();
        pool.setOnLoadCompleteListener((sp, id, status) -> {
            // Status 0 means the load succeeded. A failed load never becomes ready, so playing it
            // exhausts the retries and ends in the MediaPlayer fallback.
            if (status == 0) ready.put(id, true);
        });
        loadAll();
        vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** Diagnostics: how many SFX actually loaded. */
    public int loadedCount() { return map.size(); }
    /**
     * True once a load was queued, not once it finished. 0 means "no sound id", the same check
     * loadAll uses.
     */
    public boolean canPlay(int resId) { return map.get(resId, 0) != 0; }

    // ---------- config ----------
    public void setMaster(float v) {
        // Values up to 1.5 are allowed. One-shot SFX are capped at 1 later: 1.5 × 0.8 = 1.2,
        // played at 1.0. Ambience is not capped: rain 0.45 × 1.5 = 0.675.
        master = Math.max(0, Math.min(1.5f, v));
        // The engine loops take the new level on the next setEngineSpeed, even at a steady speed.
        lastRpm = -1f; applyVolumes();
    }
    public void setSoundOn(boolean on) {
        soundOn = on;
        // Turning sound off releases the loops. Turning it back on does not restart them;
        // startEngine/ambience must be called again.
        if (!on) { stopEngine(); stopAmbience(); }
    }
    public void setVibration(boolean on) { vibOn = on; }

    /**
     * Small-SFX check: everything loads EXCEPT long loops (ai_*, amb_*, eng_*)
     * which are played via MediaPlayer.
     */
    public static boolean isShortSfx(String n) {
        if (n == null) return false;
        if (n.startsWith("ai_"))  return false;
        if (n.startsWith("amb_")) return false;
        if (n.equals("eng_low") || n.equals("eng_mid") || n.equals("eng_high")) return false;
        return true;
    }

    private void loadAll() {
        // Load every raw resource by name, skipping only the long loops.
        for (Field f : R.raw.class.getFields()) {
            try {
                String name = f.getName();
                if (!isShortSfx(name)) continue;
                int resId = f.getInt(null);
                int sid = pool.load(ctx, resId, 1);
                if (sid != 0) map.put(resId, sid);
            } catch (Throwable ignored) {}
        }
    }

    // ---------- one-shot SFX ----------
    /** Play an SFX by resource id. Retries briefly while the sound is still
     *  loading, then falls back to a MediaPlayer. */
    public void play(int resId) { play(resId, 1f); }

    public void play(int resId, float vol) {
        if (!soundOn || released || resId == 0) return;
        playWithRetry(resId, vol, 0);
    }

    private void playWithRetry(int resId, float vol, int tries) {
        float v = Math.min(1f, master * vol);
        int sid = map.get(resId, 0);
        // ready is keyed by SoundPool sound id, not by resId.
        if (sid != 0 && ready.get(sid, false)) {
            try { pool.play(sid, v, v, 1, 0, 1f); return; } catch (Throwable ignored) {}
        }
        // Not loaded yet (or play failed) → retry shortly, up to 3 times
        if (tries < 3) {
            // Three retries 140 ms apart give about 420 ms before the fallback. Pending retries
            // are dropped by release().
            h.postDelayed(() -> playWithRetry(resId, vol, tries + 1), 140);
        } else {
            // Final fallback: standalone player
            playFallback(resId, v);
        }
    }

    private void playFallback(int resId, float v) {
        try {
            MediaPlayer mp = MediaPlayer.create(ctx, resId);
            if (mp == null) return;
            // Keyed by resId, so a second fallback of the same sound replaces the entry. The
            // identity check in the completion listener keeps the older player from removing the
            // newer one.
            fallbacks.put(resId, mp);
            mp.setVolume(v, v);
            mp.setOnCompletionListener(p -> {
                try { p.release(); } catch (Throwable ignored) {}
                if (fallbacks.get(resId) == p) fallbacks.remove(resId);
            });
            mp.start();
        } catch (Throwable ignored) {}
    }

    /** Convenience used by the UI. */
    public void click() { play(R.raw.sfx_click, 0.8f); }

    // ---------- engine ----------
    public void startEngine() {
        if (!soundOn || released) return;
        if (engineOn) return; // idempotent
        engineOn = true;
        try {
            engLow  = MediaPlayer.create(ctx, R.raw.eng_low);
            engMid  = MediaPlayer.create(ctx, R.raw.eng_mid);
            engHigh = MediaPlayer.create(ctx, R.raw.eng_high);
            // Players that failed to create are null and skipped; the others still loop. Each
            // starts muted.
            for (MediaPlayer p : new MediaPlayer[]{engLow, engMid, engHigh}) {
                if (p == null) continue;
                try { p.setLooping(true); } catch (Throwable ig) {}
                p.setVolume(0, 0);
                p.start();
            }
            engStage = 1;
            // Base level 0.5, then speed 0.5, which falls in the mid band, so only engMid becomes
            // audible.
            setEngineVol(0.5f);
        } catch (Throwable ignored) {}
    }
    public void stopEngine() {
        engineOn = false; engStage = -1;
        // engine is torn down here as well, so every engine player is stopped and released.
        for (MediaPlayer p : new MediaPlayer[]{engLow, engMid, engHigh, engine}) {
            if (p == null) continue;
            try { p.stop(); } catch (Throwable ignored) {}
            try { p.release(); } catch (Throwable ignored) {}
        }
        engine = engHigh = engMid = engLow = null;
        // Reset so the first speed after a restart is not swallowed by the 0.03 threshold.
        lastRpm = -1f;
    }
    public boolean isEngineOn() { return engineOn; }

    public void setEngineSpeed(float s) {
        if (!engineOn) return;
        s = Math.max(0f, Math.min(1f, s));
        // Bands are [0, 0.33) low, [0.33, 0.72) mid and [0.72, 1] high. Exactly one loop is
        // audible.
        int st = (s < 0.33f) ? 0 : (s < 0.72f) ? 1 : 2;
        if (st != engStage) { engStage = st; lastRpm = -1f; }
        // Changes under 0.03 are ignored, e.g. 0.50 → 0.52, unless they cross into another band,
        // e.g. 0.32 → 0.34, which switches the audible loop.
        if (Math.abs(s - lastRpm) < 0.03f) return;
        lastRpm = s;
        float v = engineVol * master;
        setVol(engLow,  st == 0 ? v : 0f);
        setVol(engMid,  st == 1 ? v : 0f);
        setVol(engHigh, st == 2 ? v : 0f);
    }
    private void setEngineVol(float v) {
        // lastRpm = -1 forces the next setEngineSpeed past the threshold so the new level applies.
        engineVol = v; lastRpm = -1f; setEngineSpeed(0.5f);
    }

    // ---------- ambience ----------
    private MediaPlayer make(MediaPlayer cur, int resId) {
        // Releases the player passed in; ambience() always passes null.
        if (cur != null) { try { cur.release(); } catch (Throwable ig) {} }
        MediaPlayer mp = null;
        try {
            mp = MediaPlayer.create(ctx, resId);
            if (mp != null) {
                try { mp.setLooping(true); } catch (Throwable ig) {}
                mp.setVolume(0f, 0f);
                mp.start();
            }
        } catch (Throwable ignored) { mp = null; }
        return mp;
    }

    public void ambience(boolean isRain, boolean isTraffic, boolean isStation, boolean isCabin) {
        if (!soundOn || released) return;
        // A player is created only the first time its flag is true. When the flag turns false it
        // keeps looping at volume 0.
        if (isRain && rain == null) rain = make(null, R.raw.amb_rain);
        if (isTraffic && traffic == null) traffic = make(null, R.raw.amb_traffic);
        if (isStation && station == null) station = make(null, R.raw.amb_station);
        if (isCabin && cabin == null) cabin = make(null, R.raw.amb_cabin);
        // Per-layer base levels, multiplied by master in applyVolumes.
        rainVol    = isRain    ? 0.45f : 0f;
        trafficVol = isTraffic ? 0.32f : 0f;
        stationVol = isStation ? 0.50f : 0f;
        cabinVol   = isCabin   ? 0.28f : 0f;
        applyVolumes();
    }

    /**
     * Stop ambience: zero the volumes (mutes immediately) and release the
     * loops after a short delay on the handler.
     */
    public void stopAmbience() {
        rainVol = trafficVol = stationVol = cabinVol = 0f;
        applyVolumes();
        // Detach references immediately so a new ambience() can create fresh
        // players; then release the old ones after a short delay on the handler.
        MediaPlayer r = rain, t = traffic, s = station, c = cabin;
        rain = traffic = station = cabin = null;
        // Runs 600 ms later on the main looper. release() clears the handler before calling this,
        // so the release still happens.
        h.postDelayed(() -> {
            for (MediaPlayer p : new MediaPlayer[]{r, t, s, c}) {
                if (p == null) continue;
                try { p.stop(); } catch (Throwable ig) {}
                try { p.release(); } catch (Throwable ig) {}
            }
        }, 600);
    }

    private void applyVolumes() {
        // Engine loops are muted here but only re-leveled by setEngineSpeed.
        if (!soundOn) {
            setVol(rain, 0); setVol(traffic, 0); setVol(station, 0); setVol(cabin, 0);
            setVol(engLow, 0); setVol(engMid, 0); setVol(engHigh, 0);
            return;
        }
        setVol(rain,    rainVol * master);
        setVol(traffic, trafficVol * master);
        setVol(station, stationVol * master);
        setVol(cabin,   cabinVol * master);
    }
    private void setVol(MediaPlayer p, float v) {
        if (p == null) return;
        try { p.setVolume(v, v); } catch (Throwable ignored) {}
    }

    // ---------- Vibration ----------
    public void vibrate(long[] pat) {
        if (!vibOn || vib == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A repeat index of -1 plays the pattern once.
                vib.vibrate(VibrationEffect.createWaveform(pat, -1));
            } else vib.vibrate(pat, -1);
        } catch (Throwable ignored) {}
    }
    public void tick(long ms) {
        if (!vibOn || vib == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Amplitude is on the 1–255 scale.
                vib.vibrate(VibrationEffect.createOneShot(ms, 120));
            } else vib.vibrate(ms);
        } catch (Throwable ignored) {}
    }

    // ---------- Teardown ----------
    public void release() {
        // Blocks any later play, startEngine or ambience call.
        released = true;
        // Drop pending retries first so the delayed ambience release below still runs.
        h.removeCallbacksAndMessages(null);
        stopEngine(); stopAmbience();
        // Releases fallback players that are still playing.
        for (int i = 0; i < fallbacks.size(); i++) {
            try { fallbacks.valueAt(i).release(); } catch (Throwable ignored) {}
        }
        fallbacks.clear();
        try { pool.release(); } catch (Throwable ignored) {}
    }
}
