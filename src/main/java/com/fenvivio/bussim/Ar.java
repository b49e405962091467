/*
 * Turns numbers into spoken Arabic text for the screens' speech and accessibility descriptions.
 * num does the spelling, and meters, speed, time and stars wrap it with unit words, so they share
 * its range: values of 11,000 and above come back as digits.
 */
package com.fenvivio.bussim;

/** تحويل الأرقام إلى نطق عربي طبيعي. */
public final class Ar {
    private Ar(){}

    /**
     * Lookup tables indexed by digit. num never reads TENS[0], TENS[1] or HUND[0], so those slots
     * are empty or unused.
     */
    private static final String[] ONES = {"صفر","واحد","اثنان","ثلاثة","أربعة","خمسة","ستة","سبعة","ثمانية","تسعة"};
    private static final String[] TEENS = {"عشرة","أحد عشر","اثنا عشر","ثلاثة عشر","أربعة عشر","خمسة عشر","ستة عشر","سبعة عشر","ثمانية عشر","تسعة عشر"};
    private static final String[] TENS = {"","عشرة","عشرون","ثلاثون","أربعون","خمسون","ستون","سبعون","ثمانون","تسعون"};
    private static final String[] HUND = {"","مئة","مئتان","ثلاثمئة","أربعمئة","خمسمئة","ستمئة","سبعمئة","ثمانمئة","تسعمئة"};

    /** نطق عدد صحيح (يدعم حتى الآلاف، وما فوقها يُعاد كأرقام). */
    public static String num(int n) {
        // Negatives are spoken as the word for minus followed by the magnitude.
        if (n < 0) return "سالب " + num(-n);
        if (n < 10) return ONES[n];
        if (n < 20) return TEENS[n - 10];
        if (n < 100) {
            int t = n / 10, r = n % 10;
            // Units come before tens, joined by 'و'; 25 gives ONES[5] + " و" + TENS[2].
            return r == 0 ? TENS[t] : ONES[r] + " و" + TENS[t];
        }
        if (n < 1000) {
            int h = n / 100, r = n % 100;
            // Hundreds recurse on the remainder; 345 gives HUND[3] followed by num(45).
            return r == 0 ? HUND[h] : HUND[h] + " و" + num(r);
        }
        if (n < 2000) { int r = n % 1000; return r == 0 ? "ألف" : "ألف و" + num(r); }
        if (n < 3000) { int r = n % 1000; return r == 0 ? "ألفان" : "ألفان و" + num(r); }
        // 3,000 to 10,999 use the plural thousands word: 5,000 gives num(5) plus that word, and
        // 10,999 gives num(10), the word and then num(999).
        if (n < 11000) {
            int th = n / 1000, r = n % 1000;
            return num(th) + " آلاف" + (r == 0 ? "" : " و" + num(r));
        }
        // Anything of 11,000 or more falls back to plain digits.
        return String.valueOf(n);
    }

    /** نطق مسافة بالأمتار/الكيلومترات. */
    public static String meters(int m) {
        if (m >= 1000) {
            int km = m / 1000, rest = m % 1000;
            String s = num(km) + " كيلومتر";
            // A remainder under 50 metres is dropped, so 1,049 is read as one kilometre only,
            // while 1,050 adds the metres.
            if (rest >= 50) s += " و" + num(rest) + " متر";
            return s;
        }
        return num(m) + " متر";
    }

    /** نطق سرعة. */
    public static String speed(double kmh) {
        // Rounded to the nearest whole km/h before spelling.
        return num((int) Math.round(kmh)) + " كيلومتر في الساعة";
    }

    /** نطق وقت بالثواني. */
    public static String time(int seconds) {
        // Negative durations are clamped to zero.
        if (seconds < 0) seconds = 0;
        if (seconds < 60) return num(seconds) + " ثانية";
        // 125 seconds gives 2 minutes and 5 seconds; a zero seconds part is left out.
        int m = seconds / 60, s = seconds % 60;
        String out = num(m) + " دقيقة";
        if (s > 0) out += " و" + num(s) + " ثانية";
        return out;
    }

    /** نطق عدد نجوم بصيغة مناسبة. */
    public static String stars(int n) {
        // One and two have their own forms; every other value, including 0, uses num plus the
        // plural word.
        if (n == 1) return "نجمة واحدة";
        if (n == 2) return "نجمتان";
        return num(n) + " نجوم";
    }
}
