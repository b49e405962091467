package com.fenvivio.bussim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The start, not a test: runs the game's launcher screen (MainActivity) under Robolectric, the
 * Android host here, lets its main looper run, prints what the screen shows and what the game
 * spoke, and writes the screen to target/main-menu.png. See README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowTextToSpeech voice = TestUi.voice();
        TestUi.idle(3000);

        System.out.println("── on screen ──");
        for (TextView t : TestUi.texts(menu.getWindow().getDecorView())) System.out.println(t.getText());
        System.out.println("── spoken ──");
        System.out.println(TestUi.spoken(voice));

        View page = ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
        View column = ((ViewGroup) page).getChildAt(0);
        Bitmap shot = Bitmap.createBitmap(column.getWidth(), column.getHeight(), Bitmap.Config.ARGB_8888);
        column.draw(new Canvas(shot));
        File png = new File("target/main-menu.png");
        try (FileOutputStream out = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("── screen written to " + png.getPath() + " ──");
    }
}
