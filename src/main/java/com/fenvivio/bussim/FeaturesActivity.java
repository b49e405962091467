/*
 * Shows every entry of Features.LIST as a numbered list whose rows can be tapped to hear that
 * feature, plus a count line and a button that reads all features aloud. onCreate builds the
 * header, the count, the button and the ListView in that order, then speaks an introduction. Each
 * row's accessibility description is the same text its tap speaks. The Speech and Sounds objects
 * created here serve the button and the row taps and are released in onDestroy.
 */
package com.fenvivio.bussim;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * شاشة ميزات اللعبة: قائمة كاملة وواضحة لكل ما في اللعبة.
 * للمكفوفين: كل ميزة تُقرأ بصوت واضح عند لمسها أو زر "اقرأ الكل".
 */
public class FeaturesActivity extends Activity {
    /**
     * Created in onCreate and used by the introduction, the read-all button and each row tap.
     */
    private Speech speech;
    private Sounds sounds;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.decorateWindow(this);
        speech = new Speech(this);
        sounds = new Sounds(this);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFF000000);

        LinearLayout head = Ui.row(this); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = Ui.title(this, "✨ ميزات اللعبة");
        // Zero width with weight 1 gives the title all the width left beside the 100dp back
        // button.
        LinearLayout.LayoutParams tP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT); tP.weight = 1;
        head.addView(t, tP);
        head.addView(Ui.smallButton(this, "رجوع", "يعود للقائمة الرئيسية", 0xFF1B2733, 0xFFFFFFFF, v -> finish()),
                new LinearLayout.LayoutParams(Ui.dp(this, 100), ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(head);

        // The visible count uses digits, while the content description spells the number with
        // Ar.num for screen readers.
        TextView count = Ui.small(this, Features.count() + " ميزة مكتملة في هذه النسخة الأخيرة", 0xFF66E0FF);
        count.setContentDescription(Ar.num(Features.count()) + " ميزة في النسخة الأخيرة");
        root.addView(count);

        root.addView(Ui.button(this, "🔊 اقرأ كل الميزات", "يقرأ كل ميزة وشرحها بصوت", 0xFFFFD400, 0xFF000000, v -> {
            sounds.click(); speech.say(Features.allSpoken(), true);
        }));

        ListView list = new ListView(this);
        list.setBackgroundColor(0xFF000000);
        list.setDivider(null); list.setDividerHeight(Ui.dp(this, 4));
        // Entries are read by position: index 0 is the feature title and 1 its explanation.
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return Features.LIST.length; }
            @Override public Object getItem(int i) { return Features.LIST[i]; }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View convertView, ViewGroup parent) {
                String[] f = Features.LIST[i];
                LinearLayout row = Ui.col(FeaturesActivity.this);
                row.setPadding(Ui.dp(FeaturesActivity.this, 12), Ui.dp(FeaturesActivity.this, 9),
                        Ui.dp(FeaturesActivity.this, 12), Ui.dp(FeaturesActivity.this, 9));
                row.setBackground(Ui.round(0xFF101820, Ui.dp(FeaturesActivity.this, 12), 1, 0xFF2C3A47));
                // Numbering is one-based, so position 0 shows as 1.
                row.addView(Ui.text(FeaturesActivity.this, (i + 1) + ". " + f[0], 19, 0xFFFFD400, true));
                row.addView(Ui.text(FeaturesActivity.this, f[1], 16, 0xFFFFFFFF, false));
                row.setContentDescription("الميزة " + Ar.num(i + 1) + ": " + f[0] + ". " + f[1]);
                // The lambda captures this row's position and entry, so a tap speaks exactly the
                // text set as the content description above.
                row.setOnClickListener(v -> { sounds.click(); speech.say("الميزة " + Ar.num(i + 1) + ": " + f[0] + ". " + f[1], true); });
                return row;
            }
        });
        // Height 0 with weight 1 lets the list take the space left below the header, the count and
        // the button.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Spoken after setContentView, once the whole screen is built.
        speech.say("ميزات اللعبة. " + Ar.num(Features.count()) + " ميزة. اضغط على أي ميزة لسماع شرحها.", false);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Releases the speech and sound objects created in onCreate.
        if (speech != null) speech.shutdown();
        if (sounds != null) sounds.release();
    }
}
