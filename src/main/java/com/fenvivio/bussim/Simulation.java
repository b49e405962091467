/*
 * Runs one bus-driving level as a game model with no platform calls. The constructor caches the
 * Sink's upgrade factors and settings, then builds the stops, traffic lights, hazards and
 * navigation turns from a Random seeded only by the level id, so the layout repeats for a given
 * level. Player actions change state at once and report through the Listener. tick(dt) advances
 * physics, stops, navigation, lights, hazards, the vehicle ahead, ride requests and passive
 * systems in a fixed order, rebuilds the score and checks the end conditions. succeed or fail runs
 * once, pays out through the Sink and sets finished, which stops tick and the control methods that
 * check it.
 */
package com.fenvivio.bussim;

import java.util.Random;

/**
 * Simulation engine for one level.
 *
 * <p>This class contains only game logic and game data, no Android API usage.
 * Every piece of feedback (speech, sound, popups) and every stat update is
 * delegated to two small callback interfaces:
 *
 * <ul>
 *   <li>{@link Listener}: feedback (speech, sounds, HUD refresh);</li>
 *   <li>{@link Sink}: the run's statistics, upgrades and settings.</li>
 * </ul>
 *
 * <p>The route layout (stations, lights, hazards, turns) is generated
 * deterministically from the level id, so a level plays the same every time.
 */
public class Simulation {

    /** Direction names indexed by the DIR_* constants. */
    public static final String[] DIR_NAMES = {"يمين", "شمال", "طوالي", "ورا"};
    /**
     * Values of turnDir and indexes into DIR_NAMES; buildRoute draws them with weights 4, 4, 1 and
     * 1 out of 10 in this order.
     */
    public static final int DIR_RIGHT = 0, DIR_LEFT = 1, DIR_STRAIGHT = 2, DIR_BACK = 3;

    /** Sudden-hazard types. */
    public static final int HZ_PEDESTRIAN = 0, HZ_CYCLIST = 1, HZ_AMBULANCE = 2,
            HZ_SUDDEN_STOP = 3, HZ_ROADWORK = 4, HZ_POTHOLE = 5, HZ_POLICE = 6;

    /**
     * Every call into this interface is made directly from tick or from a control method, so
     * feedback arrives on whatever thread drives the simulation.
     */
    public interface Listener {
        void stateChanged();
        void speak(String text, boolean interrupt);

        void voiceClip(String clipKey, String fallbackText); // recorded-or-say
        /** Play a sound by audio-resource id. */
        void sound(int soundResId);
        void event(String text, int colorArgb);
        void vibrateCrash();
        void vibrateSuccess();
        /**
         * tick calls this on every frame, passing visible only while an accepted request is
         * active. Accept, reject, completion and failure pass false with an empty title to hide
         * the tracker.
         */
        void requestTracking(boolean visible, String title, int meters);
        /** A new ride request appeared. */
        void rideRequest(int passengerIndex);
        /** Level ended, won or failed. */
        void finished(boolean success);
    }

    /**
     * The getters are read once in the constructor (goldPaint and hornSound are read later, at
     * success and per horn press). The add and stat methods receive counters during the run and
     * the final payout when it ends.
     */
    public interface Sink {
        int upgrade(int key);
        void setResult(int levelId, int stars, int score);
        void addMoney(long amount);
        void addDistance(long meters);
        void addPassengers(long n);
        void addNightRun();
        void addRainRun();
        void addFogRun();
        void addCleanRun();
        void addPerfectRun();
        void stat(String key, long inc);          // generalized achievement counter
        void statMaxOf(String key, long value);   // achievement counter that only ever rises

        default int hornSound() { return 0; }     // 0 = default horn rotation; else a horn sound id
        default int comfortExtras() { return 0; } // extra comfort rating
        default boolean goldPaint() { return false; } // +10% money earned
        boolean navEnabled();                     // user setting: turn-by-turn panel
        boolean unlimitedTime();                  // time limit off
        boolean verbose();
        boolean announceSpeed();
        int capacityOf(int priceTier);
        /**
         * engineFactor scales both the target step in accelerate and the acceleration in
         * updatePhysics; brakeFactor scales physics deceleration and the emergency-brake drop.
         */
        double engineFactor();
        double brakeFactor();
        /**
         * tankFactor divides per-second fuel use; armorFactor multiplies crash severity into hull
         * damage.
         */
        double tankFactor();
        double armorFactor();
        int comfortBonus();
        int visionBonus();
        int hailBonus();
        int sensorBonus();
    }

    /* ---------------- level + run state ---------------- */

    private final Level level;
    private final Listener lis;
    private final Sink sink;
    /**
     * Shared by buildRoute and by runtime events (boarding, vehicle ahead, ride requests). The
     * route is drawn first, so adding or removing a draw in buildRoute changes every later random
     * outcome too.
     */
    private final Random rnd;
    /** When true (time limit off or level without limit), no timer runs. */
    private final boolean unlimitedTime;

    /** Verbose flag cached at start. */
    private final boolean verbose;
    /** Effective time limit in seconds (0 = none). */
    public int timeLimit;
    /**
     * target is what the player asks for; updatePhysics moves speed toward it each tick, and
     * crashes, turns and emergency braking also set speed directly.
     */
    public double speed = 0, target = 0;       // km/h
    public double pos = 0;                     // metres travelled
    public double fuel = 100;                  // %
    /**
     * All three are kept in 0..100 by clamping. safety reaching 0 or damage reaching 100 fails the
     * run in tick.
     */
    public int comfort = 100, safety = 100, damage = 0;
    public int passengers = 0, capacity;
    /**
     * paused makes tick a no-op; a new ride request sets it and accept or reject clears it.
     */
    public boolean engineOn = false, doorsOpen = false, lightsOn = false, paused = false;
    public boolean finished = false, success = false;
    /**
     * Seconds of unpaused simulated time; drives the time limit, light phases and request
     * scheduling.
     */
    public double elapsed = 0;

    /**
     * These counters, not the score field, are what updateScore rebuilds the score from on every
     * tick.
     */
    public int served = 0, missed = 0, collisions = 0, violations = 0, totalBoarded = 0;
    public double money = 0;
    public int score = 0, stars = 0;
    public String lastEvent = "";

    /* precomputed route features (deterministic per level) */
    private double[] stopPos;        // metres from start
    private String[] stopNames;      // Arabic station names
    /**
     * Passengers waiting at each stop, used as the boarding count when the doors open inside that
     * stop's zone.
     */
    private int[]    stopWaiting;
    private boolean[] stopDone;      // served
    /**
     * Index of the active stop; once it equals stopPos.length every stop has been served or
     * missed.
     */
    private int nextStop = 0;
    private boolean inZone = false;  // currently inside the active stop's zone
    private boolean boardsOn = false;
    private double boardingTimer = 0;
    private int boardCount, alightCount;
    /**
     * Make the approach and stop-now prompts play once per stop; both reset whenever nextStop
     * moves on or boarding finishes.
     */
    private boolean approachAnnounced = false, stopNowAnnounced = false;

    /**
     * lightPos is set to -1 once the bus crosses a light, which retires it from updateLights.
     */
    private double[] lightPos; private double[] lightOffset; private boolean[] lightAnnounced;

    /**
     * Parallel arrays indexed by hazard number. A hazard is triggered when it enters sensor range
     * and resolved once it is dodged, failed or cleared by the horn.
     */
    private double[] hzPos; private int[] hzType; private boolean[] hzTriggered, hzResolved;
    /**
     * hzTimer counts down the seconds left to slow down; hzWindow is the per-level minimum for
     * that countdown.
     */
    private double[] hzTimer, hzWindow;

    /**
     * requestDone is set only by completion or timeout and blocks all later requests; a rejection
     * leaves it false so another request can still appear.
     */
    public boolean requestActive = false, requestAccepted = false, requestDone = false;
    public double requestTarget = 0; public int requestPassenger = 0; private double requestTimer = 0;
    private boolean requestArrivedSpoken = false;
    private boolean requestPopupOpen = false; // popup waiting for Accept/Reject
    /**
     * Elapsed-time threshold, in seconds, after which the next ride request may spawn.
     */
    private double nextRequestAt = 0;

    // ---- vehicle ahead ----
    private double aheadPos = -1, aheadSpeed = 0; private int aheadState = 0;
    /**
     * aheadState uses 0 for moving, 1 for stopped in the road and 3 for waving the bus past.
     */
    private double aheadTimer = 0; private boolean aheadActive = false;
    /**
     * Position the bus must pass before a new vehicle ahead spawns; starting at 0 lets the first
     * one appear as soon as the bus moves.
     */
    private double aheadSpawnAt = 0;
    private int aheadType = 0;

    /**
     * fuelWarned starts at 100 and drops below 25 at the first low-fuel warning, so that warning
     * plays once per run, even after a refuel.
     */
    private double speedingTimer = 0, fuelWarned = 100; private int lastSpokenSpeed = -1;
    /**
     * penaltyPoints is subtracted one for one from the score in updateScore.
     */
    private int penaltyPoints = 0; private boolean outOfFuel = false;
    private double lightsWarnTimer = 0;

    // ---- hailing / boarding sessions ----
    private int stopsHailed = 0;               // number of hail calls made
    /**
     * Cleared on every door open and close, so each open session allows one hail or one roadside
     * boarding.
     */
    private boolean doorSessionUsed = false;   // one board/hail per door-open session

    // ---- route navigation turns ----
    /** Each turn: position (m), direction (DIR_*), resolved flag. */
    private double[] turnPos;
    private int[]    turnDir;
    private boolean[] turnDone, turnWarned, turnNowSpoken, turnMissed;
    public int turnsCorrect = 0, turnsWrongCount = 0, turnsMissedCount = 0;
    /**
     * Limits the over-speed-before-turn warning to once per panel showing.
     */
    private boolean navSpeedWarned = false;

    /* run item flags */
    public boolean shieldOn = false, x2On = false;
    /**
     * Increments on every horn press and selects the default horn in rotation across the four
     * sounds.
     */
    private int hornIndex = 0;

    /** Total number of route turns for this level. */
    public int totalTurns() { return turnPos.length; }

    /* ---------------- lifecycle ---------------- */

    public Simulation(Level level, Listener lis, Sink sink) {
        // Order matters here: the fields below must be assigned before buildRoute, which reads
        // level and rnd.
        this.level = level;
        this.lis = lis;
        this.sink = sink;
        // The seed depends only on the level id, so the same level gets the same stop jitter,
        // light phases, hazard types and turn directions.
        rnd = new Random(level.id * 7919L + 13);
        // Either the user setting or a level time limit of 0 turns the timer off.
        unlimitedTime = sink.unlimitedTime() || level.timeLimitSec == 0;
        verbose = sink.verbose();
        // Estimated fair time: distance at a speed floor of 30 plus 25% slack, 40 s per stop and 6
        // s per hazard. Example: 3000 m, limit 50, 5 stops, 4 hazards gives 3000*6/50*1.25 = 450,
        // plus 200, plus 24, for 674 s.
        int baseTime = (int)((level.distanceM * 6.0) / Math.max(30, level.speedLimit) * 1.25 + level.stops * 40 + level.hazards * 6);
        // The level's own limit acts as a minimum; the longer of the two is used.
        timeLimit = unlimitedTime ? 0 : Math.max(level.timeLimitSec, baseTime);
        capacity = sink.capacityOf(level.tier);
        brakeF = sink.brakeFactor();
        engineF = sink.engineFactor();
        tankF = sink.tankFactor();
        comfortBonus = sink.comfortBonus();
        armor = sink.armorFactor();
        // Starting comfort is 92 plus both comfort bonuses, capped at 100.
        comfort = Math.min(100, 92 + comfortBonus + sink.comfortExtras());
        visionB = sink.visionBonus();
        hailB = sink.hailBonus();
        sensorB = sink.sensorBonus();
        announceSpeed = sink.announceSpeed();
        navOn = sink.navEnabled();
        // Must stay the first consumer of rnd so route generation is reproducible.
        buildRoute();
    }

    /* cached upgrade multipliers */
    private final double brakeF, engineF, tankF, armor;
    private final int comfortBonus, visionB, hailB, sensorB;
    private final boolean announceSpeed, navOn;

    /**
     * Lays out stops, lights, hazards and turns along the route from level fields and rnd. The
     * first request time is drawn here as well, so the order of draws fixes the whole layout.
     */
    private void buildRoute() {
        int n = level.stops;
        stopPos = new double[n]; stopNames = new String[n]; stopWaiting = new int[n]; stopDone = new boolean[n];
        // First stop falls between 340 and 419 m from the start.
        double start = 340 + rnd.nextInt(80);
        double end = level.distanceM - 140;
        // Even spacing between the first stop and 140 m before the end; Math.max avoids dividing
        // by zero on a one-stop level. Example: 3000 m, start 360, five stops gives a gap of 625
        // m.
        double gap = (end - start) / Math.max(1, n - 1);
        for (int i = 0; i < n; i++) {
            // The first stop stays exact; each later stop is jittered by up to 15 m either way.
            stopPos[i] = start + i * gap + (i == 0 ? 0 : (rnd.nextDouble() - 0.5) * 30);
            // Picks station names cyclically from the shared table, offset by level id, so
            // adjacent stops step through it three at a time.
            stopNames[i] = Levels.STATIONS[(level.id * 5 + i * 3) % Levels.STATIONS.length];
            // Each stop has the level's base count plus 0 to 3 extra waiting passengers.
            stopWaiting[i] = level.passengersPerStop + rnd.nextInt(4);
        }
        int lt = level.lights;
        lightPos = new double[lt]; lightOffset = new double[lt]; lightAnnounced = new boolean[lt];
        for (int i = 0; i < lt; i++) {
            // Lights are spread evenly over the route. Example: 3000 m with four lights puts the
            // first at 220 + 2660*0.6/4 = 619 m and the second at 1284 m.
            lightPos[i] = 220 + (level.distanceM - 340) * (i + 0.6) / lt;
            // Random phase offset of 0 to 20 s, one full light cycle, so lights are not in sync.
            lightOffset[i] = rnd.nextDouble() * 20;
        }
        int hz = level.hazards;
        hzPos = new double[hz]; hzType = new int[hz]; hzTriggered = new boolean[hz]; hzResolved = new boolean[hz];
        hzTimer = new double[hz]; hzWindow = new double[hz];
        for (int i = 0; i < hz; i++) {
            // Hazards are spaced evenly from 280 m; with zero hazards the loop does not run and
            // the arrays stay empty.
            hzPos[i] = 280 + (level.distanceM - 460) * (i + 0.7) / Math.max(1, hz);
            // Uniform over the seven HZ_ constants; HZ_POLICE is handled by the default branches
            // as a speed radar.
            hzType[i] = rnd.nextInt(7);
            // Reaction window shrinks by 0.4 s per tier from 7 s, down to a floor of 4.2 s reached
            // at tier 7.
            hzWindow[i] = Math.max(4.2, 7.0 - level.tier * 0.4);
        }
        // First ride request can appear after 40 to 64 s of elapsed time.
        nextRequestAt = 40 + rnd.nextInt(25);

        // navigation turns
        int turns = turnCount();
        turnPos = new double[turns]; turnDir = new int[turns];
        turnDone = new boolean[turns]; turnWarned = new boolean[turns];
        turnNowSpoken = new boolean[turns]; turnMissed = new boolean[turns];
        double routeStart = 300;
        // Turns span from 300 m up to 520 m before the end, and at least 200 m on short routes.
        double routeSpan = Math.max(200, level.distanceM - 520);
        for (int i = 0; i < turns; i++) {
            // Even spacing with up to 20 m of jitter either way.
            turnPos[i] = routeStart + routeSpan * (i + 0.6) / turns + (rnd.nextDouble() - 0.5) * 40;
            int r = rnd.nextInt(10);
            // Draw of 0..9: 0 to 3 right, 4 to 7 left, 8 straight, 9 back.
            turnDir[i] = r < 4 ? DIR_RIGHT : r < 8 ? DIR_LEFT : r == 8 ? DIR_STRAIGHT : DIR_BACK;
        }
    }

    /** Number of turns on this route (deterministic per level). */
    public int turnCount() { return Math.max(2, Math.min(9, 2 + level.tier / 2 + level.distanceM / 1500)); }

    public Level level() { return level; }
    public boolean isInZone() { return inZone; }
    public boolean isBoarding() { return boardsOn; }
    public boolean isOutOfFuel() { return outOfFuel; }
    /**
     * True while any hazard has been triggered but not yet dodged, failed or cleared.
     */
    public boolean dangerAhead() {
        for (int i = 0; i < hzTriggered.length; i++) if (hzTriggered[i] && !hzResolved[i]) return true;
        return false;
    }
    public String currentStopName() { return nextStop < stopNames.length ? stopNames[nextStop] : "نهاية الخط"; }
    /**
     * Does not look at doorSessionUsed, so it can be true when hail and boardHere would still
     * refuse.
     */
    public boolean canBoardNow() { return doorsOpen && speed < 1.5 && !boardsOn; }
    public int stopsLeft() { return Math.max(0, stopPos.length - nextStop); }
    /**
     * Returns -1 when there is no timer, otherwise whole seconds left, never negative.
     */
    public int timeLeft() { return timeLimit <= 0 ? -1 : (int) Math.max(0, timeLimit - elapsed); }
    /**
     * Math.max keeps a zero-length level from dividing by zero.
     */
    public int progressPercent() { return (int) Math.min(100, (100.0 * pos / Math.max(1, level.distanceM))); }
    public String nextStopName() { return nextStop < stopNames.length ? stopNames[nextStop] : "نهاية الخط"; }
    /**
     * Zero once all stops are handled or the bus is at or past the active stop.
     */
    public int nextStopDistance() { return nextStop >= stopPos.length ? 0 : (int) Math.max(0, stopPos[nextStop] - pos); }
    public int stopsHailed() { return stopsHailed; }

    /** Applies an in-run item. Returns true if applied. */
    public boolean useItem(String key) {
        // Returns false after the run ends without consuming anything.
        if (finished) return false;
        boolean applied = true;
        // The shield lasts until registerCrash absorbs the first crash; x2 only takes effect in
        // succeed, where it doubles the run's money.
        if ("shield".equals(key)) { shieldOn = true; lis.speak("تم تفعيل درع الرحلة. الهيكل محمي حتى نهاية الرحلة.", true); }
        else if ("x2".equals(key)) { x2On = true; lis.speak("تم تفعيل مضاعف الأرباح لهذه الرحلة.", true); }
        else if ("fix".equals(key)) { damage = 0; lis.speak("تم إصلاح الهيكل بالكامل.", true); }
        else if ("fuel".equals(key)) { fuel = 100; outOfFuel = false; engineOn = true; lis.speak("تمت تعبئة الخزان بالكامل.", true); }
        else { applied = false; lis.speak("هذا العنصر يُستخدم من المتجر أو الورشة، وليس داخل الرحلة.", false); }
        // Only an applied item is counted, plays the purchase sound and refreshes the HUD.
        if (applied) { sink.stat("items_used", 1); lis.sound(R.raw.sfx_buy_ok); lis.stateChanged(); }
        return applied;
    }

    /** Items that can be used mid-trip. */
    public static boolean isUsableInRun(String key) {
        // Must accept the same keys that useItem applies.
        return "shield".equals(key) || "x2".equals(key) || "fix".equals(key) || "fuel".equals(key);
    }

    /* ---------------- player controls ---------------- */

    /** Set the target speed, clamped to 0..speedLimit+30 km/h. */
    public void setTarget(double kmh) { target = Math.max(0, Math.min(level.speedLimit + 30, kmh)); lis.stateChanged(); }

    /** Starts the run: engine on and welcome briefing. */
    public void start() {
        engineOn = true;
        lis.voiceClip("ai_wel_hello", "أهلًا بكم في محاكاة سائق الباص. أنا المشرف على الخط.");
        lis.speak(level.spokenBrief(), false);
        lis.event("انطلق بأمان", 0xFFFFD400);
        lis.stateChanged();
    }

    public void accelerate() {
        // The departure sound plays on a press from standstill and is re-armed by updatePhysics
        // once speed and target both fall below 1 km/h.
        if (finished) return;
        // departure cue when pulling away from standstill
        if (engineOn && speed < 2 && target < 2 && !departPlayed) { departPlayed = true; lis.sound(R.raw.sfx_depart); departReset = 0; }
        // Checked after the departure cue, so a press with the doors open can still play it.
        if (doorsOpen) { lis.speak("أغلق الأبواب أولًا.", true); lis.sound(R.raw.sfx_error); return; }
        // With the engine off, the first press only starts it and leaves target unchanged.
        if (!engineOn) { startEngine(); return; }
        double prev = target;
        // Each press adds 10 km/h scaled by the engine upgrade, capped 30 km/h above the limit.
        target = Math.min(level.speedLimit + 30, target + 10 * engineF);
        sink.stat("accel", 1); lis.sound(R.raw.sfx_click);
        // Warns only on the press that crosses the limit (limit 50: target 45 to 55 warns, 55 to
        // 65 does not). Speed announcement is skipped on that press.
        if (prev <= level.speedLimit && target > level.speedLimit) {
            lis.voiceClip("ai_warn_speeding", "تحذير، تجاوزت الحد الأقصى للسرعة.");
            lis.sound(R.raw.sfx_error);
        } else if (announceSpeed) {
            lis.speak("السرعة الحالية " + Ar.num((int) Math.round(speed)) + " كيلومتر في الساعة. الهدف " + Ar.num((int) target) + ".", true);
        }
        lis.stateChanged();
    }
    public void decelerate() {
        if (finished) return;
        // Fixed 10 km/h step, not scaled by any upgrade.
        target = Math.max(0, target - 10); sink.stat("decel", 1); lis.sound(R.raw.sfx_click);
        if (announceSpeed) lis.speak("خفضت السرعة. السرعة الجديدة " + Ar.num((int) Math.round(target)) + " كيلومتر في الساعة. سرعتك الآن " + Ar.num((int) Math.round(speed)) + ".", true);
        lis.stateChanged();
    }
    public void brake() {
        if (finished) return;
        // Only the target is zeroed; the real slowdown happens over following ticks in
        // updatePhysics, so the spoken speed is the speed before slowing.
        boolean hard = speed > 3; target = 0; sink.stat("brake", 1);
        lis.sound(hard ? R.raw.sfx_brake : R.raw.sfx_click);
        if (hard) lis.speak("فرملة بصوت هواء حقيقي. السرعة تنخفض إلى صفر، سرعتك الآن " + Ar.num((int) Math.round(speed)) + ".", false);
        else lis.speak("الباص متوقف بالفعل.", false);
        lis.stateChanged();
    }
    public void emergencyBrake() {
        if (finished) return;
        // Cuts speed at once by 18 km/h times the brake factor (50 becomes 32 at factor 1) and
        // costs 4 comfort.
        target = 0; speed = Math.max(0, speed - 18 * brakeF);
        comfort = Math.max(0, comfort - 4); sink.stat("emergency", 1);
        lis.sound(R.raw.sfx_brake_emergency);
        lis.speak("فرملة طوارئ! السرعة الآن " + Ar.num((int) Math.round(speed)) + " كيلومتر في الساعة.", true);
        lis.stateChanged();
    }
    public void toggleDoors() {
        if (finished) return;
        if (!doorsOpen) {
            // Trying to open above 2 km/h costs 8 safety and leaves the doors shut.
            if (speed > 2) {
                lis.speak("لا يمكن فتح الأبواب والباص يتحرك. توقف أولًا.", true);
                lis.sound(R.raw.sfx_error); safety = Math.max(0, safety - 8); return;
            }
            // A new open session clears the one-call limit for hail and boardHere.
            doorsOpen = true; doorSessionUsed = false; lis.sound(R.raw.sfx_door_open_clean);
            // Inside an unserved stop's zone boarding starts automatically from that stop's
            // waiting count; this does not use up the session's hail or boardHere.
            if (inZone && !stopDone[nextStop]) startBoarding(false);
            else lis.speak("الأبواب مفتوحة. يمكنك النداء على الركاب أو التحميل من أي مكان.", false);
            lis.stateChanged();
        } else {
            // Doors cannot close mid-boarding, which keeps finishBoarding's zone check meaningful.
            if (boardsOn) { lis.speak("الركاب ما زالوا يصعدون. انتظر لحظات.", true); lis.sound(R.raw.sfx_error); return; }
            doorsOpen = false; doorSessionUsed = false; lis.sound(R.raw.sfx_door_close_clean);
            lis.speak("الأبواب مغلقة. يمكنك الانطلاق.", false);
            lis.stateChanged();
        }
    }
    /** Calls waiting passengers to board while stopped with the doors open. */
    public void hailPassengers() {
        if (finished) return;
        // Hailing requires open doors and a near stop; it then uses up the door session.
        if (!doorsOpen) { lis.speak("زر النداء يعمل فقط بعد فتح الأبواب.", true); lis.sound(R.raw.sfx_error); return; }
        if (speed > 1.5) { lis.speak("توقف تمامًا قبل النداء.", true); return; }
        // only one call per door-open session
        if (doorSessionUsed) { lis.speak("ناديت على الركاب بالفعل في هذا التوقف. أغلق الأبواب ثم افتحها مرة أخرى إن أردت.", true); return; }
        doorSessionUsed = true;
        lis.voiceClip("ai_req_hail", "من يريد الصعود فليتقدم، الباص واقف الآن أمامكم.");
        // Base crowd is the per-stop count (at least 2) inside a stop zone, or half of it (at
        // least 1) elsewhere.
        int base = inZone ? Math.max(2, level.passengersPerStop) : Math.max(1, level.passengersPerStop / 2);
        // Capped by free seats. Example: per-stop 5, hail bonus 1, capacity 40, 38 aboard gives
        // min(6, 2) = 2.
        int gain = Math.min(base + hailB, Math.max(0, capacity - passengers));
        // Counts every call, including one that finds the bus full.
        stopsHailed++;
        sink.stat("hail_used", 1); sink.stat("hail_passengers", gain);
        if (gain > 0) {
            // Adds to any boarding already in progress instead of replacing it, still capped by
            // free seats.
            boardCount = Math.min(capacity - passengers, boardCount + gain);
            alightCount = Math.max(0, alightCount - 1);
            // Boarding time is 0.42 s per person moving, never under 1.2 s.
            boardingTimer = Math.max(1.2, (alightCount + boardCount) * 0.42);
            boardsOn = true;
            lis.event("نداء الركاب: " + gain + " في الطريق", 0xFF66E0FF);
            lis.speak("ناديت على الركاب، " + Ar.num(gain) + " يتقدمون الآن.", false);
        } else lis.speak("الباص ممتلئ، لا مكان لركاب جدد.", true);
        lis.stateChanged();
    }

    /**
     * Sets how many leave and board and how long it takes; finishBoarding later applies the counts
     * when the timer runs out in updateStops.
     */
    private void startBoarding(boolean anywhere) {
        boardsOn = true; if (anywhere) sink.stat("board_anywhere", 1);
        // Between 20% and 60% of riders leave; with 10 aboard and a draw of 0.5 that is
        // round(10*0.4) = 4.
        alightCount = (int) Math.round(passengers * (0.2 + rnd.nextDouble() * 0.4));
        int onboard = Math.max(0, passengers - alightCount);
        // Free seats are counted after the alighting riders leave.
        int free = Math.max(0, capacity - onboard);
        // A stop boards its waiting count; roadside boarding takes half the per-stop count, at
        // least 1. Both are limited by free seats.
        boardCount = Math.min(anywhere ? Math.max(1, level.passengersPerStop / 2) : stopWaiting[nextStop], free);
        // 0.42 s per person. With nobody moving the timer is 0, and boarding finishes on the next
        // tick.
        boardingTimer = (alightCount + boardCount) * 0.42;
        lis.sound(R.raw.sfx_board);
        lis.speak((anywhere ? "تحميل من الطريق: نزول " : "المحطة " + stopNames[nextStop] + ". نزول ") + Ar.num(alightCount) + " وصعود " + Ar.num(boardCount), true);
        lis.event("صعود ونزول الركاب", 0xFF66E0FF);
    }

    /** Board passengers "anywhere" (stopping on the road). */
    public void boardHere() {
        if (finished) return;
        if (!doorsOpen) { lis.speak("افتح الأبواب أولًا للتحميل.", true); lis.sound(R.raw.sfx_error); return; }
        if (speed > 1.5) { lis.speak("توقف تمامًا أولًا.", true); return; }
        if (boardsOn) { lis.speak("الصعود جارٍ بالفعل.", false); return; }
        // one boarding per door-open session
        if (doorSessionUsed) { lis.speak("تم التحميل في هذا التوقف بالفعل.", true); return; }
        doorSessionUsed = true;
        // Boards as roadside when outside a zone or at a stop already served; inside an unserved
        // stop's zone it boards that stop and can mark it served.
        startBoarding(!inZone || stopDone[nextStop]);
        lis.stateChanged();
    }
    public void horn() {
        if (finished) return;
        // a purchased horn sound overrides the rotating set
        int variant = sink.hornSound();
        if (variant != 0) lis.sound(variant);
        else {
            int[] horns = {R.raw.sfx_horn, R.raw.sfx_horn_truck, R.raw.sfx_horn_car, R.raw.sfx_horn_air};
            lis.sound(horns[hornIndex % horns.length]);
        }
        // Advances even when a purchased horn is playing.
        hornIndex++;
        sink.stat("horn", 1);
        lis.speak("آلة التنبيه.", false);
        // clears a nearby pedestrian and a stopped vehicle ahead
        for (int i = 0; i < hzPos.length; i++)
            if (hzType[i] == HZ_PEDESTRIAN && !hzResolved[i]
                    && pos > hzPos[i] - (variant != 0 ? 105 : 70) && pos < hzPos[i] + 20) {
                // Clears a pedestrian from 70 m before (105 m with a purchased horn) to 20 m past
                // it, with no comfort gain or dodge stat.
                hzResolved[i] = true; lis.speak("انتبه المار، أحسنت.", false);
            }
        // A stopped vehicle within 50 m switches to waving the bus past; updateAhead returns it to
        // moving when its timer runs out.
        if (aheadActive && aheadState == 1 && aheadPos - pos < 50) { aheadState = 3; lis.speak("زمّرت للباص الذي أمامك، أشّر لك بالمرور.", false); }
    }
    /**
     * Not gated on finished, so it still works after the level ends.
     */
    public void toggleLights() { lightsOn = !lightsOn; if (lightsOn) sink.stat("lights_on", 1); lis.sound(R.raw.sfx_click); lis.speak(lightsOn ? "الأنوار مضاءة." : "الأنوار مطفأة.", false); lis.stateChanged(); }

    public void refuel() {
        if (finished) return;
        // The bus must be nearly stopped, and a tank above 99% is treated as full.
        if (speed > 1.0) { lis.speak("توقف لتعبئة الوقود.", true); return; }
        if (fuel > 99) { lis.speak("الوقود ممتلئ.", false); return; }
        // Costs 0.3 per missing percent; refilling from 40% costs 18.
        double need = (100 - fuel) * 0.3;
        if (money < need) {
            lis.speak("رصيدك لا يكفي لتعبئة الوقود، تحتاج " + Ar.num((int) Math.ceil(need)) + " جنيهًا ورصيدك " + Ar.num((int) Math.max(0, money)) + ".", true);
            lis.sound(R.raw.sfx_buy_fail);
            return;
        }
        // Paid from the run's money, which is what succeed or fail later pays out.
        money -= need; fuel = 100; outOfFuel = false; sink.stat("fuel_fills", 1); sink.stat("money_spent", (long) need);
        lis.sound(R.raw.sfx_chime);
        lis.speak("تمت تعبئة الوقود. التكلفة " + Ar.num((int) need) + " جنيهًا.", true); lis.stateChanged();
    }
    public void repair() {
        if (finished) return;
        if (speed > 1.0) { lis.speak("توقف لإصلاح الباص.", true); return; }
        if (damage <= 0) { lis.speak("الباص سليم تمامًا.", false); return; }
        // 2.5 per damage point; 28 damage costs 70.
        double cost = damage * 2.5;
        if (money < cost) {
            lis.speak("رصيدك لا يكفي لإصلاح الباص، التكلفة " + Ar.num((int) Math.ceil(cost)) + " جنيهًا ورصيدك " + Ar.num((int) Math.max(0, money)) + ".", true);
            lis.sound(R.raw.sfx_buy_fail);
            return;
        }
        // Also restores 15 safety, capped at 100.
        money -= cost; damage = 0; safety = Math.min(100, safety + 15); sink.stat("repairs", 1); sink.stat("money_spent", (long) cost);
        lis.sound(R.raw.sfx_chime);
        lis.speak("تم إصلاح الباص. التكلفة " + Ar.num((int) cost) + " جنيهًا.", true); lis.stateChanged();
    }

    public void startEngine() {
        // No-op if already running, so it cannot replay the start sound.
        if (engineOn) return; engineOn = true;
        lis.sound(R.raw.eng_start);
        lis.speak("تم تشغيل المحرك.", false); lis.stateChanged();
    }

    /**
     * Only stops tick; control methods still act while paused.
     */
    public void pause(boolean p) { paused = p; }

    /** Accept the open ride request. */
    public void acceptRequest() {
        // Clearing paused resumes the run that updateRequests paused when the popup opened.
        if (!requestActive) return;
        requestAccepted = true; requestPopupOpen = false; paused = false;
        sink.stat("req_accepted", 1);
        lis.voiceClip("ai_req_accepted", "تم قبول الطلب، سأدلك على مكان النزول.");
        // Shows the tracker at once; tick keeps it updated afterward.
        lis.requestTracking(true, "تتبع طلب النزول", (int) Math.max(0, requestTarget - pos));
        lis.stateChanged();
    }

    /** Reject the open ride request: penalty, no passenger dropped. */
    public void rejectRequest() {
        if (!requestActive) return;
        // Does not set requestDone, so a new request can still spawn after nextRequestAt.
        requestActive = false; requestAccepted = false; requestPopupOpen = false; paused = false;
        penaltyPoints += 6;
        sink.stat("req_rejected", 1);
        lis.voiceClip("ai_req_rejected", "تم رفض الطلب، أكمل خطك.");
        lis.requestTracking(false, "", 0); lis.stateChanged();
    }
    /** True while the ride-request popup is waiting for Accept/Reject. */
    public boolean isRequestPopupOpen() { return requestPopupOpen; }

    public int pendingTurnIndex() {
        // Picks the unresolved turn with the smallest signed distance, keeping turns up to 35 m
        // behind. A turn 30 m behind therefore wins over one 100 m ahead; returns -1 when none is
        // left.
        int best = -1; double bestDist = 1e9;
        for (int i = 0; i < turnPos.length; i++) {
            if (turnDone[i] || turnMissed[i]) continue;
            double d = turnPos[i] - pos;
            if (d < -35) continue;
            if (d < bestDist) { bestDist = d; best = i; }
        }
        return best;
    }

    /** True when a pending turn is within 165 m and the navigation panel should show. */
    public boolean turnPanelVisible() {
        // With navigation off the panel never shows, so turn() always takes the wrong-time branch.
        if (!navOn) return false;
        int i = pendingTurnIndex();
        // Shows within 165 m ahead and also for a pending turn just passed, since its negative
        // distance is also at most 165.
        return i >= 0 && (turnPos[i] - pos) <= 165;
    }

    /** Metres to the next required turn, or 0 if none pending. */
    public double turnDistance() { int i = pendingTurnIndex(); return i >= 0 ? Math.max(0, turnPos[i] - pos) : 0; }
    /** Direction index of the next required turn, -1 if none. */
    public int turnDir() { int i = pendingTurnIndex(); return i < 0 ? -1 : turnDir[i]; }

    /** Spoken prompt for the open panel: direction and distance. */
    public String turnPrompt() {
        int i = pendingTurnIndex();
        if (i < 0) return "لا يوجد انعطاف مطلوب الآن";
        return DIR_NAMES[turnDir[i]] + " بعد " + Ar.meters((int) Math.max(0, turnPos[i] - pos));
    }

    /** End-of-level route summary of correct, wrong and missed turns. */
    public String turnsSummary() {
        return "انعطافات صحيحة " + Ar.num(turnsCorrect) + "، خاطئة " + Ar.num(turnsWrongCount) + "، فائتة " + Ar.num(turnsMissedCount) + "، من أصل " + Ar.num(turnPos.length) + ". ";
    }

    /** User confirmed the direction in the panel. */
    public void turn(int requestedDir) {
        // Turns are confirmed only through this method; driving past does not take a turn.
        if (finished) return;
        int i = pendingTurnIndex();
        // Pressing with no panel showing counts as a wrong turn and costs 5 points but resolves no
        // junction.
        if (i < 0 || !turnPanelVisible()) {
            // wrong time entirely — counts as a wrong turn attempt
            turnsWrongCount++; sink.stat("turns_wrong", 1); penaltyPoints += 5;
            lis.sound(R.raw.sfx_wrong); lis.voiceClip("ai_turn_none", "لا يوجد انعطاف مطلوب الآن.");
            lis.speak("لا يوجد انعطاف مطلوب الآن. استمر في الاتجاه الحالي.", true); lis.stateChanged();
            return;
        }
        sink.stat("turns_total", 1);
        // Signed distance to the junction; the speed check below uses the speed before it is
        // capped.
        double d = turnPos[i] - pos;
        double entrySpeed = speed;
        if (requestedDir == turnDir[i]) {
            turnDone[i] = true; turnsCorrect++;
            sink.stat("turns_correct", 1);
            // A correct turn pays 6 plus the tier, caps speed at 32 km/h and adds 2 comfort.
            money += (6 + level.tier); score += 25; speed = Math.min(speed, 32); comfort = Math.min(100, comfort + 2);
            lis.sound(R.raw.sfx_turn); lis.voiceClip("ai_turn_correct", "تمام، الاتجاه صح، أحسنت."); lis.event("انعطاف صحيح", 0xFF69F0AE);
            // Reward is kept even when taken fast; above 55 km/h it only adds a spoken caution.
            if (entrySpeed > 55) lis.speak("الانعطاف سريع، خفف السرعة في المرات القادمة.", true);
        } else {
            turnDone[i] = true; turnsWrongCount++;
            sink.stat("turns_wrong", 1);
            // A wrong direction still resolves the junction, costs 15 points and 5 safety, and
            // caps speed at 25 km/h.
            penaltyPoints += 15; safety = Math.max(0, safety - 5); speed = Math.min(speed, 25);
            lis.sound(R.raw.sfx_wrong); lis.voiceClip("ai_turn_wrong", "الاتجاه غلط، كان المطلوب " + DIR_NAMES[turnDir[i]] + ".");
            lis.speak("اتجاه خاطئ. كان المطلوب " + DIR_NAMES[turnDir[i]] + ". خذ بالك في الانعطاف القادم.", true); lis.event("انعطاف خاطئ", 0xFFFF5252);
        }
        // clamp the position to just past the junction
        if (d > 0) pos = Math.min(pos, turnPos[i] + 1);
        lis.stateChanged();
    }

    /** Event-driven navigation voicing + missed-turn detection. */
    private void updateNav(double dt) {
        // Warnings and missed-turn detection both depend on the nav setting; with it off turns are
        // never warned about or counted as missed.
        if (!navOn) return;
        if (turnPos.length == 0) return;
        for (int i = 0; i < turnPos.length; i++) {
            if (turnDone[i] || turnMissed[i]) continue;
            double d = turnPos[i] - pos;
            // Early warning once per turn inside 150 m; right and left use recorded clips, the
            // other two are spoken with the distance.
            if (!turnWarned[i] && d <= 150 && d > 0) {
                turnWarned[i] = true; lis.sound(R.raw.sfx_chime);
                if (turnDir[i] == DIR_RIGHT)      lis.voiceClip("ai_turn_warn_right", "خذ بالك، انعطف يمينًا بعد قليل.");
                else if (turnDir[i] == DIR_LEFT) lis.voiceClip("ai_turn_warn_left", "خذ بالك، انعطف شمالًا بعد قليل.");
                else lis.speak("خذ بالك، المطلوب " + DIR_NAMES[turnDir[i]] + " بعد " + Ar.meters((int) d) + ".", true);
                lis.event("انعطاف " + DIR_NAMES[turnDir[i]] + " بعد " + (int) d + " متر", 0xFF66E0FF);
            }
            // Second prompt once per turn inside 40 m.
            if (!turnNowSpoken[i] && d <= 40 && d > 0) {
                turnNowSpoken[i] = true;
                if (turnDir[i] == DIR_RIGHT) lis.voiceClip("ai_turn_right", "انعطف يمينًا الآن.");
                else if (turnDir[i] == DIR_LEFT) lis.voiceClip("ai_turn_left", "انعطف شمالًا الآن.");
                else if (turnDir[i] == DIR_STRAIGHT) lis.voiceClip("ai_turn_straight", "كمل طوالي على طول.");
                else lis.voiceClip("ai_turn_back", "ارجع لورا فورًا.");
            }
            // More than 30 m past an unconfirmed turn marks it missed and costs 12 points.
            if (d < -30) { // passed without choosing/confirming
                turnMissed[i] = true; turnsMissedCount++;
                sink.stat("turns_missed", 1);
                penaltyPoints += 12; lis.sound(R.raw.sfx_wrong);
                lis.speak("فوّتت الانعطاف " + DIR_NAMES[turnDir[i]] + ". خذ بالك في المرة القادمة.", true);
                lis.event("انعطاف فائت", 0xFFFFAB40);
            }
        }
        // speed gate while the panel is open
        if (turnPanelVisible() && speed > 55 && !navSpeedWarned) {
            // Plays once per panel showing while the bus is above 55 km/h.
            navSpeedWarned = true; lis.speak("سرعتك عالية قبل الانعطاف، خفف السرعة.", true);
        }
        // Re-arms the warning once the panel closes, so the next turn can warn again.
        if (!turnPanelVisible()) navSpeedWarned = false;
    }

    /* departure cue state */
    private boolean departPlayed = false; private double departReset = 0;

    /** Spoken status summary of the run. */
    public String statusSpeech() {
        // Builds the spoken status from live fields; optional parts (request, turn, shield, x2,
        // time) appear only when active.
        StringBuilder b = new StringBuilder("السرعة ");
        b.append(Ar.num((int) Math.round(speed))).append(" كيلومتر في الساعة. ");
        if (nextStop < stopPos.length) {
            b.append("المحطة القادمة ").append(stopNames[nextStop]).append(" بعد ").append(Ar.meters(nextStopDistance())).append(". ");
        } else b.append("لا توجد محطات متبقية. ");
        b.append("الركاب ").append(Ar.num(passengers)).append(" من ").append(Ar.num(capacity));
        b.append(". الوقود ").append(Ar.num((int) fuel)).append(" بالمئة. السلامة ").append(Ar.num(safety));
        b.append("، الراحة ").append(Ar.num(comfort)).append("، سلامة الهيكل ").append(Ar.num(100 - damage)).append(" بالمئة. ");
        if (requestActive && requestAccepted) b.append("طلب نزول متتبع، باقي ").append(Ar.meters((int) Math.max(0, requestTarget - pos))).append(". ");
        // Guarded by turnPanelVisible, so pendingTurnIndex is non-negative here.
        if (turnPanelVisible()) b.append("الانعطاف المطلوب ").append(DIR_NAMES[turnDir[pendingTurnIndex()]]).append(" بعد ").append(Ar.meters((int) turnDistance())).append(". ");
        if (shieldOn) b.append("درع الرحلة مفعّل. ");
        if (x2On) b.append("أرباح الرحلة مضاعفة. ");
        if (timeLimit > 0) b.append("الوقت المتبقي ").append(Ar.time(timeLeft())).append(". ");
        b.append("النقاط ").append(Ar.num(score)).append(".");
        return b.toString();
    }

    /** Spoken hint for what to do next. */
    public String hintSpeech() {
        // Checks run in priority order: an open popup, an accepted request, boarding and open
        // doors come before turn and stop advice.
        if (finished) return "انتهى المستوى.";
        if (requestPopupOpen) return "هناك طلب نزول ينتظر قرارك: اقبل أو ارفض.";
        if (requestActive && requestAccepted) return "توجه إلى مكان النزول، باقي " + Ar.meters((int) Math.max(0, requestTarget - pos)) + ".";
        if (boardsOn) return "الركاب يصعدون وينزلون، انتظر ثم أغلق الأبواب.";
        if (doorsOpen) return "الأبواب مفتوحة. يمكنك النداء على الركاب أو الضغط على الأبواب للإغلاق.";
        if (turnPanelVisible()) {
            int i = pendingTurnIndex();
            double d = turnPos[i] - pos;
            // Over 90 m says prepare, over 30 m says slow down, otherwise turn now.
            if (d > 90) return "استعد للانعطاف " + DIR_NAMES[turnDir[i]] + " بعد " + Ar.meters((int) d) + ".";
            if (d > 30) return "اقتربت من الانعطاف، خفف السرعة واستعد للانعطاف " + DIR_NAMES[turnDir[i]] + ".";
            return "انعطف " + DIR_NAMES[turnDir[i]] + " الآن.";
        }
        if (nextStop < stopPos.length) {
            double d = stopPos[nextStop] - pos;
            // Stop advice changes at 120 m and 25 m, then depends on whether the bus has stopped.
            if (d > 120) return "استمر في القيادة، المحطة القادمة بعد " + Ar.meters((int) d) + ".";
            if (d > 25) return "اقتربت من المحطة، ابدأ تخفيف السرعة.";
            if (speed > 1.0) return "توقف الآن في المحطة.";
            return "اضغط الأبواب لفتحها ثم النداء على الركاب.";
        }
        return "تابع حتى نهاية الخط.";
    }

    /* ---------------- main loop ---------------- */

    public void tick(double dt) {
        // Nothing advances while paused or after the end, including elapsed time and the timer.
        if (paused || finished) return;
        elapsed += dt;
        // Physics runs first, so every later step sees this tick's position and speed.
        updatePhysics(dt);
        updateStops(dt);
        updateNav(dt);
        updateLights();
        updateHazards(dt);
        updateAhead(dt);
        updateRequests(dt);
        updateSystems(dt);
        // Score is rebuilt after all updates so the end checks and succeed use this tick's values.
        updateScore();
        // Sent every tick so the tracker distance follows the bus.
        lis.requestTracking(requestActive && requestAccepted, "طلب نزول عند المسافة المطلوبة", (int) Math.max(0, requestTarget - pos));
        // End checks run in this order, so running out of time on the tick that reaches the end
        // counts as a failure.
        if (timeLimit > 0 && elapsed >= timeLimit) { fail("انتهى الوقت المحدد للرحلة."); return; }
        if (safety <= 0) { fail("حادث خطير، انتهت المحاولة."); return; }
        if (damage >= 100) { fail("تلف الباص تمامًا بسبب الحوادث."); return; }
        // Success needs the bus 40 m beyond the route length.
        if (pos >= level.distanceM + 40) { succeed(); return; }
    }

    private void updatePhysics(double dt) {
        // Re-arms the departure sound used by accelerate once the bus is at rest.
        if (speed < 1 && target < 1) departPlayed = false;
        // Open doors or an empty tank override any target each tick, so accelerate cannot move the
        // bus.
        if (doorsOpen || outOfFuel) target = 0;
        double a; // desired acceleration in m/s²
        double diff = target - speed;
        // Load cuts acceleration by up to 30%; 20 of 40 seats filled with engine factor 1 gives
        // 1.15*0.85 = 0.98 m/s².
        if (diff > 0.2) a = 1.15 * engineF * (1.0 - (passengers * 0.3 / capacity));
        else if (diff < -0.2) a = -2.4 * brakeF;
        else a = 0;
        // Near standstill, braking is softened to 1 m/s² times the brake factor.
        if (speed < 0.5 && diff < 0) a = -1.0 * brakeF;
        // Engine off always coasts down at 1.2 m/s², whatever the target.
        if (!engineOn) a = -1.2;
        // gentle ease-off while holding the target speed
        if (Math.abs(diff) < 0.5 && speed > 0) speed = Math.max(0, speed - 0.35 * dt);
        // Converts m/s² to km/h per second; at -2.4 and dt 0.1 speed drops by about 0.86 km/h.
        speed += a * 3.6 * dt;                 // m/s² → km/h per tick
        // Speed is kept between 0 and 130 km/h.
        if (speed < 0) speed = 0; if (speed > 130) speed = 130;
        // Normal braking is -2.4 times the brake factor, so this only triggers above a factor of
        // about 1.46; at 1.5 it costs round(3.6*1.6) = 6 comfort.
        if (a < -3.5 && speed > 8) comfort = Math.max(0, comfort - (int) Math.round(-a * 1.6));
        double mps = speed / 3.6;
        pos += mps * dt;
        if (engineOn) {
            // Use grows with speed plus a small extra while accelerating; at 50 km/h,
            // accelerating, dt 1 and tank factor 1 that is 0.115% per second.
            double use = (0.006 + speed * 0.0021 + (diff > 0 ? 0.004 : 0)) * dt / tankF;
            fuel = Math.max(0, fuel - use);
            // Empty tank stops the engine once; only refuel or the fuel item clears outOfFuel.
            if (fuel <= 0 && !outOfFuel) { outOfFuel = true; engineOn = false; lis.sound(R.raw.sfx_error); lis.voiceClip("ai_ev_nofuel", "نفد الوقود! توقف ثم عبّئ الخزان."); lis.event("نفد الوقود", 0xFFFF5252); }
            if (fuel < 25 && fuelWarned > 25) { fuelWarned = fuel; lis.voiceClip("ai_ev_lowfuel", "تحذير: الوقود أقل من خمسة وعشرين بالمئة."); }
        }
        // speeding violation accrual
        if (speed > level.speedLimit + 4) {
            // Speeding more than 4 km/h over the limit accrues time; every 2.6 s adds a violation
            // and 12 points, and the timer drains when back under.
            speedingTimer += dt;
            if (speedingTimer > 2.6) { speedingTimer = 0; violations++; sink.stat("violations", 1); penaltyPoints += 12; lis.sound(R.raw.sfx_error); lis.voiceClip("ai_warn_speeding", "أنت تتجاوز السرعة المسموحة! خفف السرعة."); }
        } else speedingTimer = Math.max(0, speedingTimer - dt);

        // speed rounded down to the nearest 10 km/h
        lastSpokenSpeed = ((int) Math.round(speed) / 10) * 10;
    }

    private void updateStops(double dt) {
        // Handles the active stop's approach prompts, zone entry and exit, then counts down any
        // boarding in progress.
        if (nextStop < stopPos.length) {
            double d = stopPos[nextStop] - pos;
            // Approach distance grows with speed, clamped to 75..145 m; at 30 km/h it is 55 + 78 =
            // 133 m.
            double approach = 55 + speed * 2.6; if (approach < 75) approach = 75; if (approach > 145) approach = 145;
            // Held back for the first 6 s and the first 90 m so the start briefing is not talked
            // over.
            if (!approachAnnounced && elapsed > 6 && pos > 90 && d <= approach && d > 0) {
                approachAnnounced = true; lis.sound(R.raw.sfx_chime);
                lis.voiceClip("ai_st_approach", "اقتربنا من محطة " + stopNames[nextStop] + ". ابدأ التوقف بهدوء.");
                lis.event("المحطة القادمة: " + stopNames[nextStop], 0xFF66E0FF);
            }
            // Stop-now prompt only if still moving above 2 km/h within 45 m.
            if (!stopNowAnnounced && d <= 45 && d > 0 && speed > 2) { stopNowAnnounced = true; lis.voiceClip("ai_st_stopnow", "اقتربت من المحطة، اضغط فرامل للتوقف."); }
            // The zone runs from 20 m before the stop to 18 m past it.
            boolean inside = d <= 20 && d >= -18;
            // Entering the zone already stopped with the doors shut also prompts the player to
            // open them.
            if (inside && !inZone) { inZone = true; if (speed < 2 && !doorsOpen) { lis.voiceClip("ai_st_stopped", "أنت في المحطة. اضغط زر الأبواب لفتحها."); lis.sound(R.raw.sfx_chime); } }
            else if (!inside && inZone) {
                // Leaving forward past an unserved stop moves on to the next one; it counts as
                // missed only if no boarding is in progress. Leaving backward just clears inZone.
                if (!stopDone[nextStop] && d < -18) {
                    if (!boardsOn) { missed++; penaltyPoints += 18; sink.stat("stops_missed", 1); lis.sound(R.raw.sfx_error); lis.speak("فوّتت المحطة " + stopNames[nextStop] + "! اعتنِ بالمحطة القادمة.", true); lis.event("فوّتت محطة", 0xFFFF5252); }
                    nextStop++; stopNowAnnounced = false; approachAnnounced = false; inZone = false;
                    if (nextStop < lightPos.length) lightAnnounced[nextStop] = false;
                } else inZone = false;
            }
        }
        // Boarding keeps counting down even if the bus leaves the zone; finishBoarding then skips
        // the served mark.
        if (boardsOn) {
            boardingTimer -= dt;
            if (boardingTimer <= 0) finishBoarding();
        }
    }

    private void finishBoarding() {
        // Applies the counts set by startBoarding or hail and pays for each boarder.
        boardsOn = false;
        passengers = Math.max(0, passengers - alightCount + boardCount);
        totalBoarded += boardCount;
        // Fare is 3 plus half the tier per boarder; six boarders at tier 4 earn 30.
        money += boardCount * (3 + level.tier * 0.5);
        sink.addPassengers(boardCount); sink.stat("boarded", boardCount); sink.stat("alighted", alightCount);
        sink.statMaxOf("max_passengers", passengers);
        comfort = Math.min(100, comfort + 2);
        lis.sound(R.raw.sfx_coin); lis.sound(R.raw.sfx_scanner);
        lis.speak("صعد " + Ar.num(boardCount) + " راكبًا ونزل " + Ar.num(alightCount) + "، والركاب الآن " + Ar.num(passengers) + ".", true);
        lis.voiceClip("ai_boarding_done_full", "تم الصعود والنزول، أغلق الأبواب وانطلق.");
        lis.event("تمت خدمة " + boardCount + " راكبًا", 0xFF69F0AE);
        // Done counts are cleared so a later hail starts from nobody rather than re-boarding them.
        boardCount = 0; alightCount = 0;
        // mark this stop served if we were in its zone still (not if "anywhere")
        if (inZone && nextStop < stopPos.length && !stopDone[nextStop]) { served++; sink.stat("stops_served", 1); stopDone[nextStop] = true; nextStop++; }
        // inZone is cleared even while inside the zone; the next updateStops sees the bus inside
        // and sets it again for the new active stop.
        stopNowAnnounced = false; approachAnnounced = false; inZone = false;
        lis.stateChanged();
    }

    private void updateLights() {
        // Announces each light once and scores a red-light crossing once, then retires the light.
        for (int i = 0; i < lightPos.length; i++) {
            // Retired lights carry -1 and are skipped.
            if (lightPos[i] < 0) continue;
            double d = lightPos[i] - pos;
            // Announcement fires once inside 150 m, naming red with a clip and otherwise speaking
            // the distance.
            if (!lightAnnounced[i] && d > 0 && d < 150) {
                lightAnnounced[i] = true;
                int s = lightState(i);
                if (s == 2) lis.voiceClip("ai_warn_redlight", "إشارة مرور أمامك، الإشارة حمراء.");
                else lis.speak("إشارة مرور بعد " + Ar.meters((int) d) + ".", true);
            }
            // Fires when the light lies between the current position and where the bus was a tenth
            // of a second earlier at its current speed.
            if (pos >= lightPos[i] && (pos - speed * 0.1/3.6) <= lightPos[i]) {
                int s = lightState(i);
                // Only red above 6 km/h is a violation; amber and green pass freely.
                if (s == 2 && speed > 6) { violations++; sink.stat("violations", 1); penaltyPoints += 15; lis.sound(R.raw.sfx_error); lis.voiceClip("ai_safe_red_violation", "تجاوزت الإشارة الحمراء! هذا خطر كبير."); lis.event("تجاوز إشارة حمراء", 0xFFFF5252); }
                lightPos[i] = -1;
            }
        }
    }

    /** 0 green, 1 amber, 2 red — cycle of 20 s (10 green / 3 amber / 7 red). */
    public int lightState(int i) {
        // With elapsed 35 and offset 4, (39 % 20) = 19 falls in the red phase.
        double c = (elapsed + lightOffset[i]) % 20.0;
        return c < 10 ? 0 : c < 13 ? 1 : 2;
    }

    private void updateHazards(double dt) {
        // Triggers each hazard once it enters sensor range, then resolves it as dodged, crashed or
        // failed.
        for (int i = 0; i < hzPos.length; i++) {
            if (hzResolved[i]) continue;
            double d = hzPos[i] - pos;
            // Sensor range is the larger of 75 m and 1.9 m per km/h, plus the sensor bonus, plus
            // 70% of the vision bonus on levels needing lights; at 60 km/h with no bonuses it is
            // 114 m.
            double sensor = Math.max(75, speed * 1.9) + sensorB + (level.needsLights() ? visionB * 0.7 : 0);
            if (!hzTriggered[i] && d <= sensor && d > 0) {
                hzTriggered[i] = true;
                // Window is the level minimum, or speed/9 when longer; at 60 km/h that is 6.7 s.
                hzTimer[i] = Math.max(hzWindow[i], speed / 9.0);
                switch (hzType[i]) {
                    case HZ_PEDESTRIAN: lis.voiceClip("ai_warn_pedestrian", "تحذير! طفل يعبر الطريق أمامك."); break;
                    case HZ_CYCLIST: lis.sound(R.raw.sfx_bell); lis.voiceClip("ai_warn_cyclist", "تحذير! دراجة هوائية أمامك."); break;
                    case HZ_AMBULANCE: lis.sound(R.raw.sfx_siren); lis.voiceClip("ai_warn_ambulance", "إسعاف قادم من الخلف."); break;
                    case HZ_SUDDEN_STOP: lis.sound(R.raw.sfx_error); lis.speak("السيارة أمامك توقفت فجأة! اضغط الفرامل.", true); break;
                    case HZ_ROADWORK: lis.sound(R.raw.sfx_impact); lis.voiceClip("ai_warn_roadwork", "أعمال طرق أمامك!"); break;
                    case HZ_POTHOLE: lis.sound(R.raw.sfx_impact); lis.voiceClip("ai_warn_pothole", "حفرة كبيرة أمامك!"); break;
                    default: lis.voiceClip("ai_warn_radar", "رادار سرعة أمامك! التزم بالحد الأقصى.");
                }
                lis.event("موقف مفاجئ!", 0xFFFF5252);
            }
            if (hzTriggered[i] && !hzResolved[i]) {
                hzTimer[i] -= dt;
                // resolved safely once the actual speed is at or below the hazard's limit
                if (speed <= hazardSpeedLimit(hzType[i])) {
                    // Being at or under the hazard's limit resolves it even on the tick it
                    // triggers.
                    hzResolved[i] = true; comfort = Math.min(100, comfort + 2); sink.stat("hazards_dodged", 1); lis.speak("أحسنت، تجنبت الخطر.", false); lis.event("تم تجنب الخطر", 0xFF69F0AE);
                } else if (hzTimer[i] <= 0) {
                    // When the window runs out above the limit, the hazard resolves either as a
                    // crash or as a penalty.
                    hzResolved[i] = true;
                    // Only pedestrian, sudden stop and cyclist can crash, and only above 35 km/h;
                    // other types and slower speeds cost 8 safety, 6 comfort and 20 points.
                    boolean crash = (hzType[i] == HZ_PEDESTRIAN || hzType[i] == HZ_SUDDEN_STOP || hzType[i] == HZ_CYCLIST) && speed > 35;
                    if (crash) { registerCrash(28); }
                    else { safety = Math.max(0, safety - 8); comfort = Math.max(0, comfort - 6); penaltyPoints += 20; sink.stat("hazards_failed", 1); lis.sound(R.raw.sfx_error); lis.voiceClip("ai_safe_late_brake", "لم تخفف السرعة في الوقت المناسب."); lis.event("موقف لم يُتجنب", 0xFFFFAB40); }
                }
            }
        }
    }

    private void registerCrash(int sev) {
        // A collision is counted even when the shield absorbs it, so it still affects the score
        // and star rating.
        collisions++;
        if (shieldOn) {
            // The shield is spent on the first crash: no damage, speed cut to 40%.
            shieldOn = false; sink.stat("shield_saves", 1); speed = Math.max(0, speed * 0.4);
            lis.sound(R.raw.sfx_chime); lis.speak("درع الرحلة امتص الحادث. الهيكل سليم تمامًا.", true); lis.event("الدرع حمى الباص", 0xFF69F0AE);
            return;
        }
        sink.stat("crashes", 1); sink.stat("damage_total", Math.max(4, (int) (sev * armor)));
        // Damage is severity times armor, never under 4; severity 28 with armor 0.5 gives 14, with
        // 0.1 it gives 4.
        int dmg = (int) Math.max(4, sev * armor);
        damage = Math.min(100, damage + dmg);
        // Safety loses 110% of severity and comfort half of it; severity 28 costs 30 safety and 14
        // comfort.
        safety = Math.max(0, safety - (int) (sev * 1.1));
        comfort = Math.max(0, comfort - sev / 2);
        // Speed drops to 20% and the target is zeroed, so the player has to accelerate again.
        speed = Math.max(0, speed * 0.2); target = 0;
        lis.sound(R.raw.sfx_glass);
        lis.sound(R.raw.sfx_impact);
        lis.vibrateCrash();
        lis.voiceClip("ai_safe_crash", "حادث! السلامة أهم من السرعة.");
        lis.speak("تلف الهيكل " + Ar.num(damage) + " بالمئة. أصلح الباص عند التوقف.", true);
        lis.event("حادث! تلف " + damage + "%", 0xFFFF5252);
    }

    /** Speed (km/h) the bus must get down to before each hazard's window runs out. */
    private double hazardSpeedLimit(int type) {
        // Radar uses the level speed limit, so a radar is cleared at once if the bus is already
        // within it.
        switch (type) {
            case HZ_PEDESTRIAN: return 12;
            case HZ_CYCLIST: return 18;
            case HZ_POTHOLE: return 28;
            case HZ_ROADWORK: return 20;
            case HZ_SUDDEN_STOP: return 15;
            case HZ_AMBULANCE: return 20;
            default: return level.speedLimit; // radar: the level's speed limit
        }
    }

    /** Vehicle ahead: spawns, stops and honks, honks, or waves the bus past. */
    private void updateAhead(double dt) {
        // Runs one vehicle at a time: spawn, timed behaviour changes, movement, then collision and
        // despawn checks.
        if (!aheadActive) {
            // No vehicle spawns within 120 m of the end.
            if (pos > aheadSpawnAt && pos < level.distanceM - 120) {
                // Spawns 90 to 159 m ahead at 20 to 44 km/h, with its first decision after 6 to 13
                // s; aheadType 1 gets bus sounds and wording.
                aheadActive = true; aheadPos = pos + 90 + rnd.nextInt(70);
                aheadSpeed = 20 + rnd.nextInt(25); aheadTimer = 6 + rnd.nextInt(8); aheadState = 0;
                aheadType = rnd.nextInt(3);
            }
        }
        if (!aheadActive) return;
        aheadTimer -= dt;
        // On each timeout a moving vehicle stops and honks, only honks, waves the bus past or does
        // nothing (one in four each), then waits 5 to 10 s.
        if (aheadState == 0 && aheadTimer <= 0) {
            int option = rnd.nextInt(4);
            if (option == 0) {
                aheadState = 1; aheadSpeed = 0;
                lis.sound(aheadType == 1 ? R.raw.sfx_horn : R.raw.sfx_horn_car);
                lis.speak(aheadType == 1 ? "الباص الذي أمامك يقف ويزمّر لك، خذ بالك." : "السيارة أمامك تقف فجأة وتزمّر.", true);
                lis.event("مركبة أمامك!", 0xFFFFAB40);
            } else if (option == 1) {
                lis.sound(R.raw.sfx_horn_car);
                lis.speak("المركبة أمامك تزمّر لك لتفسح لها أو تنتبه.", false);
            } else if (option == 2) {
                aheadState = 3; // the vehicle ahead waves the bus past
                lis.speak("المركبة أمامك تشير لك بالمرور، يمكنك التجاوز بحذر.", false);
            }
            aheadTimer = 5 + rnd.nextInt(6);
        } else if (aheadState == 3 && aheadTimer <= 0) { aheadState = 0; aheadSpeed = 30; aheadTimer = 6; }
        // Speed in km/h divided by 3.6 gives metres per second.
        aheadPos += aheadSpeed * (dt / 3.6);     // the vehicle ahead moves (km/h → metres)
        double gap = aheadPos - pos;
        // A gap under 9 m while closing faster than 2 km/h is a crash; the vehicle is removed and
        // the next cannot spawn for 400 m.
        if (gap < 9 && speed > aheadSpeed + 2) {
            registerCrash(22);
            aheadActive = false; aheadSpawnAt = pos + 400;
        }
        // Spoken on every tick that the close, fast condition holds, except while being waved
        // past.
        if (gap < 30 && speed > aheadSpeed + 12 && aheadState != 3) { lis.speak("اقتربت كثيرًا من المركبة أمامك، خفف السرعة.", true); }
        // A vehicle over 260 m ahead is dropped and the next spawns 300 to 699 m further on.
        if (gap > 260) { aheadActive = false; aheadSpawnAt = pos + 300 + rnd.nextInt(400); }
    }

    /** Ride requests: only spawn with a passenger on board. */
    private void updateRequests(double dt) {
        // A request spawns only before 260 m from the end, after nextRequestAt, and only with
        // someone aboard; otherwise it retries each tick.
        if (!requestActive && !requestDone && elapsed > nextRequestAt && pos < level.distanceM - 260) {
            if (passengers > 0) {
                // Opening the popup pauses the run until accept or reject.
                requestActive = true; requestAccepted = false; requestPopupOpen = true; paused = true;
                requestPassenger = rnd.nextInt(Math.max(1, passengers));
                // Drop-off point is 180 to 399 m ahead, kept at least 40 m before the end.
                requestTarget = Math.min(level.distanceM - 40, pos + 180 + rnd.nextInt(220));
                requestTimer = 0; requestArrivedSpoken = false;
                // Next request is scheduled 60 to 104 s later.
                nextRequestAt = elapsed + 60 + rnd.nextInt(45);
                sink.stat("req_new", 1); lis.sound(R.raw.sfx_bell);
                lis.voiceClip("ai_req_new", "طلب نزول جديد من أحد الركاب.");
                lis.rideRequest(requestPassenger);
                lis.event("طلب نزول جديد", 0xFFFFAB40);
                // Returning skips the tracking checks on the spawn tick.
                return;
            }
        }
        if (requestActive && requestAccepted) {
            double remaining = requestTarget - pos;
            // Arrival prompt plays once within 160 m of the target.
            if (!requestArrivedSpoken && remaining <= 160 && remaining > 0) { requestArrivedSpoken = true; lis.voiceClip("ai_req_arrived", "وصلت إلى مكان النزول المطلوب، توقف الآن من فضلك."); lis.event("مكان النزول قريب", 0xFF66E0FF); }
            // Counts any point within 12 m before the target or anywhere past it.
            if (remaining <= 12) {
                // Stopping below 2 km/h there drops one passenger and pays 8.
                if (speed < 2) {
                    requestActive = false; requestDone = true;
                    passengers = Math.max(0, passengers - 1); money += 8; requestTimer = 0;
                    sink.stat("req_completed", 1);
                    lis.sound(R.raw.sfx_coin); lis.speak("نزل الراكب في المكان المطلوب. أحسنت!", true); lis.requestTracking(false, "", 0);
                } else {
                    // Time spent moving in that region accumulates; over 12 s the request fails
                    // with 10 points.
                    requestTimer += dt;
                    if (requestTimer > 12) { requestActive = false; requestDone = true; penaltyPoints += 10; sink.stat("req_failed", 1); lis.speak("الراكب لم يستطع النزول، تابع الطريق.", true); lis.requestTracking(false, "", 0); }
                }
            }
        }
    }

    /** Lights, comfort and safety dynamics. */
    private void updateSystems(double dt) {
        // lights mandatory when the level needs them
        if (level.needsLights() && !lightsOn && speed > 15) {
            // The warning timer only grows while driving over 15 km/h with lights off on a level
            // that needs them.
            lightsWarnTimer += dt;
            // The threshold grows with vision and the penalty shrinks with it (integer division).
            // Vision 20 gives 17 s and 6 - 1 = 5 points.
            if (lightsWarnTimer > 12 + visionB / 4) {
                lightsWarnTimer = 0; penaltyPoints += Math.max(1, 6 - visionB / 15);
                lis.voiceClip(level.weather.equals(Level.FOG) ? "ai_safe_fog" : "ai_safe_night", "أضئ الأنوار! الرؤية غير كافية.");
            }
        }
        // comfort recovery when cruising within the limit
        if (speed > 10 && speed <= level.speedLimit && comfort < 100 && (elapsed % 4) < dt) comfort = Math.min(100, comfort + 1);
        // slow passive safety recovery
        if (safety < 100 && (elapsed % 6) < dt) safety = Math.min(100, safety + 1);
    }

    private void updateScore() {
        // Example: 3 stops served, 20 boarded, 8 aboard gives 240 + 180 + 16 = 436.
        int base = served * 80 + totalBoarded * 9 + passengers * 2;
        // Comfort 90, safety 95, damage 10 gives 180 + 190 + 90 = 460 bonus.
        int bonus = comfort * 2 + safety * 2 + (100 - damage);
        int minus = penaltyPoints + missed * 25 + violations * 20 + collisions * 60;
        // Floored at 0; with 30 penalty points, one missed stop and one violation the total is 436
        // + 460 - 75 = 821.
        score = Math.max(0, base + bonus - minus);
    }

    private void succeed() {
        // The guard keeps payout and stats from running twice.
        if (finished) return; finished = true; success = true;
        // Two points per second left on the timer; none without a limit.
        int timeBonus = timeLimit > 0 ? (int) Math.max(0, (timeLimit - elapsed) * 2.0) : 0;
        // Adds a flat 120 for finishing.
        score = Math.max(0, score + timeBonus + 120);
        // finishing always grants one star; higher tiers need score, comfort and safety
        double progressScore = stopPos.length * 80 + 120 + totalBoarded * 9 + 400;
        double scoreRatio = score / Math.max(1, progressScore);
        stars = 1;
        // Two stars need 55% of the reference plus comfort 60 and safety 65.
        if (scoreRatio >= 0.55 && comfort >= 60 && safety >= 65) stars = 2;
        // Three stars add 75%, comfort 80, safety 85, and no collisions or missed stops.
        if (scoreRatio >= 0.75 && comfort >= 80 && safety >= 85 && collisions == 0 && missed == 0) stars = 3;
        // Payout adds 2 per passenger still aboard plus 20 or 40 for two or three stars.
        money += passengers * 2 + (stars == 3 ? 40 : stars == 2 ? 20 : 0);
        // Multipliers apply to the whole run total after spending, x2 first; 100 becomes 200, then
        // 220 with gold paint.
        if (x2On) money *= 2;                    // x2 item doubles the earnings
        if (sink.goldPaint()) money *= 1.10;     // gold paint bonus
        // The long cast drops the fraction of the payout.
        sink.addMoney((long) money); sink.stat("money_earned", (long) Math.max(0, money));
        sink.stat("time_played", (long) elapsed); sink.stat("stars", stars); sink.stat("levels_done", 1);
        sink.statMaxOf("max_passengers", passengers);
        sink.addDistance(level.distanceM); sink.setResult(level.id, stars, score);
        // Only one condition run is recorded, with night taking precedence over rain and fog.
        if (level.isNight()) sink.addNightRun();
        else if (Level.RAIN.equals(level.weather)) sink.addRainRun();
        else if (Level.FOG.equals(level.weather)) sink.addFogRun();
        // A clean run needs no collisions, missed stops or violations; wrong or missed turns do
        // not count here.
        if (collisions == 0 && missed == 0 && violations == 0) sink.addCleanRun();
        if (stars == 3) sink.addPerfectRun();
        lis.voiceClip("ai_ev_success", "أحسنت! أكملت الخط بنجاح.");
        lis.sound(R.raw.sfx_level_complete);
        lis.vibrateSuccess();
        // Spoken after money and stars are final, since finishSpeech reads them.
        lis.speak(finishSpeech(), false);
        lis.event("أكملت المستوى!", 0xFF69F0AE);
        lis.finished(true);
    }

    /**
     * Reads stars and money, so it reports final figures only after succeed has set them.
     */
    public String finishSpeech() {
        StringBuilder b = new StringBuilder();
        b.append("تقييمك ").append(Ar.stars(stars)).append(". النقاط ").append(Ar.num(score)).append(". ");
        b.append("خدمت ").append(Ar.num(served)).append(" محطة. الركاب الآن ").append(Ar.num(passengers)).append(". ");
        b.append("سلامة الهيكل ").append(Ar.num(100 - damage)).append(" بالمئة. ");
        if (collisions == 0) b.append("بدون حوادث. رائع! ");
        b.append("أرباحك ").append(Ar.num((int) money)).append(" جنيهًا.");
        return b.toString();
    }

    private void fail(String cause) {
        // Like succeed, runs at most once; no level result is recorded on failure.
        if (finished) return; finished = true; success = false;
        // Pays 40% of the run's money, never negative; 150 pays 60.
        sink.addMoney((long) Math.max(0, money * 0.4));  // partial reward
        // Credits only the distance driven, capped at the route length.
        sink.addDistance((long) Math.min(level.distanceM, pos));
        sink.stat("money_earned", (long) Math.max(0, money * 0.4));
        sink.stat("levels_failed", 1); sink.stat("time_played", (long) elapsed);
        sink.statMaxOf("max_passengers", passengers);
        lis.voiceClip("ai_ev_fail", "انتهت المحاولة، حاول مرة أخرى.");
        lis.sound(R.raw.sfx_fail);
        lis.vibrateCrash();
        lis.speak(cause + " حاول مرة أخرى، أنت تستطيع.", false);
        lis.event("انتهت المحاولة", 0xFFFF5252);
        lis.finished(false);
    }

}
