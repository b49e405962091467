/*
 * Builds and serves a fixed table of 2400 bus-route levels in six tiers of 400. Each level's
 * settings are computed from its index alone, so the same index always yields the same level. If
 * init loads a JSON table with at least COUNT entries, that table replaces the generated one.
 * Otherwise all, count and get build the table on first use and cache it in a static field.
 * Cities, places, tier titles and bus classes are picked from the constant arrays by modular or
 * divided indexes, and tip rotates through a fixed list by level number.
 */
package com.fenvivio.bussim;

import android.content.Context;

/** 2400-level generator: 6 tiers x 400 levels, deterministic. */
public final class Levels {

    private Levels() {}
    public static final int COUNT = 2400;
    /**
     * Levels per tier; COUNT / PER_TIER gives the six tiers that TIERS and the tier arithmetic in
     * build rely on.
     */
    public static final int PER_TIER = 400;

    /**
     * Stays null until init accepts a loaded table or all or count runs build; once set, build is
     * not called again.
     */
    private static Level[] levels;

    /* Egyptian cities used as route start and end points */
    public static final String[] CITIES = {
        "الإسكندرية","دمنهور","كفر الدوار","إيتاي البارود","رشيد","أبو حمص","شبراخيت",
        "المحمودية","حوش عيسى","إدكو","الرحمانية","كوم حمادة","الدلنجات","بدر",
        "القاهرة","الجيزة","الهرم","المعادي","مدينة نصر","شبرا الخيمة","بنها",
        "قليوب","الزقازيق","بلبيس","منيا القمح","أبو كبير","ههيا","ديرب نجم","طنطا",
        "المحلة الكبرى","كفر الزيات","زفتى","بسيون","السنطة","المنصورة","طلخا",
        "ميت غمر","دكرنس","شربين","شبين الكوم","قويسنا","منوف","أشمون","الباجور",
        "كفر الشيخ","دسوق","فوه","بيلا","سيدي سالم","الإسماعيلية","فايد",
        "القنطرة","بورسعيد","السويس","دمياط","فارسكور","رأس البر","كفر سعد",
        "الفيوم","سنورس","إطسا","طامية","بني سويف","الواسطى","ناصر","ببا",
        "المنيا","ملوي","سمالوط","بني مزار","مطاي","أسيوط","أبنوب","ديروط",
        "القوصية","سوهاج","جرجا","طهطا","أخميم","المنشاة","قنا","نجع حمادي","قفط",
        "الأقصر","إسنا","أرمنت","أسوان","إدفو","كوم أمبو","دراو","مرسى مطروح",
        "الحمام","العلمين","الغردقة","سفاجا","القصير","مرسى علم","شرم الشيخ",
        "دهب","نويبع","الطور","رأس سدر","أبو زنيمة","كاترين","السلوم","سيوة",
        "بلطيم","جمصة","مصطفى كامل","العريش"
    };

    /* Landmarks used as the level's featured place */
    public static final String[] PLACES = {
        "محطة مصر","الجامعة","المستشفى العام","السوق الكبير","الكورنيش",
        "المدينة الصناعية","الحديقة العامة","النادي الرياضي","الموقف الجديد",
        "الكوبري العلوي","الميدان الرئيسي","المنطقة الأثرية","المنتزه","المطار",
        "المحكمة","مديرية الأمن","المدرسة الثانوية","المسجد الكبير","مول المدينة",
        "محطة القطار","البحر","المركز التجاري"
    };

    /* Bus stop names */
    public static final String[] STATIONS = {
        "ميدان الساعة","شارع الجيش","كوبري النيل","سوق المدينة","الجامعة","المستشفى",
        "حديقة الطفل","المدخل الشرقي","المحكمة","مكتب البريد","النادي",
        "المدرسة الثانوية","المسجد الكبير","الموقف","محطة الترام","شارع بورسعيد",
        "سيدي جابر","محرم بك","سموحة","العصافرة","المنتزه","أبو قير","العجمي",
        "البيطاش","سيدي بشر","فلمنج","شارع النبي دانيال","العتبة","رمسيس",
        "التجمع الخامس","المعرض","الإبراهيمية"
    };

    /**
     * Indexed by n / PER_TIER in build, so it needs one title per tier, six in all.
     */
    public static final String[] TIERS = {
        "مبتدئ",        // 1-400
        "سائق متدرب",   // 401-800
        "محترف",        // 801-1200
        "خبير",         // 1201-1600
        "أسطوري",       // 1601-2000
        "بطل الأسطول"   // 2001-2400
    };

    /* Bus classes, one per two tiers */
    public static final String[] BUS_CLASSES = {
        "باص المدينة الكبير",
        "الباص الكبير جدًا",
        "الباص العملاق",
        "الباص العملاق المزدوج"
    };

    /* 20 tips shown to the player */
    private static final String[] TIPS = {
        "الفرملة الهادئة تزيد راحة الركاب وتزيد أرباحك.",                                                    // 1
        "يمكنك تحميل الركاب من أي مكان: توقف، افتح الأبواب، ثم اضغط زر النداء.",                                  // 2
        "اضغط زر النداء بعد فتح الباب فقط لينادي المشرف على الركاب في المحطة.",                                       // 3
        "عند وصول طلب نزول جديد من راكب، اضغط القبول لتتبعه بالمسافة حتى توقفه.",                                 // 4
        "ترقيات الباص تُشترى من الأرباح وتُحفظ معك في كل المستويات.",                                                              // 5
        "الباص الذي أمامك قد يزمّر لك أو يشير لك بالمرور، خذ بالك.",                                      // 6
        "الحوادث حقيقية: اصطدام بسيارة أمامك يُتلف الباص ويخصم من الأرباح.",                                    // 7
        "المطر والضباب يزيدان مسافة التوقف؛ ابطئ قبل المنعطفات.",                                        // 8
        "استخدم زر الحالة لسماع كل التفاصيل بصوت الذكاء الاصطناعي.",                                       // 9
        "الإشارة الحمراء تعني توقفًا كاملًا، وتجاوزها خطر كبير.",              // 10
        "في الليل والضباب شغّل الأنوار حتى يراك الآخرون.",              // 11
        "الوقود ينفد بالسرعة العالية؛ عبّئه عند التوقف.",              // 12
        "كل خط في مدينة مصرية مختلفة: من الإسكندرية إلى أسوان.",        // 13
        "أكمل الخط كاملًا لتفتح الخط التالي وتحصل على النجوم.",              // 14
        "راكب قد يطلب النزول في أي مكان؛ إن قبلت الطلب سأدلك على مكانه.",                 // 15
        "الطلب يوقف القيادة تلقائيًا حتى تختار القبول أو الرفض.",            // 16
        "الباص كبير جدًا؛ خذ مسافة أمان أكبر عند الفرملة.",             // 17
        "زر النداء لا يظهر إلا عندما يكون الباب مفتوحًا.",                       // 18
        "اطلب من المشرف النداء بعد كل توقف لتزيد عدد الركاب.",              // 19
        "احتسب الأرباح: كل راكب يزيد رصيدك، والترقيات ترفع قدرة الباص.", // 20
    };


    /** Call once at app start. Uses levels from LevelsJson if at least COUNT are loaded. */
    public static void init(Context ctx) {
        Level[] loaded = LevelsJson.load(ctx);
        // A null or too-short result is ignored and levels is left untouched, so the generated
        // table is built on first access instead.
        if (loaded != null && loaded.length >= COUNT) {
            levels = loaded;
            levelCount = loaded.length;
        }
    }

    public static synchronized Level[] all() {
        // The build happens under the class lock, so concurrent first calls to all or count do not
        // each generate the table.
        if (levels == null) build();
        return levels;
    }

    /**
     * Returns the length of whichever table is active, which can exceed COUNT when a longer JSON
     * table was loaded.
     */
    public static synchronized int count() { if (levels == null) build(); return levels.length; }

    public static Level get(int num) {
        Level[] all = all();
        // Out-of-range numbers are clamped to the ends instead of throwing: get(-3) returns entry
        // 0 and get(5000) the last entry, since indexes are zero-based.
        int i = Math.max(0, Math.min(num, all.length - 1));
        return all[i];
    }

    /** Rotating tip for a given level. */
    public static String tip(int num) {
        // Cycles the twenty tips by level number: tip(23) and tip(-23) both give index 3, the
        // fourth tip.
        return TIPS[Math.abs(num) % TIPS.length];
    }

    /**
     * Set only by init from the loaded length; build leaves it at COUNT.
     */
    private static int levelCount = COUNT;

    /**
     * Fills every slot with a level computed from n alone, so repeated builds give identical
     * tables.
     */
    private static void build() {
        levels = new Level[COUNT];
        for (int n = 0; n < COUNT; n++) {
            int tier = n / PER_TIER;               // 0..5
            int inTier = n % PER_TIER;
            // Splits each tier into five bands of 80 levels, and several stats step up per band.
            int local = inTier / 80;               // 0..4 within tier

            // Pick source/destination cities deterministically
            String from = CITIES[(n * 7 + tier * 3) % CITIES.length];
            String to = CITIES[(n * 11 + 5) % CITIES.length];
            // The fallback index is one past the clashing one, so it names a different city as
            // long as CITIES holds no duplicate names. For n=0, from uses index 0 and to uses
            // index 5.
            if (to.equals(from)) to = CITIES[(n * 11 + 6) % CITIES.length];

            String place = PLACES[n % PLACES.length];

            // Example n=400: tier 1, local 0, and n divisible by 4, so 4+1+0+1=6 stops.
            int stops = 4 + tier + (local / 2) + ((n % 4 == 0) ? 1 : 0);
            stops = Math.min(12, stops);
            int passengersPerStop = 3 + tier * 2 + local + (n % 3);
            // Uncapped, the value reaches 3+10+4+2=19 at the top of tier 5, so the cap applies
            // there.
            passengersPerStop = Math.min(16, passengersPerStop);
            // For n=400 this is 700+260+0+6*210=2220, the distance used in the time-limit example
            // below.
            int distance = 700 + tier * 260 + local * 120 + stops * 210;
            // True on every fourth level of tiers 4-5: n=1600 qualifies, n=1601 does not.
            boolean highway = (tier >= 4) && (n % 4 == 0);
            // Tier 0 drives at 50, tiers 1-2 at 60 and tiers 3-5 at 70. Highway levels exist only
            // in tiers 4-5 and run at 90.
            int speed = highway ? 90 : ((tier >= 3) ? 70 : ((tier >= 1) ? 60 : 50));

            String weather = Level.CLEAR;
            if (tier >= 3) {
                // Tiers 3-5 cycle rain, night, fog, night, clear by n mod 5; tier 2 gets rain on
                // every fifth level, and tiers 0-1 stay clear.
                switch (n % 5) { case 0: weather = Level.RAIN; break; case 1: weather = Level.NIGHT; break;
                                 case 2: weather = Level.FOG; break; case 3: weather = Level.NIGHT; break; default: weather = Level.CLEAR; }
            } else if (tier == 2 && n % 5 == 0) {
                weather = Level.RAIN;
            }
            // Peaks at 2+5+3=10, exactly the cap.
            int traffic = Math.min(10, 2 + tier + (n % 4));
            // The uncapped value can reach 12, so it is held at 9. The lights value below likewise
            // reaches 9 and is held at 8.
            int hazards = Math.min(9, local + tier + (n % 3) + (tier >= 4 ? 1 : 0));
            int lights = Math.min(8, 1 + tier + (local / 2) + (n % 2));
            int timeLimit = 0;
            // Tier 0 always keeps 0. For n=400, stops is 6 and distance 2220 at speed 60, giving
            // 2220*6/60*1.6 + 6*38 = 583.
            if (tier > 0) timeLimit = (int) (distance * 6.0 / speed * 1.6 + stops * 38);
            // Yields a number from 100 to 999; n=30 gives 1110 mod 900 = 210, so bus 310.
            int busNumber = 100 + (n * 37) % 900;
            // tier / 2 maps tiers 0-1, 2-3 and 4-5 to the first three classes.
            String bClass = BUS_CLASSES[Math.min(BUS_CLASSES.length - 1, tier / 2)];
            levels[n] = new Level(n, tier, TIERS[tier], from, to, stops, distance, speed,
                    weather, traffic, hazards, lights, passengersPerStop, timeLimit, busNumber, highway, place, bClass);
        }
    }
}
