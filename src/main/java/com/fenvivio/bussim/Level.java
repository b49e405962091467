/*
 * Holds one bus route's fixed parameters and turns them into Arabic text for speech and the level
 * list. The constructor copies each argument and builds the display name once. The weather string
 * picks a spoken name, an icon and the night and lighting flags, while spokenBrief and summaryLine
 * read the same fields to produce a long pre-level briefing and a one-line list summary.
 */
package com.fenvivio.bussim;

/**
 * مستوى واحد = رحلة حافلة كاملة بين محطتين،
 * مع طقس وزحام وقيود سرعة معيّنة.
 * كل النصوص التي تُنطق تُولَّد بالعربية من هذه الحقول.
 */
public class Level {

    /**
     * The weather field is compared against these four values; weatherName and weatherIcon send
     * any other non-null string to their clear-weather branch.
     */
    public static final String CLEAR = "clear";
    public static final String RAIN  = "rain";
    public static final String FOG   = "fog";
    public static final String NIGHT = "night";

    public final int id;
    public final int tier;
    public final String tierName;     // يُنطق مباشرةً
    public final String origin;
    public final String destination;
    public final String name;         // يُعرض للقراءة والقائمة
    public final int stops;
    public final int distanceM;       // طول المسار بالأمتار
    public final int speedLimit;      // كيلو/ساعة
    public final String weather;      // CLEAR/RAIN/FOG/NIGHT
    public final int traffic;
    public final int hazards;
    public final int lights;
    public final int passengersPerStop;
    public final int timeLimitSec;    // 0 = بلا حد زمني
    public final int busNumber;
    public final boolean highway;
    public final String place;        // وصف المنطقة
    public final String busClass;     // نوع الحافلة

    public Level(int id, int tier, String tierName, String origin, String destination, int stops,
                 int distanceM, int speedLimit, String weather, int traffic, int hazards, int lights,
                 int passengersPerStop, int timeLimitSec, int busNumber, boolean highway,
                 String place, String busClass) {
        this.id = id;
        this.tier = tier;
        this.tierName = tierName;
        this.origin = origin;
        this.destination = destination;
        // Level ids are zero-based while this label is one-based, so id 0 becomes route one; the
        // place suffix is fixed here and is not rebuilt later.
        this.name = "خط " + Ar.num(id + 1) + ": من " + origin + " إلى " + destination + " — " + place;
        this.stops = stops;
        this.distanceM = distanceM;
        this.speedLimit = speedLimit;
        this.weather = weather;
        this.traffic = traffic;
        this.hazards = hazards;
        this.lights = lights;
        this.passengersPerStop = passengersPerStop;
        this.timeLimitSec = timeLimitSec;
        this.busNumber = busNumber;
        this.highway = highway;
        this.place = place;
        this.busClass = busClass;
    }

    /**
     * A null weather throws NullPointerException from the string switch, whereas isNight and
     * needsLights call equals on the constant and just return false.
     */
    public String weatherName() {
        switch (weather) {
            case RAIN:  return "مطر";
            case FOG:   return "ضباب";
            case NIGHT: return "ليل";
            default:    return "طقس صافٍ";
        }
    }

    public String weatherIcon() {
        switch (weather) {
            case RAIN:  return "☂";
            case FOG:   return "≋";
            case NIGHT: return "☾";
            default:    return "☀";
        }
    }

    public boolean isNight()      { return NIGHT.equals(weather); }
    /**
     * True for rain, fog and night; clear and any unrecognized value return false.
     */
    public boolean needsLights()  { return NIGHT.equals(weather) || FOG.equals(weather) || RAIN.equals(weather); }

    /** إحاطة كاملة بالعربية تُقرأ قبل بدء المستوى. */
    public String spokenBrief() {
        StringBuilder b = new StringBuilder();
        b.append("المستوى رقم ").append(Ar.num(id + 1)).append("، ").append(name).append(". ");
        b.append("الفئة: ").append(tierName).append(". ");
        b.append("عدد المحطات ").append(Ar.num(stops)).append(". ");
        b.append("طول الخط ").append(Ar.meters(distanceM)).append(". ");
        b.append("الحد الأقصى للسرعة ").append(Ar.num(speedLimit)).append(" كيلومتر في الساعة. ");
        b.append(weatherName()).append(". ");
        // Traffic of 8 or more reads as very heavy, 5 to 7 as moderate, and anything below 5,
        // including zero or negative, as light; for example 6 gives moderate.
        if (traffic >= 8)      b.append("حركة المرور كثيفة جدًا. ");
        else if (traffic >= 5) b.append("حركة المرور متوسطة. ");
        else                   b.append("حركة المرور خفيفة. ");
        // The hazard sentence is added only for a positive count, so zero or negative hazards add
        // nothing.
        if (hazards > 0)       b.append("احترس، هناك ").append(Ar.num(hazards)).append(" مواقف مفاجئة محتملة. ");
        // Any non-positive time limit, not only zero, is announced as having no time limit.
        if (timeLimitSec > 0)  b.append("الوقت المتاح ").append(Ar.time(timeLimitSec)).append(". ");
        else                   b.append("بدون حد زمني، خذ وقتك. ");
        b.append("نوع الباص ").append(busClass).append("، رقم الباص ").append(Ar.num(busNumber)).append(". ");
        b.append("اضغط زر زيادة السرعة للانطلاق.");
        return b.toString();
    }

    /** السطر المختصر الظاهر في قائمة المستويات. */
    public String summaryLine() {
        // Minutes come from integer division, so 90 seconds shows as 1 and 45 seconds as 0 while
        // still taking the timed branch; stops and speed are appended directly rather than through
        // Ar.num as in spokenBrief.
        return busClass + " • " + tierName
                + " • " + stops + " محطات • " + speedLimit + " كم/س"
                + " • " + weatherName()
                + (timeLimitSec > 0 ? " • " + (timeLimitSec / 60) + " دقائق" : " • بلا وقت");
    }
}
