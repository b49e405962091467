/*
 * Holds the fixed shop catalog and two static lookups over it. find scans the array for an item
 * id. describeAll builds one spoken summary of every item, reading the player's holdings from the
 * given Store. Permanent items report whether they are owned, and the others report a count.
 */
package com.fenvivio.bussim;

/**
 * كتالوج المتجر. العناصر الدائمة تُشترى مرة وتبقى. عناصر الحقيبة تُخزَّن
 * وتُستهلك عند استخدامها أثناء الرحلة (أو من الورشة).
 */
public final class Shop {

    /**
     * One immutable catalog entry. The permanent flag decides whether the store is asked about
     * ownership or about a count.
     */
    public static class Item {
        public final String id, name, desc, emoji;
        public final boolean permanent;
        public final int price;

        Item(String id, String name, String desc, int price, boolean permanent, String emoji) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.price = price;
            this.permanent = permanent;
            this.emoji = emoji;
        }
    }

    /**
     * The array order is the order of both the spoken summary and the on-screen cards. Ids should
     * stay unique, since find returns the first match.
     */
    public static final Item[] ITEMS = new Item[]{
            new Item("lights_xenon", "أنوار زينون", "إضاءة أقوى تقلل خصم الأنوار في الليل والضباب", 1200, true, "🔦"),
            new Item("horn_air", "بوق هوائي", "تنبيه أقوى يفتح لك الطريق أمام المارة", 1400, true, "📯"),
            new Item("speaker", "مكبر صوت", "النداء يجلب ركابًا أكثر في كل محطة", 1800, true, "📢"),
            new Item("radio", "راديو الباص", "أجواء صوتية إضافية داخل الباص", 900, true, "📻"),
            new Item("abs", "فرامل ABS", "فرملة طوارئ أقوى وأقل إزعاجًا للركاب", 1600, true, "🛞"),
            new Item("sensors", "حساسات أمامية", "تحذير مبكر من المواقف المفاجئة بمسافة أطول", 2000, true, "📡"),
            new Item("seat", "مقاعد مريحة", "ترفع راحة الركاب عشر نقاط", 2200, true, "💺"),
            new Item("paint_gold", "طلاء ذهبي", "تخصيص مظهر باصك الذهبي", 700, true, "🎨"),
            new Item("fix", "إصلاح فوري", "يصلح تلف الهيكل كاملًا أثناء الرحلة", 150, false, "🔧"),
            new Item("fuel", "خزان وقود كامل", "يعبئ الخزان فورًا أثناء الرحلة", 100, false, "⛽"),
            new Item("shield", "درع رحلة", "رحلة واحدة بدون أي تلف للهيكل", 400, false, "🛡"),
            new Item("x2", "مضاعف أرباح", "أرباح رحلة واحدة مضاعفة", 350, false, "💰"),
            new Item("skip", "تخطي مستوى", "يفتح المستوى التالي مباشرة", 800, false, "⏭"),
            new Item("coupon", "كوبون ترقية", "خصم خمسين بالمئة على ترقية واحدة", 500, false, "🎟"),
    };

    private Shop() {
    }

    /**
     * Linear scan that returns the first item whose id equals the argument, or null when none
     * matches. A null argument also yields null, because equals(null) is false for every item.
     */
    public static Item find(String id) {
        for (Item it : ITEMS) {
            if (it.id.equals(id)) {
                return it;
            }
        }
        return null;
    }

    /** وصف كل العناصر للقارئ الناطق. */
    public static String describeAll(Store s) {
        StringBuilder b = new StringBuilder();
        for (Item it : ITEMS) {
            // Consumables always report a count, so one with none held still reads as a count of
            // zero rather than as not owned.
            String status = it.permanent
                    ? (s.owned(it.id) ? "مملوك" : "غير مملوك")
                    : "لديك " + Ar.num(s.count(it.id));
            // Each entry ends with a period and a space, so the entries join into one continuous
            // spoken text.
            b.append(it.name).append("، ").append(it.desc).append("، السعر ")
                    .append(Ar.num(it.price)).append(" جنيهًا، ").append(status).append(". ");
        }
        return b.toString();
    }
}
