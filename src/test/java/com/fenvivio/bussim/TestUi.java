package com.fenvivio.bussim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Test helpers: find views by their text, click them, run the main looper, hear the speech. */
final class TestUi {

    private TestUi() {}

    /** Every TextView (buttons included) under root, in layout order. */
    static List<TextView> texts(View root) { return all(root, TextView.class); }

    /** Every view of the given type under root, in layout order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
        }
    }

    static String screen(Activity a) { return join(a.getWindow().getDecorView()); }

    static String join(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : texts(root)) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    /** The first shown button under root whose label contains label, or null. */
    static Button shownButton(View root, String label) {
        for (TextView t : texts(root))
            if (t instanceof Button && t.getText().toString().contains(label) && t.isShown()) return (Button) t;
        return null;
    }

    static Button button(View root, String label) {
        Button b = shownButton(root, label);
        if (b == null) throw new AssertionError("no button \"" + label + "\" in:\n" + join(root));
        return b;
    }

    /** The first view showing label under the activity's window. */
    static TextView find(Activity a, String label) {
        for (TextView t : texts(a.getWindow().getDecorView()))
            if (t.getText().toString().contains(label)) return t;
        throw new AssertionError("nothing shows \"" + label + "\"");
    }

    static void click(Activity a, String label) { button(a.getWindow().getDecorView(), label).performClick(); }

    static Dialog dialog() { return ShadowAlertDialog.getLatestDialog(); }

    static void clickInDialog(String label) { button(dialog().getWindow().getDecorView(), label).performClick(); }

    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    /** Lets the newest TextToSpeech finish its init, so what follows is spoken and recorded. */
    static ShadowTextToSpeech voice() {
        ShadowTextToSpeech s = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        s.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return s;
    }

    static String spoken(ShadowTextToSpeech s) { return spokenSince(s, 0); }

    /** What was spoken from the from-th utterance on, chunks joined by spaces. */
    static String spokenSince(ShadowTextToSpeech s, int from) {
        List<String> all = s.getSpokenTextList();
        return String.join(" ", all.subList(from, all.size())).replaceAll("\\s+", " ");
    }
}
