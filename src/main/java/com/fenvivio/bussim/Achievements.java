/*
 * Holds a fixed table of achievements and checks each one against the counters a Store keeps. Each
 * row is an id, an Arabic label, a stat key and a numeric target written as text. evaluate walks
 * the table in order, skips rows the Store already reports as granted, grants every row whose stat
 * has reached its target, and returns the labels of those rows so the caller can announce them.
 * unlockedCount, summarySpeech, find and progress read the same table and Store without granting
 * anything. Grant status is looked up by the id string, so an id must stay unchanged for an
 * earlier grant of it to be found again.
 */
package com.fenvivio.bussim;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only static members and a private constructor, so it is used as a namespace over LIST rather
 * than instantiated.
 */
public final class Achievements {

    /** {id, label, statKey, target} */
    public static final String[][] LIST = {
        // ── المشاوير ──
        {"l1", "أول مشوار", "levels_done", "1"},
        {"l3", "على الطريق", "levels_done", "3"},
        {"l5", "سائق مبتدئ", "levels_done", "5"},
        {"l10", "عشر محطات", "levels_done", "10"},
        {"l15", "منتظم", "levels_done", "15"},
        {"l20", "عشرون مستوى", "levels_done", "20"},
        {"l30", "محترف صاعد", "levels_done", "30"},
        {"l40", "أربعون خطًا", "levels_done", "40"},
        {"l50", "نصف المئة", "levels_done", "50"},
        {"l60", "سائق المدينة", "levels_done", "60"},
        {"l75", "خبير الطرق", "levels_done", "75"},
        {"l90", "تسعون مستوى", "levels_done", "90"},
        {"l100", "مئة مستوى", "levels_done", "100"},
        {"l120", "مئة وعشرون", "levels_done", "120"},
        {"l150", "مئة وخمسون", "levels_done", "150"},
        {"l180", "طريق طويل", "levels_done", "180"},
        {"l200", "مئتا مستوى", "levels_done", "200"},
        {"l250", "ربع الألف", "levels_done", "250"},
        {"l300", "ثلاث مئة", "levels_done", "300"},
        {"l360", "المحطة الكبرى", "levels_done", "360"},
        {"l400", "أربع مئة", "levels_done", "400"},
        {"l450", "خمس مئة", "levels_done", "450"},
        {"l500", "نصف الألف", "levels_done", "500"},
        {"l600", "ست مئة", "levels_done", "600"},
        {"l700", "سبع مئة", "levels_done", "700"},
        {"l800", "ثمان مئة", "levels_done", "800"},
        {"l900", "تسع مئة", "levels_done", "900"},
        {"l1000", "ألف مستوى", "levels_done", "1000"},
        {"l1100", "ألف ومئة", "levels_done", "1100"},
        {"l1200", "أسطورة الطرق", "levels_done", "1200"},
        // ── الركاب ──
        {"p10", "عشرة ركاب", "passengers", "10"},
        {"p50", "خمسون راكبًا", "passengers", "50"},
        {"p100", "مئة راكب", "passengers", "100"},
        {"p250", "ربع الألف راكب", "passengers", "250"},
        {"p500", "خمس مئة راكب", "passengers", "500"},
        {"p1000", "ألف راكب", "passengers", "1000"},
        {"p2000", "ألفا راكب", "passengers", "2000"},
        {"p5000", "خمسة آلاف راكب", "passengers", "5000"},
        {"p10000", "عشرة آلاف راكب", "passengers", "10000"},
        {"p25000", "خمسة وعشرون ألفًا", "passengers", "25000"},
        {"p50000", "خمسون ألف راكب", "passengers", "50000"},
        {"p100000", "مئة ألف راكب", "passengers", "100000"},
        {"b50", "خمسون صاعدًا", "boarded", "50"},
        {"b250", "مئتا صاعد", "boarded", "250"},
        {"b1000", "ألف صاعد", "boarded", "1000"},
        {"a50", "خمسون نازلًا", "alighted", "50"},
        {"a250", "مئتا نازل", "alighted", "250"},
        {"a1000", "ألف نازل", "alighted", "1000"},
        {"s10", "عشر محطات", "stops_served", "10"},
        {"s50", "خمسون محطة", "stops_served", "50"},
        {"s100", "مئة محطة", "stops_served", "100"},
        {"s500", "خمس مئة محطة", "stops_served", "500"},
        {"s1000", "ألف محطة", "stops_served", "1000"},
        {"s5000", "خمسة آلاف محطة", "stops_served", "5000"},
        {"m100", "مئة رحلة نظيفة", "clean_runs", "100"},
        {"miss1", "أول محطة فائتة", "stops_missed", "1"},
        {"miss10", "عشر محطات فائتة", "stops_missed", "10"},
        {"miss50", "خمسون محطة فائتة", "stops_missed", "50"},
        // ── النداء والسعة وطلبات النزول ──
        {"hail10", "عشر نداءات", "hail_used", "10"},
        {"hail100", "مئة نداء", "hail_used", "100"},
        {"hail500", "خمس مئة نداء", "hail_used", "500"},
        {"hp100", "مئة راكب بالنداء", "hail_passengers", "100"},
        {"hp1000", "ألف راكب بالنداء", "hail_passengers", "1000"},
        {"any10", "تحميل حر", "board_anywhere", "10"},
        {"any100", "مئة تحميل حر", "board_anywhere", "100"},
        {"cap95", "باص ممتلئ", "max_passengers", "95"},
        {"cap150", "مئة وخمسون راكبًا", "max_passengers", "150"},
        {"cap200", "مئتا راكب", "max_passengers", "200"},
        {"cap235", "أقصى سعة", "max_passengers", "235"},
        {"rq1", "أول طلب نزول", "req_accepted", "1"},
        {"rq10", "عشر طلبات", "req_accepted", "10"},
        {"rq50", "خمسون طلبًا", "req_accepted", "50"},
        {"rq100", "مئة طلب", "req_accepted", "100"},
        {"rq500", "خمس مئة طلب", "req_accepted", "500"},
        {"rqf50", "خمسون رفضًا", "req_rejected", "50"},
        {"rqc100", "مئة طلب مكتمل", "req_completed", "100"},
        {"rqc500", "خمس مئة مكتمل", "req_completed", "500"},
        {"rqfail20", "عشرون طلبًا فاشلًا", "req_failed", "20"},
        // ── التحكم ──
        {"acc100", "مئة تسريع", "accel", "100"},
        {"acc1000", "ألف تسريع", "accel", "1000"},
        {"dec100", "مئة تخفيف", "decel", "100"},
        {"dec1000", "ألف تخفيف", "decel", "1000"},
        {"brk1", "أول فرملة", "brake", "1"},
        {"brk100", "مئة فرملة", "brake", "100"},
        {"brk1000", "ألف فرملة", "brake", "1000"},
        {"emg1", "أول طوارئ", "emergency", "1"},
        {"emg25", "خمس وعشرون طوارئ", "emergency", "25"},
        {"emg200", "مئتا طوارئ", "emergency", "200"},
        {"horn50", "خمسون تنبيهًا", "horn", "50"},
        {"horn500", "خمس مئة تنبيه", "horn", "500"},
        {"light50", "خمسون إضاءة", "lights_on", "50"},
        {"light500", "خمس مئة إضاءة", "lights_on", "500"},
        {"fuel10", "عشر تعبئات", "fuel_fills", "10"},
        {"fuel100", "مئة تعبئة", "fuel_fills", "100"},
        {"rep1", "أول إصلاح", "repairs", "1"},
        {"rep20", "عشرون إصلاحًا", "repairs", "20"},
        // ── الانعطافات ──
        {"t1", "أول انعطاف صحيح", "turns_correct", "1"},
        {"t25", "خمسة وعشرون انعطافًا", "turns_correct", "25"},
        {"t100", "مئة انعطاف", "turns_correct", "100"},
        {"t500", "خمس مئة انعطاف", "turns_correct", "500"},
        {"t1000", "ألف انعطاف", "turns_correct", "1000"},
        {"tw10", "عشرة انعطافات خاطئة", "turns_wrong", "10"},
        {"tw100", "مئة انعطاف خاطئ", "turns_wrong", "100"},
        {"tm25", "خمسة وعشرون انعطافًا فائتًا", "turns_missed", "25"},
        // ── الأمان ──
        {"cr1", "أول حادث", "crashes", "1"},
        {"cr10", "عشرة حوادث", "crashes", "10"},
        {"cr50", "خمسون حادثًا", "crashes", "50"},
        {"vio10", "عشر مخالفات", "violations", "10"},
        {"vio50", "خمسون مخالفة", "violations", "50"},
        {"vio200", "مئتا مخالفة", "violations", "200"},
        {"hz10", "عشر مواقف خطرة", "hazards_dodged", "10"},
        {"hz50", "خمسون موقفًا", "hazards_dodged", "50"},
        {"hz200", "مئتا موقف", "hazards_dodged", "200"},
        {"hzf10", "عشر مواقف فائتة", "hazards_failed", "10"},
        // ── الأحوال الجوية والليل ──
        {"rain5", "خمس رحلات مطر", "rain_runs", "5"},
        {"rain50", "خمسون رحلة مطر", "rain_runs", "50"},
        {"night5", "خمس رحلات ليلية", "night_runs", "5"},
        {"night50", "خمسون رحلة ليلية", "night_runs", "50"},
        {"fog5", "خمس رحلات ضباب", "fog_runs", "5"},
        {"fog50", "خمسون رحلة ضباب", "fog_runs", "50"},
        // ── المتجر والترقيات ──
        {"shop1", "أول شراء", "shop_buys", "1"},
        {"shop10", "عشر مشتريات", "shop_buys", "10"},
        {"shop50", "خمسون شراءً", "shop_buys", "50"},
        {"shop100", "مئة شراء", "shop_buys", "100"},
        {"shopfail5", "خمس محاولات فاشلة", "shop_fails", "5"},
        {"upg1", "أول ترقية", "upgrades_bought", "1"},
        {"upg10", "عشر ترقيات", "upgrades_bought", "10"},
        {"upg30", "ثلاثون ترقية", "upgrades_bought", "30"},
        {"upg60", "ستون ترقية", "upgrades_bought", "60"},
        {"item10", "عشر عناصر مستخدمة", "items_used", "10"},
        {"item50", "خمسون عنصرًا", "items_used", "50"},
        {"shield5", "خمس مرات درع", "shield_saves", "5"},
        {"shield25", "خمس وعشرون مرة درع", "shield_saves", "25"},
        // ── المال والوقت والنقاط ──
        {"money1000", "أول ألف جنيه", "money_earned", "1000"},
        {"money10000", "عشرة آلاف جنيه", "money_earned", "10000"},
        {"money100000", "مئة ألف جنيه", "money_earned", "100000"},
        {"money1000000", "مليون جنيه", "money_earned", "1000000"},
        {"spent10000", "عشرة آلاف مصروف", "money_spent", "10000"},
        {"dist1", "كيلومتر واحد", "distance_m", "1000"},
        {"dist100", "مئة كيلومتر", "distance_m", "100000"},
        {"dist1000", "ألف كيلومتر", "distance_m", "1000000"},
        {"time1", "ساعة لعب", "time_played", "3600"},
        {"time10", "عشر ساعات لعب", "time_played", "36000"},
        {"star100", "مئة نجمة", "stars", "100"},
        {"star500", "خمس مئة نجمة", "stars", "500"},
        {"star1000", "ألف نجمة", "stars", "1000"},
        {"star2000", "ألفا نجمة", "stars", "2000"},
        {"star3000", "ثلاثة آلاف نجمة", "stars", "3000"},
        {"perfect10", "عشر رحلات مثالية", "perfect_runs", "10"},
        {"perfect100", "مئة رحلة مثالية", "perfect_runs", "100"},
        {"perfect500", "خمس مئة رحلة مثالية", "perfect_runs", "500"},
        // ── عام ──
        {"help12", "قرأت الشرح كاملًا", "help_read", "12"},
        {"fail1", "أول محاولة فاشلة", "levels_failed", "1"},
        {"fail50", "خمسون محاولة فاشلة", "levels_failed", "50"},
        {"plays100", "مئة محاولة لعب", "plays", "100"},
        {"plays1000", "ألف محاولة لعب", "plays", "1000"},
        {"dmg1000", "ألف نقطة تلف", "damage_total", "1000"},
        {"turnreq100", "مئة انعطاف مطلوب", "turns_total", "100"},
    };

    /**
     * Private and empty, so no instance of the class can be created from outside it.
     */
    private Achievements() {
    }

    /** راجع الإحصاءات وامنح ما بلغ هدفه، ويُرجع أسماء الإنجازات المفتوحة الآن. */
    public static List<String> evaluate(Store store) {
        // Collects labels (a[1]) rather than ids, because the result is meant for display or
        // speech, not for lookups.
        List<String> fresh = new ArrayList<>();
        // Rows are visited in table order, so the returned labels follow the table's order rather
        // than the order in which the stats crossed their targets.
        for (String[] a : LIST) {
            // Skipping granted ids means a row is granted at most once, and a later call never
            // returns its label again even though its stat stays above the target.
            if (store.hasAchievement(a[0])) {
                continue;
            }
            // The check uses >=, so reaching the target exactly unlocks the row. Several rows can
            // share one stat key. For example, with passengers at 120 and none of those rows held
            // yet, one call unlocks the targets 10, 50 and 100 but not 250. The target text is
            // parsed on every call. A target that is not a whole number would make Long.parseLong
            // throw NumberFormatException and end the loop, after the earlier rows had already
            // been granted.
            if (store.stat(a[2]) >= Long.parseLong(a[3])) {
                // The grant is written to the Store before the label is added, so a row counts as
                // unlocked even if the caller ignores the returned list.
                store.giveAchievement(a[0]);
                fresh.add(a[1]);
            }
        }
        // Returns an empty list when nothing new was reached. A new list is made on each call, so
        // the caller owns it.
        return fresh;
    }

    /** السياق غير مستخدم. */
    public static List<String> evaluate(Context context, Store store) {
        // Gives exactly the same result as the single-argument form, including its side effect of
        // granting achievements in the Store.
        return evaluate(store);
    }

    /**
     * Counts only ids that appear in LIST. An id the Store holds that has no row in the table does
     * not raise this number.
     */
    public static int unlockedCount(Store store) {
        int n = 0;
        for (String[] a : LIST) {
            if (store.hasAchievement(a[0])) {
                n++;
            }
        }
        return n;
    }

    public static String summarySpeech(Store store) {
        // Puts the unlocked count and the table size into one Arabic sentence. Both numbers pass
        // through Ar.num, and the sentence ends in a period and a space so that more text can be
        // appended directly.
        return "فتحت " + Ar.num(unlockedCount(store)) + " إنجازًا من أصل " + Ar.num(LIST.length) + ". ";
    }

    public static int count() {
        // The same total that summarySpeech reports. Every row counts, including several rows that
        // share one stat key.
        return LIST.length;
    }

    /**
     * A linear search that returns the first row whose id matches exactly; matching is
     * case-sensitive.
     */
    public static String[] find(String id) {
        for (String[] a : LIST) {
            if (a[0].equals(id)) {
                // Returns the table's own row array, not a copy, so writing into it changes LIST
                // for every later caller.
                return a;
            }
        }
        // Null means the id is unknown. Callers must check for it before calling progress, which
        // reads a[2] and would throw on null.
        return null;
    }

    /** نسبة التقدم 0-100 لإنجاز معيّن. */
    public static int progress(String[] a, Store store) {
        // Reads the stat named by the row's key. Several rows can read the same counter, and each
        // one gets its own percentage.
        long v = store.stat(a[2]);
        long target = Long.parseLong(a[3]);
        // A target of zero or less counts as complete, and this check also keeps the division
        // below from dividing by zero.
        if (target <= 0) {
            return 100;
        }
        // Multiplying by 100 before dividing keeps the percentage whole, and integer division
        // rounds it down. For example, money_earned at 2500 against a target of 10000 gives 250000
        // / 10000 = 25. At 9999 the result is 99, so the bar shows 100 only once the target is
        // actually met. At 15000 the value would be 150, and the min clips it to 100.
        return (int) Math.min(100, v * 100 / target);
    }
}
