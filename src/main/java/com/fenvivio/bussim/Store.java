package com.fenvivio.bussim;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Single place for all persisted player state: completed levels + stars, the
 * wallet, permanent stats, upgrade levels, shop inventory, achievements, and
 * settings. Implements {@link Simulation.Sink} so a gameplay run streams its
 * counters here automatically.
 *
 * <p>Everything lives on the device in a private SharedPreferences file.</p>
 */
public class Store implements Simulation.Sink {

    /**
     * Process-wide singleton. Every screen shares one instance and one prefs file.
     */
    private static Store instance;
    private final SharedPreferences prefs;

    private Store(Context ctx) {
        // Using the application context keeps the singleton from holding on to an Activity.
        prefs = ctx.getApplicationContext().getSharedPreferences("bussim", Context.MODE_PRIVATE);
    }

    public static synchronized Store get(Context ctx) {
        // Migration runs once per process, when the instance is first built. The flag inside
        // migrate() stops it from repeating across launches.
        if (instance == null) { instance = new Store(ctx); instance.migrate(); }
        return instance;
    }

    /** Test-only: forget the cached instance so tests get a fresh object. */
    public static synchronized void resetForTests() { instance = null; }

    /**
     * One-time migration for older saves. The engine upgrade (type 1) was
     * removed, so refund any money already sunk into its levels and zero them.
     * Runs once, guarded by a flag.
     */
    public void migrate() {
        if (prefs.getBoolean("mig_engine_removed_31", false)) return;
        // The refund is the sum of cost(1, l) for every level already bought. At level 3 that is
        // cost(1,0) + cost(1,1) + cost(1,2).
        int lvl = prefs.getInt("up_1", 0);
        long refund = 0;
        for (int l = 0; l < lvl; l++) refund += Upgrades.cost(1, l);
        // up_1 is zeroed before money is added. If the run stops before the flag is written, a
        // rerun finds level 0 and refunds nothing.
        prefs.edit().putInt("up_1", 0).apply();
        if (refund > 0) addMoney(refund);
        prefs.edit().putBoolean("mig_engine_removed_31", true)
                .putLong("refund_notice", refund).apply();
    }

    /** One-shot: refund amount found during the last migrate(), cleared once read. */
    public long takeRefundNotice() {
        long v = prefs.getLong("refund_notice", 0);
        // Only a positive notice is cleared, so a zero read never writes.
        if (v > 0) prefs.edit().putLong("refund_notice", 0).apply();
        return v;
    }

    // ── Per-level results ────────────────────────────────────────────────────

    public int stars(int level) { return prefs.getInt("stars_" + level, 0); }

    public int bestScore(int level) { return prefs.getInt("score_" + level, 0); }

    @Override
    public void setResult(int level, int stars, int score) {
        // Score and stars are each kept at their best independently. A run can raise one without
        // the other.
        if (score > bestScore(level)) prefs.edit().putInt("score_" + level, score).apply();
        if (stars > stars(level)) prefs.edit().putInt("stars_" + level, stars).apply();
    }

    public int totalStars(int totalLevels) {
        int t = 0;
        for (int i = 0; i < totalLevels; i++) t += stars(i);
        return t;
    }

    public int completedLevels(int totalLevels) {
        int c = 0;
        for (int i = 0; i < totalLevels; i++) if (stars(i) > 0) c++;
        return c;
    }

    /** A level opens once the previous one (or itself) is completed; level 0 always opens. */
    public boolean isUnlocked(int level) {
        // Level 0 and any negative index are always open.
        if (level <= 0) return true;
        // A level with its own stars stays open even if the previous one has none.
        return stars(level - 1) > 0 || stars(level) > 0;
    }

    /** The first not-yet-completed level, or the last one when all are done. */
    public int currentLevel(int totalLevels) {
        for (int i = 0; i < totalLevels; i++) if (stars(i) == 0) return i;
        // With zero levels this returns -1.
        return totalLevels - 1;
    }

    // ── Lifetime stats ───────────────────────────────────────────────────────

    public long stat(String key) { return prefs.getLong("st_" + key, 0); }

    public void addStat(String key, long delta) {
        if (delta == 0) return;
        // Negative deltas are allowed, but the stored total is clamped at 0.
        prefs.edit().putLong("st_" + key, Math.max(0, stat(key) + delta)).apply();
    }

    public void statMax(String key, long value) {
        // Only ever raises the stored value and never lowers it.
        if (value > stat(key)) prefs.edit().putLong("st_" + key, value).apply();
    }

    @Override public void stat(String key, long delta) { addStat(key, delta); }
    @Override public void statMaxOf(String key, long value) { statMax(key, value); }

    // ── Wallet ───────────────────────────────────────────────────────────────

    public long money() { return prefs.getLong("money", 0); }

    @Override
    public void addMoney(long amount) {
        // The balance is floored at 0, so an over-large negative amount empties the wallet rather
        // than going negative.
        prefs.edit().putLong("money", Math.max(0, money() + amount)).apply();
    }

    /** Spend if affordable; returns whether the purchase happened. */
    public boolean spend(long amount) {
        // A zero or negative amount counts as a successful purchase and leaves the balance
        // untouched.
        if (amount <= 0) return true;
        if (money() < amount) return false;
        prefs.edit().putLong("money", money() - amount).apply();
        return true;
    }

    public long passengers() { return stat("passengers"); }

    @Override public void addPassengers(long n) { addStat("passengers", n); }

    public long distanceM() { return stat("distance_m"); }

    @Override public void addDistance(long meters) { addStat("distance_m", meters); }

    public int cleanRuns() { return (int) stat("clean_runs"); }

    @Override public void addCleanRun() { addStat("clean_runs", 1); }

    public int rainRuns() { return (int) stat("rain_runs"); }

    @Override public void addRainRun() { addStat("rain_runs", 1); }

    public int nightRuns() { return (int) stat("night_runs"); }

    @Override public void addNightRun() { addStat("night_runs", 1); }

    public int fogRuns() { return (int) stat("fog_runs"); }

    @Override public void addFogRun() { addStat("fog_runs", 1); }

    public int perfectRuns() { return (int) stat("perfect_runs"); }

    @Override public void addPerfectRun() { addStat("perfect_runs", 1); }

    public int plays() { return (int) stat("plays"); }

    public void addPlay() { addStat("plays", 1); }

    public int totalStarsNow() { return (int) stat("stars"); }

    // ── Upgrades (each type levels 0..10) ────────────────────────────────────

    @Override public int upgrade(int type) { return prefs.getInt("up_" + type, 0); }

    /** Whether the player holds an unused coupon. */
    public boolean hasCoupon() { return count("coupon") > 0; }

    /**
     * Buy the next level of an upgrade type. A held coupon halves the price
     * and is used up by the purchase. Returns false for the removed type 1,
     * when already maxed, or when the player can't afford it.
     */
    public boolean upgrade(int type, int baseCost) {
        if (type == 1) return false;           // engine type removed — nothing to buy
        // Each type stops at level 10.
        if (upgrade(type) >= 10) return false;
        // The price must be computed while the coupon is still held. The coupon is removed only
        // after spend() succeeds, so a failed purchase keeps it.
        long cost = priceWithCoupon(baseCost);
        if (!spend(cost)) return false;
        if (hasCoupon()) {
            prefs.edit().putInt("cnt_coupon", count("coupon") - 1).apply();
            addStat("coupon_used", 1);
        }
        prefs.edit().putInt("up_" + type, upgrade(type) + 1).apply();
        addStat("upgrades_bought", 1);
        addStat("money_spent", cost);
        return true;
    }

    /** Price of an upgrade after any held coupon discount (never below 1). */
    public int priceWithCoupon(int baseCost) {
        // With a coupon, 250 becomes 125 and 1 stays 1 because of the floor.
        return hasCoupon() ? Math.max(1, baseCost / 2) : baseCost;
    }

    // ── Derived gameplay modifiers ───────────────────────────────────────────

    public int capacity(int n) { return n * 12 + 95 + upgrade(0) * 8; }

    @Override public int capacityOf(int n) { return capacity(n); }

    /**
     * Fixed at 1.0 because type 1 can no longer be bought (see migrate() and upgrade(int, int)).
     */
    @Override public double engineFactor() { return 1.0; }

    @Override
    public double brakeFactor() {
        // At upgrade 2 level 5 with "abs" owned: 1 + 0.60 + 0.18 = 1.78.
        return 1.0 + upgrade(2) * 0.12 + (owned("abs") ? 0.18 : 0);
    }

    @Override public double tankFactor() { return 1.0 + upgrade(3) * 0.10; }

    @Override public int comfortBonus() { return upgrade(4) * 3 + (owned("seat") ? 10 : 0); }

    /**
     * At level 10 this is 1 - 0.60 = 0.40.
     */
    @Override public double armorFactor() { return 1.0 - upgrade(5) * 0.06; }

    @Override public int visionBonus() { return upgrade(6) * 6 + (owned("lights_xenon") ? 25 : 0); }

    @Override public int hailBonus() { return upgrade(7) * 2 + (owned("speaker") ? 4 : 0); }

    @Override public int sensorBonus() { return upgrade(8) * 8 + (owned("sensors") ? 20 : 0); }

    @Override public boolean navEnabled() { return navOn(); }

    @Override public int hornSound() { return owned("horn_air") ? R.raw.sfx_horn_air : 0; }

    @Override public int comfortExtras() { return owned("radio") ? 5 : 0; }

    @Override public boolean goldPaint() { return owned("paint_gold"); }

    // ── Shop inventory ───────────────────────────────────────────────────────

    public boolean owned(String itemId) { return prefs.getBoolean("own_" + itemId, false); }

    public int count(String itemId) { return prefs.getInt("cnt_" + itemId, 0); }

    /** Permanent items are owned once; consumables add to inventory count. */
    public boolean buy(String itemId, int price) {
        Shop.Item it = Shop.find(itemId);
        if (it == null) return false;
        // A permanent item already owned is rejected before any money is taken.
        if (it.permanent && owned(itemId)) return false;
        // The caller supplies the price, and it is also the amount added to money_spent. Failed
        // attempts are counted.
        if (!spend(price)) { addStat("shop_fails", 1); return false; }
        addStat("shop_buys", 1);
        addStat("money_spent", price);
        if (it.permanent) prefs.edit().putBoolean("own_" + itemId, true).apply();
        else prefs.edit().putInt("cnt_" + itemId, count(itemId) + 1).apply();
        return true;
    }

    /** Give a consumable back to inventory. Money is NOT refunded here. */
    public void refundItem(String itemId) {
        prefs.edit().putInt("cnt_" + itemId, count(itemId) + 1).apply();
    }

    /** Use one consumable; returns false if none in stock. */
    public boolean consume(String itemId) {
        if (count(itemId) <= 0) return false;
        prefs.edit().putInt("cnt_" + itemId, count(itemId) - 1).apply();
        return true;
    }

    /** How many distinct permanent items are owned. */
    public int countOwnedPermanent() {
        int n = 0;
        for (Shop.Item it : Shop.ITEMS) if (it.permanent && owned(it.id)) n++;
        return n;
    }

    /** Total units of all consumables currently in stock. */
    public int countConsumables() {
        int n = 0;
        for (Shop.Item it : Shop.ITEMS) if (!it.permanent) n += count(it.id);
        return n;
    }

    // ── Settings ─────────────────────────────────────────────────────────────

    public float speechRate() { return prefs.getFloat("speech_rate", 1.0f); }
    public void setSpeechRate(float rate) { prefs.edit().putFloat("speech_rate", rate).apply(); }

    public float volume() { return prefs.getFloat("volume", 0.9f); }
    public void setVolume(float v) { prefs.edit().putFloat("volume", v).apply(); }

    public int voiceMode() { return prefs.getInt("voice_mode", 0); }
    public void setVoiceMode(int mode) { prefs.edit().putInt("voice_mode", mode).apply(); }

    @Override public boolean verbose() { return prefs.getBoolean("verbose", true); }
    public void setVerbose(boolean v) { prefs.edit().putBoolean("verbose", v).apply(); }

    @Override public boolean announceSpeed() { return prefs.getBoolean("announce_speed", true); }
    public void setAnnounceSpeed(boolean v) { prefs.edit().putBoolean("announce_speed", v).apply(); }

    public boolean navOn() { return prefs.getBoolean("nav_on", true); }
    public void setNavOn(boolean v) { prefs.edit().putBoolean("nav_on", v).apply(); }

    @Override public boolean unlimitedTime() { return prefs.getBoolean("unlimited_time", false); }
    public void setUnlimitedTime(boolean v) { prefs.edit().putBoolean("unlimited_time", v).apply(); }

    public boolean vibration() { return prefs.getBoolean("vibration", true); }
    public void setVibration(boolean v) { prefs.edit().putBoolean("vibration", v).apply(); }

    public boolean soundOn() { return prefs.getBoolean("sound", true); }
    public void setSoundOn(boolean v) { prefs.edit().putBoolean("sound", v).apply(); }

    /** Whether the first-run intro has already been seen. */
    public boolean introSeen() { return prefs.getBoolean("intro_seen", false); }
    public void setIntroSeen(boolean v) { prefs.edit().putBoolean("intro_seen", v).apply(); }

    // ── Achievements (set of earned ids, stored individually) ────────────────

    public boolean hasAchievement(String id) { return prefs.getBoolean("ach_" + id, false); }

    /**
     * Record an achievement. Returns true exactly once — the first time it is
     * earned.
     */
    public boolean giveAchievement(String id) {
        if (hasAchievement(id)) return false;
        prefs.edit().putBoolean("ach_" + id, true).apply();
        // The counter rises only on the first grant of each id, and achievementCount() reads it.
        addStat("achievements", 1);
        return true;
    }

    public int achievementCount() { return (int) stat("achievements"); }

    // ── Utility ──────────────────────────────────────────────────────────────

    /** Wipe ALL saved progress. */
    public void resetAll() { prefs.edit().clear().apply(); }

    /** Number of distinct stat keys written so far. */
    public int statKeyCount() {
        int n = 0;
        // Counts only keys that have been written. A stat that was added and then fell back to 0
        // still counts.
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet())
            if (e.getKey().startsWith("st_")) n++;
        return n;
    }

    /** Spoken summary of all non-zero stats, achievements, money and levels. */
    public String allStatsSpeech() {
        StringBuilder sb = new StringBuilder("إحصائياتك كاملة. ");
        for (String[] d : Stats.DEFS) {
            long v = stat(d[0]);
            // Zero stats are left out of the speech.
            if (v > 0) sb.append(d[1]).append(": ").append(Stats.niceValue(d[0], v)).append(". ");
        }
        sb.append("الإنجازات المفتوحة: ").append(Ar.num(achievementCount()))
          .append(" من ").append(Ar.num(Achievements.count())).append(". ")
          .append("الرصيد الحالي: ").append(Ar.num((int) Math.min(2_000_000, money()))).append(" جنيه. ")
          .append("المستويات المكتملة: ").append(Ar.num(completedLevels(Levels.count())))
          .append(" من ").append(Ar.num(Levels.count())).append(". ");
        return sb.toString();
    }
}
