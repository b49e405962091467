/*
 * Shows the about screen: a title row with a back button, then four lines of text (app name,
 * version label, developer, and a note on where the sounds come from), all spoken together once
 * the view is set. Speech and Sounds are created in onCreate and released in onDestroy, so both
 * live only as long as the activity.
 */
package com.fenvivio.bussim;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/** شاشة حول اللعبة: الاسم والإصدار والمطور وحقوق الأصوات. */
public class AboutActivity extends Activity {

    private Speech speech;
    private Sounds sounds;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.decorateWindow(this);
        speech = new Speech(this);
        sounds = new Sounds(this);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Color.BLACK);
        root.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));

        LinearLayout top = Ui.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 lets the title take all the width left over after the back
        // button's fixed 100 dp.
        top.addView(Ui.title(this, "ℹ حول اللعبة"),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        top.addView(Ui.smallButton(this, "رجوع", "يعود للقائمة الرئيسية", 0xFF1B2733, Color.WHITE, v -> {
                    sounds.click();
                    finish();
                }),
                new LinearLayout.LayoutParams(Ui.dp(this, 100), ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(top);

        String[] lines = {
                getString(R.string.app_name),
                getString(R.string.version_label),
                "المطور: " + getString(R.string.developer),
                "الأصوات: المؤثرات نغمات بسيطة مؤقتة، والكلام من محرك تحويل النص إلى كلام في جهازك أو من قارئ الشاشة."
        };
        // Each line gets its own TextView, so the screen order matches the array order.
        for (String s : lines) root.addView(Ui.body(this, s));

        setContentView(Ui.scroll(this, root));
        // Joining with ". " makes the four lines one utterance with a pause between each, e.g. "A.
        // B. C. D".
        speech.say(String.join(". ", lines), false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks cover an onCreate that threw before these fields were assigned.
        if (speech != null) speech.shutdown();
        if (sounds != null) sounds.release();
    }
}
