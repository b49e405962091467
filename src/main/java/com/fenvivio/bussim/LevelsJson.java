/*
 * Builds the level array from the bundled levels.json asset: the whole file is read into memory,
 * decoded as UTF-8, and each object in its top-level levels array is passed field by field to the
 * Level constructor. Results are all-or-nothing, never a partly filled array.
 */
package com.fenvivio.bussim;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * يقرأ كتالوج المستويات من assets/levels.json.
 *
 * يُعيد null بدلًا من رمي استثناء عند الفشل، ويطبع السبب في logcat.
 */
public final class LevelsJson {

    private LevelsJson() {
    }

    public static Level[] load(Context c) {
        try {
            InputStream in = c.getAssets().open("levels.json");
            // The buffer is sized from available() and only the byte count that read reports is
            // decoded.
            byte[] buffer = new byte[in.available()];
            int read = in.read(buffer);
            in.close();
            if (read <= 0) {
                return null;
            }
            String text = new String(buffer, 0, read, StandardCharsets.UTF_8);
            JSONObject root = new JSONObject(text);
            JSONArray entries = root.getJSONArray("levels");
            int n = entries.length();
            // An empty levels array also yields null, so any returned array has at least one
            // entry.
            if (n < 1) {
                return null;
            }
            Level[] out = new Level[n];
            for (int i = 0; i < n; i++) {
                JSONObject o = entries.getJSONObject(i);
                // Each key is required and is read in the constructor's argument order; a missing
                // key or wrong type throws, is caught below, and discards the whole catalog rather
                // than just that entry.
                out[i] = new Level(
                        o.getInt("id"),
                        o.getInt("tier"),
                        o.getString("tierName"),
                        o.getString("origin"),
                        o.getString("destination"),
                        o.getInt("stops"),
                        o.getInt("distanceM"),
                        o.getInt("speedLimit"),
                        o.getString("weather"),
                        o.getInt("traffic"),
                        o.getInt("hazards"),
                        o.getInt("lights"),
                        o.getInt("passengersPerStop"),
                        o.getInt("timeLimitSec"),
                        o.getInt("busNumber"),
                        o.getBoolean("highway"),
                        o.getString("place"),
                        o.getString("busClass"));
            }
            return out;
        } catch (Throwable t) {
            Log.w("BusSim", "levels.json not used: " + t.getMessage());
            return null;
        }
    }
}
