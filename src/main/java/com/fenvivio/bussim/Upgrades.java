package com.fenvivio.bussim;

/** ورشة الترقيات: أسماء الأنواع وأسعار المستويات. النوع 1 (المحرك) أُلغي ولا يُباع. */
public final class Upgrades {

    private Upgrades() {}

    /** Arabic names indexed by upgrade type (see Store's modifiers). */
    public static final String[] NAMES = {
        "سعة الركاب", "المحرك", "الفرامل", "خزان الوقود", "الراحة والتعليق",
        "هيكل مضاد للحوادث", "كشافات الرؤية", "مكبر النداء", "حساسات السلامة"
    };

    /** Base price of going from level to level + 1; the engine refund in Store.migrate() needs type 1 too. */
    public static int cost(int type, int level) {
        return 300 + level * 200 + type * 20;
    }

    /** Sum of the levels bought across every type. */
    public static int totalLevels(Store store) {
        int n = 0;
        for (int t = 0; t < NAMES.length; t++) n += store.upgrade(t);
        return n;
    }
}
