/*
 * Holds a fixed table of player statistics, one row per stat holding its key, its display label
 * and its group name, plus lookups over that table. The label, groups and group methods each scan
 * the table from the top, so table order sets lookup order and display order. The niceValue method
 * formats one stored count for display according to its key.
 */
package com.fenvivio.bussim;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Player statistics definitions: each stat has a stable key, an Arabic
 * label and the group it is shown under.
 */
public final class Stats {

    private Stats() {}

    /** key / Arabic label / group */
    public static final String[][] DEFS = {
        {"plays","مرات اللعب","عام"},
        {"levels_done","مستويات مكتملة","عام"},
        {"levels_failed","محاولات فاشلة","عام"},
        {"stars","إجمالي النجوم","عام"},
        {"time_played","ثواني اللعب","عام"},
        {"distance_m","المسافة المقطوعة بالأمتار","عام"},
        {"money_earned","إجمالي الأرباح","عام"},
        {"money_spent","إجمالي المصروفات","عام"},
        {"help_read","صفحات الشرح المقروءة","عام"},

        {"passengers","عدد الركاب المنقولين","الركاب والمحطات"},
        {"boarded","ركاب صعدوا","الركاب والمحطات"},
        {"alighted","ركاب نزلوا","الركاب والمحطات"},
        {"stops_served","محطات خُدمت","الركاب والمحطات"},
        {"stops_missed","محطات فوّتتها","الركاب والمحطات"},
        {"hail_used","مرات نداء الركاب","الركاب والمحطات"},
        {"hail_passengers","ركاب جاؤوا بالنداء","الركاب والمحطات"},
        {"board_anywhere","مرات التحميل من أي مكان","الركاب والمحطات"},
        {"max_passengers","أكبر عدد ركاب في باصك","الركاب والمحطات"},

        {"req_new","طلبات نزول وصلت","طلبات النزول"},
        {"req_accepted","طلبات قبلتها","طلبات النزول"},
        {"req_rejected","طلبات رفضتها","طلبات النزول"},
        {"req_completed","طلبات أنزلت راكبها","طلبات النزول"},
        {"req_failed","طلبات فشلت","طلبات النزول"},

        {"accel","ضغطات تسريع","القيادة"},
        {"decel","ضغطات تخفيف","القيادة"},
        {"brake","مرات الفرملة","القيادة"},
        {"emergency","مرات فرملة الطوارئ","القيادة"},
        {"horn","مرات استخدام التنبيه","القيادة"},
        {"lights_on","مرات تشغيل الأنوار","القيادة"},
        {"fuel_fills","مرات التعبئة","القيادة"},
        {"repairs","مرات الإصلاح","القيادة"},
        {"damage_total","إجمالي التلف الذي لحق بالباص","القيادة"},

        {"turns_total","انعطافات مطلوبة","الاتجاهات"},
        {"turns_correct","انعطافات صحيحة","الاتجاهات"},
        {"turns_wrong","انعطافات خاطئة","الاتجاهات"},
        {"turns_missed","انعطافات فوّتها","الاتجاهات"},

        {"crashes","حوادث","السلامة"},
        {"violations","مخالفات سرعة وإشارات","السلامة"},
        {"hazards_dodged","مواقف خطرة تجنبتها","السلامة"},
        {"hazards_failed","مواقف لم تتجنبها","السلامة"},
        {"clean_runs","رحلات نظيفة","السلامة"},
        {"perfect_runs","رحلات مثالية بثلاث نجوم","السلامة"},

        {"rain_runs","رحلات في المطر","الطقس"},
        {"night_runs","رحلات ليلية","الطقس"},
        {"fog_runs","رحلات في الضباب","الطقس"},

        {"shop_buys","مشتريات من المتجر","المتجر والترقيات"},
        {"shop_fails","محاولات شراء فاشلة","المتجر والترقيات"},
        {"upgrades_bought","ترقيات اشتريتها","المتجر والترقيات"},
        {"items_used","عناصر استخدمتها من الحقيبة","المتجر والترقيات"},
        {"coupon_used","كوبونات خصم استخدمتها","المتجر والترقيات"},
        {"shield_saves","مرات حمى الدرع الباص","المتجر والترقيات"},
    };

    /**
     * Scans the table in order and returns the label of the first row whose key matches. An
     * unknown key is returned unchanged, and a null key matches no row, so null is returned.
     */
    public static String label(String key) {
        for (String[] e : DEFS) if (e[0].equals(key)) return e[1];
        return key;
    }

    /**
     * The LinkedHashSet drops repeated group names but keeps the order in which each first
     * appears. With the current table this gives eight groups.
     */
    public static String[] groups() {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (String[] e : DEFS) set.add(e[2]);
        return set.toArray(new String[0]);
    }

    /**
     * Returns the table's own row arrays in table order, not copies, so changing a returned row
     * changes the table. A name that matches no group gives an empty list.
     */
    public static List<String[]> group(String g) {
        ArrayList<String[]> out = new ArrayList<>();
        for (String[] e : DEFS) if (e[2].equals(g)) out.add(e);
        return out;
    }

    /** Pretty-print a stat value based on what the key represents. */
    public static String niceValue(String key, long v) {
        // Each value is capped with Math.min before the int cast, so large long counts never
        // overflow the cast. For example, a distance of 5,000,000 is passed on as 2,000,000. Lower
        // bounds are not applied, and a null key throws here.
        if (key.equals("distance_m"))
            return Ar.meters((int) Math.min(2000000, v));
        if (key.equals("time_played"))
            return Ar.time((int) Math.min(359999, v));
        if (key.equals("stars"))
            return Ar.num((int) Math.min(100000, v)) + " نجمة";
        // Any key without its own case above, including unknown keys, is formatted as a plain
        // number with the 2,000,000 cap.
        return Ar.num((int) Math.min(2000000, v));
    }
}
