/*
 * Runs one level of the bus game. It builds a scrolling panel of large labelled controls whose
 * clicks call into a Simulation, and runs a main-thread Handler loop that advances that simulation
 * about every 120 ms and redraws the dashboard from its fields. The activity is also the
 * simulation's listener: it receives speech, sound, banner, ride-request, tracking, vibration and
 * voice-clip callbacks and turns them into audio and view changes. The pause, bag and ride-request
 * dialogs stop the loop while they are open and restart it from their dismiss listeners. The
 * dialogOpen, requestDialogOpen, leaving and resultShown flags gate those restarts, and onResume
 * checks them too. When the simulation reports it has finished, the loop stops and a result page
 * replaces the whole content view.
 */
package com.fenvivio.bussim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/** The gameplay screen: bus controls, a live dashboard and spoken feedback. */
public class GameActivity extends Activity implements Simulation.Listener {

    /**
     * Minimum height in dp for every control built by ctrl; it is converted through Ui.dp before
     * being applied.
     */
    private static final int BTN_H = 58;

    private Store store;
    private Speech speech;
    private Sounds sounds;
    private VoiceBank voice;
    private Level level;
    private Simulation sim;
    /**
     * Main-looper handler that carries the ticker chain and the delayed result and achievement
     * posts; onSimFinished and onDestroy clear everything queued on it.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    // ── state ───────────────────────────────────────────────────────────
    private long lastTick = 0;
    /**
     * True while the ticker chain should continue. stopTicking clears it, and a ticker run that
     * was already dispatched returns at once when it sees false, so it cannot advance the
     * simulation.
     */
    private boolean running = false;
    /**
     * Lets startSim make its ready announcement only on the first start.
     */
    private boolean startedOnce = false;
    /**
     * Set once the run has ended. It blocks a second pass through onSimFinished, makes Back leave
     * the screen, and stops onResume from restarting the loop behind the result page.
     */
    private boolean resultShown = false;
    /**
     * True while the pause menu or the bag dialog is open; startTicking and onResume refuse to
     * restart the loop while it is set.
     */
    private boolean dialogOpen = false;
    /**
     * Set just before the activity finishes from a dialog or button, so dismiss listeners that
     * fire during the exit do not resume the simulation, the engine sound or the loop.
     */
    private boolean leaving = false;

    // ── HUD / control references ───────────────────────────────────────
    private TextView tvHeader, tvSpeed, tvProgress, tvStop, tvPassengers,
            tvFuel, tvComfort, tvDamage, tvBanner, tvShield, tvHint, tvNav;
    private ProgressBar bar;
    private Button btnAccel, btnDecel, btnBrake, btnEmergency, btnDoors, btnHorn,
            btnStatus, btnHint, btnTurnLeft, btnTurnRight, btnTurnStraight, btnTurnBack,
            btnLights, btnRepair, btnFuel, btnBag, btnHail, btnBoard;
    private LinearLayout navBox;
    /**
     * Kept as fields so the button handlers inside each dialog, and closeRequestDialog, can
     * dismiss the dialog they belong to.
     */
    private AlertDialog bagDlg, requestDlg;           // rider popup
    private boolean requestDialogOpen = false;        // pause the run while a rider asks
    private LinearLayout trackBox; private TextView tvTrack; private ProgressBar trackBar;
    /**
     * Maps a sound resource id to the uptime of its last played instance; only sound() reads and
     * writes it.
     */
    private final HashMap<Integer, Long> lastSfx = new HashMap<>(); // anti-spam per sound
    /**
     * updateUI writes -2 here whenever the turn panel is hidden, so the next visible panel always
     * relabels its buttons.
     */
    private int lastNavDir = -2;                      // last rendered turn direction (refresh TalkBack only on change)
    private LinearLayout root;

    // ── game loop ───────────────────────────────────────────────────────
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!running) return;
            long now = SystemClock.uptimeMillis();
            // Elapsed seconds since the previous run, capped at half a second so a late run cannot
            // make one huge step. For example, 900 ms between runs passes dt = 0.5, while the
            // usual 120 ms passes 0.12.
            double dt = Math.min(0.5, (now - lastTick) / 1000.0);
            lastTick = now;
            // A zero gap, from two runs in the same millisecond, skips the step but still
            // refreshes the screen.
            if (dt > 0) sim.tick(dt);
            updateUI();
            // When the step ends the run, the chain is not re-posted and the finish flow takes
            // over. Otherwise the next run is queued 120 ms after this one ends, so the real
            // period is 120 ms plus the work time.
            if (sim.finished) onSimFinished();
            else h.postDelayed(this, 120);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.decorateWindow(this);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Levels must be initialised before Levels.count and Levels.get are used below.
        Levels.init(this);
        store = Store.get(this);
        speech = new Speech(this);
        sounds = new Sounds(this);
        voice = new VoiceBank(this, speech, sounds);
        // The level index comes from the "level" intent extra; without it, the stored current
        // level is used, with the level count passed to the store.
        int id = getIntent().getIntExtra("level", store.currentLevel(Levels.count()));
        level = Levels.get(id);
        // A play is recorded on every creation, including restarts and next-level launches that
        // start this activity again.
        store.addPlay();

        // buildUI must come before startSim, because startSim calls updateUI and uiAnnounce, which
        // write to the views built there.
        sim = new Simulation(level, this, store);
        buildUI();
        startSim();
    }

    // ════════════════════════════════════════════════════════════════════
    // UI construction — every control is a big labelled button
    // ════════════════════════════════════════════════════════════════════
    private void buildUI() {
        // root holds all scrolling content. It is later wrapped in a ScrollView and also carries
        // the custom accessibility actions.
        root = Ui.col(this);
        root.setBackgroundColor(0xFF000000);
        root.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));

        // header row
        LinearLayout head = Ui.row(this); head.setGravity(Gravity.CENTER_VERTICAL);
        // The header text is fixed for the whole run; it is built once from the level's tier, bus
        // class, origin and destination.
        tvHeader = Ui.text(this, level.tierName + " • " + level.busClass + " • " +
                level.origin + " ← " + level.destination, 16, 0xFFB0BEC5, false);
        tvHeader.setPadding(Ui.dp(this, 8), 0, 0, 0);
        // Zero width with weight 1 lets the header text take all the width left after the fixed
        // 116 dp pause button.
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.weight = 1; head.addView(tvHeader, hp);
        Button btnPause = Ui.smallButton(this, "☰ إيقاف", "إيقاف مؤقت أو الخروج", 0xFF1B2733, 0xFFFFFFFF, v -> openPause());
        head.addView(btnPause, new LinearLayout.LayoutParams(Ui.dp(this, 116), ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(head);

        // ── dashboard card ──────────────────────────────────────────────
        LinearLayout card = Ui.col(this);
        card.setBackground(Ui.round(0xFF101820, Ui.dp(this, 16), Ui.dp(this, 1), 0xFF2C3A47));
        card.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 6));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.setMargins(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        card.setLayoutParams(cp);

        // Placeholder text only; updateUI overwrites the speed on its first call from startSim.
        tvSpeed = Ui.text(this, "0 كم/س", 34, 0xFFFFD400, true);
        tvSpeed.setGravity(Gravity.CENTER); card.addView(tvSpeed);
        tvProgress = Ui.text(this, "", 16, 0xFFB0BEC5, false);
        tvProgress.setGravity(Gravity.CENTER); card.addView(tvProgress);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 lets progressPercent be passed straight in as the bar value.
        bar.setMax(100);
        card.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 8)));

        LinearLayout r1 = Ui.row(this);
        // Each chip starts with its label as text; updateUI replaces it with label, value and a
        // matching content description.
        tvStop = chip(r1, "المحطة"); tvPassengers = chip(r1, "الركاب");
        card.addView(r1);
        LinearLayout r2 = Ui.row(this);
        tvFuel = chip(r2, "الوقود"); tvComfort = chip(r2, "الراحة"); tvDamage = chip(r2, "الهيكل");
        card.addView(r2);
        root.addView(card);

        // ── live mission banner (what to do now) ────────────────────────
        tvBanner = Ui.text(this, "استعد للانطلاق", 18, 0xFF66E0FF, true);
        tvBanner.setGravity(Gravity.CENTER);
        tvBanner.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
        tvBanner.setBackground(Ui.round(0xFF0E1A22, Ui.dp(this, 10), 1, 0xFF2C3A47));
        // A polite live region lets a screen reader read banner changes without cutting off
        // current speech; uiAnnounce switches it to assertive for a moment.
        Ui.setLiveRegion(tvBanner, View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(tvBanner);

        // ── tracking panel (only while a ride request is tracked) ───────
        trackBox = Ui.col(this); trackBox.setVisibility(View.GONE);
        trackBox.setBackground(Ui.round(0xFF1B2E1B, Ui.dp(this, 12), 1, 0xFF2E7D32));
        trackBox.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        tvTrack = Ui.text(this, "", 17, 0xFF69F0AE, true); tvTrack.setGravity(Gravity.CENTER);
        trackBox.addView(tvTrack);
        trackBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        trackBar.setMax(100); trackBox.addView(trackBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 8)));
        root.addView(trackBox);

        // ── turn decision panel — what to do at an intersection ─────────
        navBox = Ui.col(this); navBox.setVisibility(View.GONE);
        navBox.setBackground(Ui.round(0xFF132733, Ui.dp(this, 12), 2, 0xFF00B0FF));
        navBox.setPadding(Ui.dp(this, 8), Ui.dp(this, 5), Ui.dp(this, 8), Ui.dp(this, 5));
        tvNav = Ui.text(this, "", 19, 0xFF66E0FF, true); tvNav.setGravity(Gravity.CENTER);
        navBox.addView(tvNav);
        LinearLayout nr1 = Ui.row(this);
        // Each turn button only forwards its direction to sim.turn; updateUI marks the button that
        // matches sim.turnDir.
        btnTurnRight = ctrl("↱ يمين", "انعطف يمينًا الآن", 0xFF0D47A1, 0xFFFFFFFF,
                v -> sim.turn(Simulation.DIR_RIGHT));
        btnTurnLeft = ctrl("↰ شمال", "انعطف شمالًا الآن", 0xFF0D47A1, 0xFFFFFFFF,
                v -> sim.turn(Simulation.DIR_LEFT));
        nr1.addView(btnTurnRight, weight()); nr1.addView(btnTurnLeft, weight());
        navBox.addView(nr1);
        LinearLayout nr2 = Ui.row(this);
        btnTurnStraight = ctrl("⬆ طوالي", "كمل طوالي على طول", 0xFF1B5E20, 0xFFFFFFFF,
                v -> sim.turn(Simulation.DIR_STRAIGHT));
        btnTurnBack = ctrl("↩ ورا", "ارجع لورا فورًا", 0xFF6A1B9A, 0xFFFFFFFF,
                v -> sim.turn(Simulation.DIR_BACK));
        nr2.addView(btnTurnStraight, weight()); nr2.addView(btnTurnBack, weight());
        navBox.addView(nr2);
        root.addView(navBox);

        // ── BIG bus controls ────────────────────────────────────────────
        btnAccel = ctrl("➕ تسريع", "يزيد السرعة المطلوبة عشرة كيلومترات", 0xFFFFD400, 0xFF000000,
                v -> sim.accelerate());
        btnDecel = ctrl("➖ تخفيف", "يقلل السرعة المطلوبة عشرة كيلومترات", 0xFF1E4E5F, 0xFFFFFFFF,
                v -> sim.decelerate());
        LinearLayout g1 = Ui.row(this);
        g1.addView(btnAccel, weight()); g1.addView(btnDecel, weight());
        root.addView(g1);

        // Two braking controls: brake calls sim.brake, and emergency calls sim.emergencyBrake.
        btnBrake = ctrl("فرامل", "يتوقف بالباص بهدوء", 0xFF8E1B1B, 0xFFFFFFFF, v -> sim.brake());
        btnEmergency = ctrl("طوارئ", "فرملة قوية فورية", 0xFF5D0F0F, 0xFFFFFFFF,
                v -> sim.emergencyBrake());
        LinearLayout g2 = Ui.row(this);
        g2.addView(btnBrake, weight()); g2.addView(btnEmergency, weight());
        root.addView(g2);

        btnDoors = ctrl("الأبواب", "فتح أو إغلاق أبواب الباص", 0xFF1B5E20, 0xFFFFFFFF,
                v -> sim.toggleDoors());
        btnHorn = ctrl("تنبيه", "آلة تنبيه الباص", 0xFF4A3B00, 0xFFFFD400,
                v -> sim.horn());
        LinearLayout g3 = Ui.row(this);
        g3.addView(btnDoors, weight()); g3.addView(btnHorn, weight());
        root.addView(g3);

        // ride hailer — shown only while stopped with the doors open
        btnHail = ctrl("📢 نداء الركاب", "ينادي المشرف على الركاب — يعمل بعد فتح الأبواب فقط",
                0xFF6A1B9A, 0xFFFFFFFF, v -> sim.hailPassengers());
        // Starts hidden; updateUI shows it each tick only while the doors are open and the speed
        // is below 1.5.
        btnHail.setVisibility(View.GONE); root.addView(btnHail);

        // load and unload riders wherever the bus is stopped
        btnBoard = ctrl("🧍 تحميل من هنا", "يحمّل وينزّل الركاب في أي مكان متوقفت فيه",
                0xFF00695C, 0xFFFFFFFF, v -> sim.boardHere());
        // Starts hidden; updateUI shows it under the same doors-open, low-speed rule as the hail
        // button, and also requires that boarding is not already under way.
        btnBoard.setVisibility(View.GONE); root.addView(btnBoard);

        // ── support / income controls ───────────────────────────────────
        btnLights = ctrl("💡 الأنوار", "تشغيل أو إطفاء الأنوار", 0xFF263238, 0xFFFFFFFF,
                v -> sim.toggleLights());
        btnFuel = ctrl("⛽ وقود", "تعبئة الوقود أثناء التوقف", 0xFF263238, 0xFFFFFFFF,
                v -> sim.refuel());
        btnRepair = ctrl("🔧 إصلاح", "إصلاح تلف الباص أثناء التوقف", 0xFF263238, 0xFFFFFFFF,
                v -> sim.repair());
        LinearLayout g4 = Ui.row(this);
        g4.addView(btnLights, weight()); g4.addView(btnFuel, weight()); g4.addView(btnRepair, weight());
        root.addView(g4);

        // Opens the bag dialog, which pauses the run while the player picks an item.
        btnBag = ctrl("🎒 الحقيبة", "استخدم عناصر المتجر أثناء الرحلة", 0xFF4A148C, 0xFFFFFFFF,
                v -> openBag());
        root.addView(btnBag);

        tvShield = Ui.text(this, "", 16, 0xFF69F0AE, true);
        tvShield.setGravity(Gravity.CENTER); root.addView(tvShield);
        tvHint = Ui.text(this, "", 16, 0xFFB0BEC5, false);
        tvHint.setGravity(Gravity.CENTER); tvHint.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2));
        // Capped at two lines so a long tip cannot push the controls further down the scroll.
        tvHint.setMaxLines(2);
        root.addView(tvHint);

        // custom accessibility actions on the root
        installAccessibilityActions(root);

        // ── bottom status / hint row ────────────────────────────────────
        LinearLayout bottom = Ui.row(this);
        bottom.setBackgroundColor(0xFF000000);
        // The true flag is passed to speech.say as its interrupt argument, so the read-out
        // replaces whatever is being spoken.
        btnStatus = ctrl("🔊 الحالة", "يقرأ كل التفاصيل بصوت", 0xFF0D47A1, 0xFFFFFFFF, v -> {
            speech.say(sim.statusSpeech(), true);
        });
        btnHint = ctrl("؟ ماذا أفعل", "نصيحة عن الخطوة التالية", 0xFF311B92, 0xFFFFFFFF, v -> {
            speech.say(sim.hintSpeech(), true);
        });
        bottom.addView(btnStatus, weight()); bottom.addView(btnHint, weight());

        // Only root scrolls. wrap gives the ScrollView zero height with weight 1, so it fills the
        // space above the bottom row, and the status and hint buttons stay on screen.
        ScrollView scroll = Ui.scroll(this, root);
        LinearLayout wrap = Ui.col(this);
        wrap.setBackgroundColor(0xFF000000);
        wrap.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        wrap.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(wrap);
    }

    /**
     * Returns fresh params on each call: zero width with weight 1 splits a row equally among its
     * children, so the three buttons in g4 get a third each, with 2 dp margins on every side.
     */
    private LinearLayout.LayoutParams weight() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.weight = 1; p.setMargins(Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2));
        return p;
    }

    /**
     * Adds a bold, centred text cell with equal weight to the given row and returns it, so
     * updateUI can later rewrite its text and description.
     */
    private TextView chip(LinearLayout parent, String label) {
        TextView t = Ui.text(this, label, 16, 0xFFFFFFFF, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(this, 2), Ui.dp(this, 4), Ui.dp(this, 2), Ui.dp(this, 4));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.weight = 1;
        parent.addView(t, p);
        return t;
    }

    /**
     * Wraps the given action so that every control click first plays the click sound, when sound
     * is enabled in the store, and then runs the action.
     */
    private Button ctrl(String label, String desc, int bg, int fg, View.OnClickListener l) {
        Button b = Ui.button(this, label, desc, bg, fg, v -> {
            if (store.soundOn()) sounds.click();
            l.onClick(v);
        });
        // Both setters are used because TextView keeps its own minimum height apart from View's
        // minimum; setting both makes the BTN_H floor hold.
        b.setMinHeight(Ui.dp(this, BTN_H));
        b.setMinimumHeight(Ui.dp(this, BTN_H));
        return b;
    }

    /** Custom accessibility actions exposed on the root so TalkBack users can
     *  trigger key controls via the accessibility menu. */
    private void installAccessibilityActions(View root) {
        // The delegate adds custom actions to root's accessibility node, so they appear in
        // TalkBack's actions menu wherever focus is inside the screen content.
        root.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, android.view.accessibility.AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Each R.id action id is listed with a spoken label; performAccessibilityAction
                // below maps the same ids back to simulation or speech calls.
                info.addAction(new android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction(
                        R.id.action_accel, "زيادة السرعة"));
                info.addAction(new android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction(
                        R.id.action_decel, "تخفيف السرعة"));
                info.addAction(new android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction(
                        R.id.action_brake, "فرامل"));
                info.addAction(new android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction(
                        R.id.action_doors, "فتح أو إغلاق الأبواب"));
                info.addAction(new android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction(
                        R.id.action_horn, "آلة التنبيه"));
                info.addAction(new android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction(
                        R.id.action_status, "قراءة الحالة"));
                info.addAction(new android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction(
                        R.id.action_hint, "ماذا أفعل"));
            }
            // These paths call the simulation or speech directly and skip ctrl's click sound. Any
            // other action id falls through to the default handling.
            @Override public boolean performAccessibilityAction(View host, int action, android.os.Bundle args) {
                if (action == R.id.action_accel) { sim.accelerate(); return true; }
                if (action == R.id.action_decel) { sim.decelerate(); return true; }
                if (action == R.id.action_brake) { sim.brake(); return true; }
                if (action == R.id.action_doors) { sim.toggleDoors(); return true; }
                if (action == R.id.action_horn) { sim.horn(); return true; }
                if (action == R.id.action_status) { speech.say(sim.statusSpeech(), true); return true; }
                if (action == R.id.action_hint) { speech.say(sim.hintSpeech(), true); return true; }
                return super.performAccessibilityAction(host, action, args);
            }
        });
    }

    // ════════════════════════════════════════════════════════════════════
    // Loop
    // ════════════════════════════════════════════════════════════════════
    private void startSim() {
        // Marks the loop as running and sets lastTick before the first post, so the first tick
        // measures from now; the first run waits 200 ms instead of the usual 120.
        running = true;
        lastTick = SystemClock.uptimeMillis();
        h.postDelayed(ticker, 200);
        sounds.startEngine();
        // The engine loop sound starts before sim.start, so the simulation's first callbacks find
        // it already playing.
        sim.start();
        if (!startedOnce) {
            startedOnce = true;
            uiAnnounce("المستوى جاهز. استخدم زر تسريع للانطلاق، وزر الحالة لسماع كل التفاصيل.", false);
        }
        // Fills the dashboard at once instead of waiting for the first tick.
        updateUI();
    }

    /** Shows the text on the banner, speaks it, and briefly marks the banner as an
     *  assertive live region before returning it to polite. */
    private void uiAnnounce(String text, boolean force) {
        tvBanner.setText(text);
        Ui.setLiveRegion(tvBanner, View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
        // force is passed as speech.say's interrupt argument. The null check covers calls made
        // before speech exists.
        if (speech != null) speech.say(text, force);
        // After 1.5 s the banner drops back to polite, so later routine banner changes do not
        // interrupt the screen reader.
        tvBanner.postDelayed(() -> Ui.setLiveRegion(tvBanner, View.ACCESSIBILITY_LIVE_REGION_POLITE), 1500);
    }

    /** Pause the run while an overlay (ride request / bag / menu) is open or the screen is paused. */
    private void stopTicking() { running = false; h.removeCallbacks(ticker); }

    /** Resume the run. lastTick is reset so the paused time is not passed to tick(). */
    private void startTicking() {
        // Does nothing if there is no simulation, the run is over, the loop is already running, or
        // a dialog is open. The running check keeps a second ticker chain from ever being queued.
        if (sim == null || sim.finished || running || dialogOpen || requestDialogOpen) return;
        running = true; lastTick = SystemClock.uptimeMillis();
        // Removing first drops any ticker still queued, so exactly one remains after the post.
        h.removeCallbacks(ticker); h.postDelayed(ticker, 120);
    }

    private void updateUI() {
        // Speed is rounded to whole km/h, so 37.6 shows as 38; the content description spells the
        // number through Ar.num for screen readers.
        int kmh = (int) Math.round(sim.speed);
        tvSpeed.setText(kmh + " كم/س");
        tvSpeed.setContentDescription("السرعة " + Ar.num(kmh) + " كيلومتر في الساعة");

        bar.setProgress(sim.progressPercent());
        tvProgress.setText("الرحلة " + sim.progressPercent() + "% • " +
                level.weatherIcon() + " " + level.weatherName());

        // With no stops left, the stop chip shows the end-of-line text instead of a stop name and
        // distance.
        if (sim.stopsLeft() > 0) {
            tvStop.setText("المحطة القادمة\n" + sim.nextStopName() + "\n" +
                    Ar.meters(sim.nextStopDistance()));
            tvStop.setContentDescription("المحطة القادمة " + sim.nextStopName() +
                    " بعد " + Ar.meters(sim.nextStopDistance()));
        } else {
            tvStop.setText("نهاية الخط\nتابع للأمام");
            tvStop.setContentDescription("نهاية الخط، تابع للأمام");
        }
        tvPassengers.setText("الركاب\n" + sim.passengers + "/" + sim.capacity);
        tvPassengers.setContentDescription("الركاب " + Ar.num(sim.passengers) +
                " من " + Ar.num(sim.capacity));
        // Fuel is truncated, not rounded, so 49.9 shows as 49%.
        tvFuel.setText("الوقود\n" + (int) sim.fuel + "%");
        tvFuel.setContentDescription("الوقود " + Ar.num((int) sim.fuel) + " بالمئة");
        tvComfort.setText("الراحة\n" + sim.comfort + "%");
        tvComfort.setContentDescription("الراحة " + Ar.num(sim.comfort) + " بالمئة");
        // Damage is shown inverted as hull health, so damage 25 shows as 75%.
        tvDamage.setText("الهيكل\n" + (100 - sim.damage) + "%");
        tvDamage.setContentDescription("سلامة الهيكل " + Ar.num(100 - sim.damage) + " بالمئة");

        // The doors and lights buttons show the current state and describe the action that a press
        // would perform.
        btnDoors.setText(sim.doorsOpen ? "🚪 إغلاق" : "🚪 الأبواب");
        btnDoors.setContentDescription(sim.doorsOpen ? "إغلاق الأبواب" : "فتح الأبواب");
        btnLights.setText(sim.lightsOn ? "💡 مضاء" : "💡 الأنوار");
        btnLights.setContentDescription(sim.lightsOn ? "إطفاء الأنوار" : "تشغيل الأنوار");

        // ride hailer: only while stopped with the doors open
        btnHail.setVisibility(sim.doorsOpen && sim.speed < 1.5 ? View.VISIBLE : View.GONE);
        // en-route pickup: hidden while boarding is already under way
        btnBoard.setVisibility(sim.doorsOpen && sim.speed < 1.5 && !sim.isBoarding() ? View.VISIBLE : View.GONE);

        // tips change slowly; only rewrite the on-screen text when it actually changes
        // (and update its content description so a screen reader can re-read it)
        String tip = sim.hintSpeech();
        // Comparing with the current text skips rewriting the tip on ticks where it is unchanged,
        // so the screen reader is not handed a fresh tip roughly eight times a second.
        if (!tip.equals(tvHint.getText().toString())) {
            tvHint.setText(tip);
            tvHint.setContentDescription("تلميح: " + tip);
        }

        // turn decision panel — shown only when the player must steer at an intersection
        boolean showNav = sim.turnPanelVisible();
        // navBox follows sim.turnPanelVisible on every tick; the prompt text below is rewritten on
        // each visible tick.
        navBox.setVisibility(showNav ? View.VISIBLE : View.GONE);
        if (showNav) {
            tvNav.setText("🧭 " + sim.turnPrompt());
            tvNav.setContentDescription("الاتجاه المطلوب: " + sim.turnPrompt());
            // The colour is set on each tick, but the four button labels change only when this
            // direction differs from lastNavDir.
            int dir = sim.turnDir();
            // The back direction is drawn in a different colour from the other three.
            tvNav.setTextColor(dir == Simulation.DIR_BACK ? 0xFFFFAB40 : 0xFF66E0FF);
            // highlight the button that is correct RIGHT NOW — but only rewrite the labels
            // when the direction actually changes (not every tick), so a screen reader doesn't
            // re-announce four buttons on every tick
            if (dir != lastNavDir) {
                // Stored before relabelling, so later ticks with the same direction skip this
                // block.
                lastNavDir = dir;
                btnTurnRight.setText(dir == Simulation.DIR_RIGHT ? "↱ يمين ← الآن" : "↱ يمين");
                btnTurnLeft.setText(dir == Simulation.DIR_LEFT ? "↰ شمال ← الآن" : "↰ شمال");
                btnTurnStraight.setText(dir == Simulation.DIR_STRAIGHT ? "⬆ طوالي ← الآن" : "⬆ طوالي");
                btnTurnBack.setText(dir == Simulation.DIR_BACK ? "↩ ورا ← الآن" : "↩ ورا");
                btnTurnRight.setContentDescription(dir == Simulation.DIR_RIGHT ? "المطلوب الآن: انعطف يمينًا" : "انعطف يمينًا");
                btnTurnLeft.setContentDescription(dir == Simulation.DIR_LEFT ? "المطلوب الآن: انعطف شمالًا" : "انعطف شمالًا");
                btnTurnStraight.setContentDescription(dir == Simulation.DIR_STRAIGHT ? "المطلوب الآن: كمل طوالي" : "كمل طوالي");
                btnTurnBack.setContentDescription(dir == Simulation.DIR_BACK ? "المطلوب الآن: ارجع لورا" : "ارجع لورا");
            }
        } else {
            lastNavDir = -2; // reset so the next turn panel re-labels regardless of stale highlight state
        }

        // The badge joins the active effects, shield first, and is an empty string when neither is
        // on, which clears both text and description.
        String badge = "";
        if (sim.shieldOn) badge += "🛡 درع مفعّل ";
        if (sim.x2On) badge += "💰 أرباح مضاعفة ";
        tvShield.setText(badge);
        tvShield.setContentDescription(badge);

        // engine loop pitch + ambience follow the simulation
        sounds.setEngineSpeed((float) Math.min(1.0, sim.speed / Math.max(20, level.speedLimit)));
        // The engine pitch set just above is speed divided by the larger of 20 and the speed
        // limit, capped at 1: 45 km/h on a 60 limit gives 0.75. The ambience flags are rain
        // weather, moving above 2 km/h, being in a zone below 3 km/h, and carrying riders.
        sounds.ambience(Level.RAIN.equals(level.weather), sim.speed > 2,
                sim.isInZone() && sim.speed < 3, sim.passengers > 0);
    }

    private void onSimFinished() {
        // The guard makes the finish flow run once, even if the ticker or another path reaches
        // here again.
        if (resultShown) return;
        resultShown = true;
        running = false;
        // Clears every pending post on h, the ticker included, before queuing the finish posts
        // below, so nothing queued earlier runs after the run ends.
        h.removeCallbacksAndMessages(null);
        sounds.stopEngine();
        sounds.stopAmbience();
        // announce any newly-unlocked achievement after a short beat, over the result screen
        final List<String> won = Achievements.evaluate(this, store);
        if (!won.isEmpty()) {
            // The achievement post at 2.6 s comes after the result page, posted at 1.2 s, is
            // already on screen.
            h.postDelayed(() -> {
                sounds.play(R.raw.sfx_achievement);
                voice.say("ai_ev_achievement", "إنجاز جديد: " + won.get(0));
            }, 2600);
        }
        h.postDelayed(this::showResult, 1200);
    }

    // ════════════════════════════════════════════════════════════════════
    // Overlays (pause / result / bag)
    // ════════════════════════════════════════════════════════════════════
    @Override public void onBackPressed() {
        // After the result, Back closes the activity; during play it opens the pause menu instead.
        if (resultShown) { leaving = true; finish(); }
        else openPause();
    }

    private void openPause() {
        // Ignores repeat presses while a pause or bag dialog is already open.
        if (dialogOpen) return;
        dialogOpen = true;
        stopTicking();
        sim.pause(true);
        sounds.stopEngine();
        sounds.stopAmbience();
        // Cuts any ongoing speech before the pause prompt is spoken after the dialog appears.
        speech.stop();

        LinearLayout body = Ui.col(this);
        body.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        TextView title = Ui.text(this, "إيقاف مؤقت", 24, 0xFFFFD400, true);
        title.setGravity(Gravity.CENTER); body.addView(title);
        TextView info = Ui.text(this, sim.statusSpeech(), 17, 0xFFFFFFFF, false);
        info.setPadding(Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8));
        body.addView(info);

        // The continue button has an empty handler. Closing the dialog by any button, by Back or
        // by an outside tap runs the dismiss listener, which performs the actual resume.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setView(Ui.scroll(this, body))
                .setCancelable(true)
                .setPositiveButton("متابعة اللعب", (d, w) -> {})
                .setNegativeButton("إعادة المستوى", (d, w) -> {
                    // Restart relaunches the same intent, so the same level extra is reused.
                    // leaving is set first so the dismiss listener does not resume the run being
                    // closed.
                    leaving = true; Intent i = getIntent(); finish(); startActivity(i);
                })
                .setNeutralButton("القائمة الرئيسية", (d, w) -> { leaving = true; finish(); })
                .create();
        // Resumes only when the activity is not exiting and the run is not over: it unpauses the
        // simulation, restarts the engine sound and the loop, then speaks the hint without
        // interrupting.
        dlg.setOnDismissListener(d -> {
            dialogOpen = false;
            if (!leaving && !sim.finished) {
                sim.pause(false);
                sounds.startEngine();
                startTicking();
                speech.say(sim.hintSpeech(), false);
            }
        });
        dlg.show();
        // The decor view is set right to left after show, which lays out the dialog content and
        // buttons from the right.
        if (dlg.getWindow() != null) dlg.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        speech.say("إيقاف مؤقت. اختر متابعة اللعب أو إعادة المستوى أو القائمة.", true);
    }

    @Override
    public void rideRequest(final int passengerIndex) {
        // Only one ride-request dialog can be open; a repeat callback while one is showing is
        // ignored.
        if (requestDialogOpen) return;
        requestDialogOpen = true;
        // The loop and sounds stop so no time passes in the run while the player decides.
        stopTicking();
        sounds.stopEngine();
        sounds.stopAmbience();

        LinearLayout body = Ui.col(this);
        body.setBackgroundColor(0xFF000000);
        body.setPadding(Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16));
        TextView title = Ui.text(this, "🚏 طلب نزول جديد", 26, 0xFFFFD400, true);
        title.setGravity(Gravity.CENTER); body.addView(title);
        // passengerIndex is zero-based and is shown plus one, so index 0 appears as rider 1.
        TextView message = Ui.text(this,
                "الراكب رقم " + (passengerIndex + 1) + " يريد النزول في أقرب مكان مناسب على الطريق، وليس في المحطة.\n"
                        + "القيادة متوقفة مؤقتًا حتى تقرر.", 18, 0xFFFFFFFF, false);
        message.setPadding(Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10));
        body.addView(message);

        body.addView(Ui.button(this, "✅ قبول الطلب", "يقبل الطلب ويبدأ تتبع المسافة حتى مكان النزول",
                0xFF69F0AE, 0xFF000000, v -> {
            sounds.play(R.raw.sfx_coin);
            sim.acceptRequest();
            // The flag is cleared before startTicking, which would refuse otherwise. The dismiss
            // listener triggered by closeRequestDialog also calls startTicking, and its running
            // guard keeps it to one ticker chain.
            requestDialogOpen = false;
            closeRequestDialog();
            sounds.startEngine();
            startTicking();
        }));
        body.addView(Ui.button(this, "❌ رفض الطلب", "يرفض الطلب ويكمل الخط", 0xFFFF5252, 0xFF000000, v -> {
            sounds.play(R.raw.sfx_error);
            // Rejecting mirrors accepting, with the error sound and sim.rejectRequest in place of
            // the coin sound and sim.acceptRequest.
            sim.rejectRequest();
            requestDialogOpen = false;
            closeRequestDialog();
            sounds.startEngine();
            startTicking();
        }));

        // Not cancelable, so Back and outside taps cannot close it; only the two buttons end the
        // request.
        requestDlg = new AlertDialog.Builder(this)
                .setView(Ui.scroll(this, body))
                .setCancelable(false)
                .create();
        // Also resumes the run if the dialog is closed some other way, unless the activity is
        // leaving or the run is over.
        requestDlg.setOnDismissListener(d -> {
            requestDialogOpen = false;
            if (!leaving && !sim.finished) { sim.pause(false); sounds.startEngine(); startTicking(); }
        });
        requestDlg.show();
        if (requestDlg.getWindow() != null) requestDlg.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // Spoken through the voice bank by clip id, with the given text as fallback.
        voice.say("ai_popup_request", "طلب نزول جديد من أحد الراكب. هل تقبل الطلب؟");
    }

    /** Dismiss the ride-request dialog, if it is still shown. */
    private void closeRequestDialog() {
        if (requestDlg != null) {
            // Any error from dismiss is swallowed and the reference is cleared either way, so a
            // second call does nothing.
            try { requestDlg.dismiss(); } catch (Throwable ignored) {}
            requestDlg = null;
        }
    }

    @Override
    public void requestTracking(boolean active, String label, int distLeft) {
        if (active) {
            trackBox.setVisibility(View.VISIBLE);
            tvTrack.setText("🎯 تتبع طلب النزول • باقي " + Ar.meters(distLeft));
            tvTrack.setContentDescription("تتبع طلب النزول، باقي " + Ar.meters(distLeft));
            // Progress counts down over a 400 m span with integer maths: 150 m left gives 100 -
            // 15000/400 = 100 - 37 = 63. Distances of 400 m or more give 0, and zero or negative
            // distance gives 100.
            int done = distLeft > 0 ? Math.max(0, Math.min(100, 100 - (distLeft * 100 / 400))) : 100;
            trackBar.setProgress(done);
        } else trackBox.setVisibility(View.GONE);
    }

    private void openBag() {
        // The flag is set before the dialog exists, so onResume and startTicking stay blocked
        // while it is built and shown.
        dialogOpen = true;
        stopTicking();
        sim.pause(true);
        LinearLayout body = Ui.col(this);
        body.setBackgroundColor(0xFF000000);
        body.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        TextView t = Ui.text(this, "🎒 حقيبة العناصر", 24, 0xFFFFD400, true);
        t.setGravity(Gravity.CENTER); body.addView(t);

        boolean anyItems = false;
        // Lists only non-permanent items the player owns at least one of and that the simulation
        // accepts during a ride; each button shows the owned count.
        for (Shop.Item it : Shop.ITEMS) {
            if (it.permanent) continue;
            int n = store.count(it.id);
            if (n <= 0) continue;
            // only show items that can be used mid-ride
            if (!Simulation.isUsableInRun(it.id)) continue;
            anyItems = true;
            body.addView(Ui.smallButton(this, it.name + " (" + n + ")",
                    it.desc + ". اضغط للاستخدام", 0xFF00695C, 0xFFFFFFFF, v -> {
                // One unit is taken from the store before use. If the store refuses, only the
                // error sound plays and the dialog stays open.
                if (!store.consume(it.id)) {
                    sounds.play(R.raw.sfx_buy_fail);
                    return;
                }
                if (!sim.useItem(it.id)) {
                    // the simulation could not apply it right now — put the unit back
                    store.refundItem(it.id);
                    sounds.play(R.raw.sfx_buy_fail);
                    return;
                }
                // On success the run is resumed here. The dismiss listener that follows repeats
                // the unpause, but its startTicking returns early because the loop is already
                // running.
                dialogOpen = false;
                // bagDlg is assigned after this loop but before the dialog is shown, so it is set
                // by the time any item button can be pressed.
                bagDlg.dismiss();
                sim.pause(false);
                sounds.startEngine(); startTicking();
            }));
        }
        // With nothing usable, the dialog shows only an empty-bag message and the close button.
        if (!anyItems) body.addView(Ui.text(this, "الحقيبة فارغة. اشترِ عناصر من المتجر أولًا.",
                18, 0xFFFFAB40, false));

        body.addView(Ui.smallButton(this, "إغلاق", "يعود للرحلة", 0xFF1B2733, 0xFFFFFFFF, v -> {
            dialogOpen = false;
            if (bagDlg != null) bagDlg.dismiss();
        }));

        // Cancelable, so Back or an outside tap closes it; the dismiss listener then resumes the
        // run.
        bagDlg = new AlertDialog.Builder(this).setView(Ui.scroll(this, body)).setCancelable(true).create();
        bagDlg.setOnDismissListener(d -> {
            dialogOpen = false;
            if (!leaving && !sim.finished) { sim.pause(false); sounds.startEngine(); startTicking(); }
        });
        bagDlg.show();
        if (bagDlg.getWindow() != null) bagDlg.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        speech.say(anyItems ? "الحقيبة. اختر عنصرًا لاستخدامه." : "الحقيبة فارغة.", true);
    }

    private void showResult() {
        // Builds the result page and swaps it in as the whole content view; the dashboard views
        // are no longer on screen after this.
        LinearLayout body = Ui.col(this);
        body.setBackgroundColor(0xFF000000);
        body.setPadding(Ui.dp(this, 14), Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18));

        TextView title = Ui.text(this, sim.success ? "أحسنت! أكملت الرحلة" : "انتهت المحاولة",
                28, sim.success ? 0xFF69F0AE : 0xFFFF5252, true);
        title.setGravity(Gravity.CENTER); body.addView(title);

        StringBuilder stars = new StringBuilder();
        // Three slots filled from the left, so stars = 2 gives "★ ★ ☆".
        for (int i = 0; i < 3; i++) stars.append(i < sim.stars ? "★ " : "☆ ");
        TextView sv = Ui.text(this, stars.toString().trim(), 44, 0xFFFFD400, true);
        sv.setGravity(Gravity.CENTER);
        sv.setContentDescription("تقييمك " + Ar.stars(sim.stars));
        body.addView(sv);

        TextView det = Ui.text(this, resultDetails(), 19, 0xFFFFFFFF, false);
        det.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
        body.addView(det);

        // The next-level button appears only on success and when this is not the last level; the
        // next index is also clamped to the last one.
        if (sim.success && level.id < Levels.count() - 1) {
            body.addView(Ui.button(this, "المستوى التالي", "ينتقل إلى المستوى التالي", 0xFFFFD400, 0xFF000000, v -> {
                int next = Math.min(Levels.count() - 1, level.id + 1);
                Intent i = new Intent(this, GameActivity.class);
                i.putExtra("level", next);
                // The current activity finishes and a new instance starts with the next index in
                // its "level" extra.
                finish(); startActivity(i);
            }));
        }
        body.addView(Ui.button(this, "إعادة المحاولة", "يعيد نفس المستوى من البداية",
                0xFF1B2733, 0xFFFFFFFF, v -> {
            Intent i = getIntent(); finish(); startActivity(i);
        }));
        body.addView(Ui.button(this, "إصلاح وترقيات الباص", "اشترِ ترقيات بالارباح", 0xFF4A3B00, 0xFFFFD400, v -> {
            // The upgrades, shop and stats buttons open their screens on top without finishing, so
            // going back returns to this result page.
            startActivity(new Intent(this, UpgradesActivity.class));
        }));
        body.addView(Ui.button(this, "🛒 المتجر", "شراء عناصر ومؤثرات نجاح وفشل", 0xFF4A148C, 0xFFFFFFFF, v -> {
            startActivity(new Intent(this, ShopActivity.class));
        }));
        body.addView(Ui.button(this, "📊 الإحصائيات", "كل ما فعلته في اللعبة", 0xFF0D47A1, 0xFFFFFFFF, v -> {
            startActivity(new Intent(this, StatsActivity.class));
        }));
        body.addView(Ui.button(this, "قائمة المستويات", "يعود إلى قائمة المستويات",
                0xFF1E4E5F, 0xFFFFFFFF, v -> {
            // The level list is started and this activity is finished, so it leaves the back
            // stack.
            startActivity(new Intent(this, LevelListActivity.class)); finish();
        }));
        body.addView(Ui.button(this, "القائمة الرئيسية", "يعود للقائمة الرئيسية",
                0xFF263238, 0xFFFFFFFF, v -> finish()));

        ScrollView sc = Ui.scroll(this, body);
        setContentView(sc);
        // The spoken line does not interrupt: on success it is the simulation's finish speech,
        // otherwise a prompt to retry.
        speech.say(sim.success ? sim.finishSpeech()
                : "اضغط إعادة المحاولة لتحسين نتيجتك.", false);
    }

    private String resultDetails() {
        StringBuilder sb = new StringBuilder();
        sb.append("النقاط: ").append(sim.score).append("\n");
        sb.append("المحطات المخدمة: ").append(sim.served).append(" من ").append(level.stops).append("\n");
        // The missed-stops line appears only when at least one stop was missed.
        if (sim.missed > 0) sb.append("محطات فوّتتها: ").append(sim.missed).append("\n");
        sb.append("الركاب المنقولون: ").append(sim.totalBoarded).append("\n");
        sb.append("الاتجاهات: صحيح ").append(sim.turnsCorrect)
                .append(" • خاطئ ").append(sim.turnsWrongCount)
                .append(" • فائت ").append(sim.turnsMissedCount).append("\n");
        sb.append("الحوادث: ").append(sim.collisions).append("\n");
        sb.append("سلامة الهيكل: ").append(100 - sim.damage).append("%\n");
        sb.append("الراحة: ").append(sim.comfort).append("%\n");
        sb.append("السلامة: ").append(sim.safety).append("%\n");
        // Earnings are truncated to whole units.
        sb.append("الأرباح: ").append((int) sim.money).append(" جنيه\n");
        // Elapsed seconds are formatted as m:ss. The cast applies before dividing, so 125.7 s
        // gives 125 / 60 = 2 and 125 % 60 = 5, shown as 2:05.
        sb.append("الزمن: ").append((int) sim.elapsed / 60).append(":")
                .append(String.format("%02d", (int) sim.elapsed % 60));
        return sb.toString();
    }

    // ════════════════════════════════════════════════════════════════════
    // Simulation.Listener
    // ════════════════════════════════════════════════════════════════════
    @Override public void speak(String text, boolean interrupt) {
        // Forwards simulation speech unchanged, keeping its interrupt flag.
        if (speech != null) speech.say(text, interrupt);
    }

    /** SFX anti-spam: per-sound minimum gap so repeated sounds can't pile up. */
    @Override public void sound(int resId) {
        // Zero ids are ignored, and so is any call made before sounds exists.
        if (sounds == null || resId == 0) return;
        long now = SystemClock.uptimeMillis();
        // per-sound minimum gap — the chime gets the longest one
        long gap = resId == R.raw.sfx_chime ? 1500 : resId == R.raw.sfx_click ? 90
                : resId == R.raw.sfx_brake ? 700 : resId == R.raw.sfx_error ? 900 : 380;
        // A call inside the gap since the last played instance is dropped without updating the
        // time, so the gap counts from the last sound actually played. A brake sound at 1000 ms
        // plays, one at 1500 is dropped (500 < 700), and one at 1700 plays.
        Long last = lastSfx.get(resId);
        if (last != null && now - last < gap) return;
        lastSfx.put(resId, now);
        sounds.play(resId);
    }

    @Override public void event(String message, int color) {
        // The text colour stays until the next event call, since uiAnnounce changes only the text
        // and live region.
        tvBanner.setText(message);
        tvBanner.setTextColor(color);
    }

    @Override public void stateChanged() {
        // resume the engine loop if it was silenced (e.g. after an overlay)
        if (sounds != null && sim.engineOn && !sounds.isEngineOn()) sounds.startEngine();
    }

    /**
     * Only clears the loop flag. onSimFinished runs from the ticker when it sees sim.finished
     * after a tick.
     */
    @Override public void finished(boolean success) { running = false; }

    @Override public void vibrateCrash() {
        // The crash pattern has longer pulses (260, 320, 420) than the success pattern (90, 90,
        // 200) below.
        sounds.vibrate(new long[]{0, 260, 90, 320, 90, 420});
    }

    @Override public void vibrateSuccess() {
        sounds.vibrate(new long[]{0, 90, 60, 90, 60, 200});
    }

    @Override public void voiceClip(String id, String fallback) {
        // Passes the clip id and fallback text to the voice bank unchanged.
        voice.say(id, fallback);
    }

    // ════════════════════════════════════════════════════════════════════
    // Lifecycle
    // ════════════════════════════════════════════════════════════════════
    @Override protected void onResume() {
        super.onResume();
        // Resumes only when no dialog or result page is showing. On the first resume after
        // onCreate the loop is already running, so startTicking returns early.
        if (sim != null && !sim.finished && !dialogOpen && !requestDialogOpen && !resultShown) {
            sim.pause(false); sounds.startEngine(); startTicking();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // Stops the loop, pauses the simulation and silences all audio; the dialog flags are left
        // as they are so onResume can decide whether to restart.
        stopTicking();
        if (sim != null) sim.pause(true);
        if (sounds != null) { sounds.stopEngine(); sounds.stopAmbience(); }
        if (speech != null) speech.stop();
        if (voice != null) voice.stop();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Clears all pending posts, including queued result or achievement posts, before speech
        // and audio are released.
        running = false; h.removeCallbacksAndMessages(null);
        if (speech != null) speech.shutdown();
        if (sounds != null) sounds.release();
        if (voice != null) voice.release();
    }
}
