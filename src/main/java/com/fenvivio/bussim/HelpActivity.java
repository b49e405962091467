/*
 * Shows a paged help screen built from a fixed table of title and body pairs, one page at a time,
 * with navigation and a spoken reading of the current page. onCreate sets up the window, creates
 * the speech and sound helpers, builds the views once, then shows and reads the first page. Every
 * page change goes through showPage, which clamps the index, records reading progress in Store,
 * refreshes the visible text and screen-reader descriptions, and speaks the page. The buttons only
 * change the shared page index through showPage or read it through readPage. onDestroy releases
 * the speech and sound helpers.
 */
package com.fenvivio.bussim;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Paged help screen: one bus/gameplay feature per page with big Arabic text and
 * Previous / Read / Next buttons (read aloud for blind players).
 */
public class HelpActivity extends Activity {

    /** Pages of help content: each entry is { title, body }. */
    private static final String[][] PAGES = {
        { "1. مرحبًا بك في محاكاة سائق الباص",
          "هذه لعبة محاكاة قيادة باص مدينة، مبنية بالكامل بالصوت والكلام، ومصممة لقارئ الشاشة.\n" +
          "أنت سائق باص عملاق في كل محافظات مصر: من الإسكندرية إلى أسوان ومن سيوة إلى العريش.\n" +
          "ألفان وأربعمئة خط في ست فئات صعوبة، وكل خط لمدينة مصرية مختلفة.\n" +
          "مهمتك: نقل الركاب بأمان من محطة إلى محطة حتى نهاية الخط، مع الالتزام بالسرعة، ومراعاة راحة الركاب، وتجنب الحوادث، والوصول في الوقت المحدد.\n" +
          "اللعبة تعمل بدون إنترنت، وكل شيء يُوصف لك صوتيًا، وكل زر مكتوب ويُقرأ لقارئ الشاشة.\n" +
          "تم التطوير بواسطة سامي فؤاد منصور." },

        { "2. الأصوات: الذكاء الاصطناعي يتكلم معك",
          "اللعبة مسجلة بأصوات ذكاء اصطناعي حقيقية، عدة شخصيات بنبرات مختلفة:\n" +
          "المشرف على الخط: يعلن المحطات والتحذيرات والنتائج.\n" +
          "المضيفة: تعلن صعود ونزول الركاب والأعداد بالتفصيل.\n" +
          "المراقب الأمني: يطلق التحذيرات الخطيرة بسرعة وحزم.\n" +
          "الراكب: هو من يطلب النزول في أي مكان.\n" +
          "وسائق الباص الذي أمامك يزمّر لك ويشير لك بالمرور.\n" +
          "كل الأصوات مسجلة داخل التطبيق، تعمل بدون إنترنت، وتُسمع مع مؤثرات صوتية حقيقية للمحرك والأبواب." },

        { "3. شاشة اللعب: معلوماتك أمامك دائمًا",
          "في أعلى الشاشة اسم الخط ونوع الباص والمدينة.\n" +
          "بطاقة الحالة تعرض: السرعة، تقدم الرحلة، المحطة القادمة والمسافة، عدد الركاب من السعة الكاملة، الوقود، الراحة، وسلامة الهيكل.\n" +
          "شريط التتبع الأخضر يظهر عندما تقبل طلب نزول من راكب، ويوضح المسافة المتبقية لمكان نزوله.\n" +
          "في أي وقت اضغط زر الحالة ليقرأ كل شيء، أو زر ماذا أفعل ليقول لك الخطوة التالية." },

        { "4. أزرار التحكم",
          "تسريع وتخفيف: يرفعان أو يخفضان السرعة المطلوبة عشرة كيلومترات.\n" +
          "فرامل: توقف هادئ عند المحطة. طوارئ: فرملة قوية فورية.\n" +
          "الأبواب: فتح وإغلاق — لا تُفتح إلا بعد التوقف التام.\n" +
          "نداء الركاب: يظهر فقط بعد فتح الأبواب، وينادي المشرف على الركاب في المكان الحالي ليزيد عدد الصاعدين.\n" +
          "تحميل من هنا: يظهر بعد فتح الأبواب، ويحمّل وينزّل الركاب في أي مكان تتوقف فيه، وليس في المحطات فقط.\n" +
          "تنبيه: آلة تنبيه الباص. الأنوار: للإضاءة ليلًا وفي الضباب.\n" +
          "وقود: تعبئة أثناء التوقف. إصلاح: يصلح تلف الهيكل بعد الحوادث أثناء التوقف.\n" +
          "الحقيبة: تستخدم منها عناصر المتجر داخل الرحلة مثل الدرع والوقود والإصلاح.\n" +
          "الحالة وماذا أفعل يعملان في أي لحظة. إيقاف: إيقاف مؤقت أو إعادة أو خروج." },

        { "5. المحطات والركاب والأبواب",
          "عند اقترابك من المحطة يعلن المشرف المسافة، ثم يطلب منك التوقف.\n" +
          "توقف تمامًا ثم اضغط الأبواب. يبدأ الركاب بالنزول والصعود، وتسمع المضيفة تقول لك: كم راكبًا صعد وكم راكبًا نزل وكم عدد الركاب الحاليين بالتفصيل.\n" +
          "يمكنك بعد فتح الأبواب الضغط على نداء الركاب لينادي المشرف على من في المكان ليزيد الصاعدين.\n" +
          "يمكنك أيضًا الضغط على تحميل من هنا للتحميل في أي مكان على الطريق، حتى لو لم تكن محطة.\n" +
          "بعد انتهاء الصعود أغلق الأبواب ثم انطلق. إذا تحركت والأبواب مفتوحة تُخصم من السلامة." },

        { "6. طلبات النزول من الركاب",
          "الراكب يمكنه النزول في أي مكان يريده. عندما يريد النزول يرسل لك طلبًا.\n" +
          "يظهر الطلب كنافذة أمامك، وتتوقف القيادة تلقائيًا حتى تقرر: اقبل أو ارفض.\n" +
          "إذا قبلت الطلب يبدأ شريط التتبع الأخضر ويقول لك المشرف المسافة المتبقية إلى مكان النزول.\n" +
          "عند الوصول يطلب منك المشرف التوقف الآن. إذا توقفت ينزل الراكب وتكسب أجرًا إضافيًا.\n" +
          "إذا رفضت الطلب تكمل خطك مع خصم بسيط، وإذا قبلت ولم تتوقف في الوقت المناسب تفقد جزءًا من النقاط." },

        { "7. الباص العملاق والحوادث الحقيقية",
          "الباص في اللعبة كبير جدًا جدًا: يبدأ من خمسة وتسعين راكبًا ويكبر مع كل فئة ومع ترقياتك.\n" +
          "الحوادث حقيقية: إذا اصطدمت بسيارة توقفت فجأة أو اقتربت من مركبة أمامك بسرعة، يتلف الهيكل وتنخفض السلامة.\n" +
          "الهيكل المتضرر يظهر في بطاقة الحالة، وتستطيع إصلاحه من زر إصلاح أثناء التوقف مقابل مال.\n" +
          "هناك مركبات أمامك تسير على الطريق: قد تتوقف وتزمّر لك لتنتبه، وقد تشير لك بالمرور فتتجاوزها بحذر.\n" +
          "إذا زمّرت لها أو أفسحت لها الطريق بشكل صحيح تتحسن النتيجة." },

        { "8. الإشارات والوقود والأنوار والطقس",
          "إشارات المرور تعمل بدورة حقيقية ويعلن المشرف حالتها عند الاقتراب، والإشارة الحمراء تعني توقفًا كاملًا.\n" +
          "الوقود يستهلك بالسرعة والتسارع، وعندما يقل عن خمسة وعشرين بالمئة يتحذرك المشرف.\n" +
          "توقف واضغط وقود للتعبئة بالكامل، أو إصلاح لإصلاح الهيكل.\n" +
          "في الليل والضباب والمطر يجب تشغيل الأنوار، وإلا تحصل على تحذيرات وخصم نقاط." },

        { "9. الترقيات والأرباح",
          "أرباحك تتراكم مع كل راكب وكل خط تكملته.\n" +
          "من ورشة الترقيات يمكنك ترقية ثمانية أشياء: سعة الركاب، الفرامل، خزان الوقود، الراحة والتعليق، هيكل مضاد للحوادث، كشافات الرؤية، مكبر النداء، وحساسات السلامة.\n" +
          "وأُلغيت ترقية المحرك نهائيًا، والمحرك يعمل بأدائه الأصلي كما كان، وأُعيد إليك كل مال دفعته فيها.\n" +
          "كل ترقية عشر مستويات تزيد من قدرة الباص وتجعل الخطوط الصعبة أسهل.\n" +
          "الترقيات تُحفظ معك وتُطبق على كل المستويات." },

        { "10. الإنجازات والنصائح",
          "مئة وثمانية وخمسون إنجازًا، وتقييم من نجمة إلى ثلاث نجوم حسب المحطات والركاب والراحة والسلامة والهيكل والوقت.\n" +
          "نصائح ذهبية:\n" +
          "١ ابدأ التخفيف قبل المحطة بمسافة كافية؛ الفرملة القوية تُغضب الركاب.\n" +
          "٢ استخدم زر النداء بعد كل فتح أبواب لزيادة الركاب والأرباح.\n" +
          "٣ اقبل طلبات النزول عندما تكون قادرًا على التوقف، فالمكافأة أكبر من الخصم.\n" +
          "٤ اهتم بإصلاح الهيكل بعد أي حادث.\n" +
          "٥ استثمر أرباحك في الترقيات؛ الباص الأقوى يفتح الخطوط الأصعب.\n" +
          "٦ استمع لنغمات التحذير واضغط الفرامل فورًا.\n" +
          "بالتوفيق يا كابتن!" },

        { "11. إعلان السرعة ومؤثرات صوتية حقيقية بدون تكرار",
          "عندما تضغط زر تسريع يقرأ لك المشرف سرعتك الحالية والسرعة المطلوبة الجديدة.\n" +
          "وعندما تضغط زر تخفيف يقرأ لك السرعة الجديدة التي ستهدئ إليها، وعند الفرملة يعلن أن السرعة تنخفض إلى صفر.\n" +
          "لا يوجد نطق دوري متكرر للسرعة حتى لا يزعجك أثناء القيادة؛ السرعة تُنطق عند طلبك فقط.\n" +
          "كل المؤثرات صوتية حقيقية مسجلة: هواء فرامل باص حقيقي، صرير إطارات لفرملة الطوارئ، صوت انعطاف، أبواب هيدروليكية، آلات تنبيه متعددة، وماكينة كاش لنجاح الشراء، وصوت خطأ لفشل الشراء.\n" +
          "ولمنع التكرار المزعج، كل مؤثر له وقت تهدئة، وآلة التنبيه تتبدل بين أربع آلات مختلفة." },

        { "12. الملاحة والاتجاهات: يمين، شمال، طوالي، ورا",
          "على الطريق توجد انعطافات مطلوبة. لوحة الاتجاهات تظهر فقط عندما يقترب انعطاف فعلي، فلا تزعجك بقية الوقت.\n" +
          "قبل الانعطاف بمئة وخمسين مترًا يقول لك المشرف خذ بالك، وبعد خمسة وثلاثين مترًا يقول انعطف الآن.\n" +
          "تظهر أربعة أزرار: يمين، شمال، طوالي، ورا. اضغط الزر المطلوب.\n" +
          "إذا انعطفت بشكل صحيح تسمع صوت الانعطاف الحقيقي وتكسب مالًا ونقاطًا وراحة إضافية.\n" +
          "إذا انعطفت في الاتجاه الخطأ تخسر نقاطًا وتنخفض السلامة، وإذا فوّتت الانعطاف تمامًا يخبرك المشرف بذلك.\n" +
          "خفف السرعة قبل الانعطاف تحت خمسة وخمسين كيلومترًا في الساعة؛ السرعة العالية في الانعطاف خطر حقيقي." },

        { "13. المتجر والعناصر",
          "من شاشة المتجر يمكنك شراء أربعة عشر عنصرًا.\n" +
          "عناصر دائمة: أنوار زينون، بوق هوائي، مكبر صوت للنداء، راديو الباص، فرامل ABS، حساسات أمامية، مقاعد مريحة، وطلاء ذهبي.\n" +
          "عناصر مستهلكة: إصلاح فوري، خزان وقود كامل، درع رحلة، مضاعف أرباح، تخطي مستوى، وكوبون ترقية.\n" +
          "عند نجاح الشراء تسمع صوت ماكينة كاش حقيقية ويقال لك رصيدك الجديد.\n" +
          "عند فشل الشراء لعدم كفاية الرصيد تسمع صوت خطأ مختلفًا ويقول لك المشرف كم جنيهًا تحتاج.\n" +
          "العناصر التي تشتريها تجدها في زر الحقيبة داخل شاشة اللعب لاستخدامها في أي وقت." },

        { "14. الإحصائيات والميزات والإنجازات",
          "من القائمة الرئيسية اضغط الإحصائيات لتجد كل ما فعلته وعدد المرات: الركاب المنقولون، الصاعدون والنازلون، المحطات المخدومة والفائتة، النداءات، طلبات النزول المقبولة والمرفوضة والمكتملة، الانعطافات الصحيحة والخاطئة والفائتة، الفرملات وفرملات الطوارئ، التنبيهات، الأنوار، التعبئات، الإصلاحات، الحوادث، المخالفات، المواقف، المطر والليل والضباب، مشتريات المتجر والترقيات، والمسافة والوقت والنجوم والأرباح.\n" +
          "هناك زر واحد يقرأ كل الإحصائيات بصوت واضح، وزر لكل مجموعة.\n" +
          "شاشة الإنجازات فيها مئة وثمانية وخمسون إنجازًا مع نسبة تقدم كل إنجاز.\n" +
          "وشاشة ميزات اللعبة تقرأ كل ميزات هذه النسخة الأخيرة بالتفصيل، يمكنك قراءتها كلها بصوت واحد." }
    };

    /**
     * Zero-based index into PAGES for the page on screen; it is written only by showPage, which
     * keeps it within 0 to PAGES.length - 1, so the button handlers and readPage can index PAGES
     * with it directly.
     */
    private int page = 0;
    /**
     * These views are assigned in build(), and showPage writes to all three, so build() must run
     * before the first showPage call.
     */
    private TextView tvTitle, tvBody, tvCounter;
    /**
     * Created in onCreate and shut down in onDestroy; it is used by readPage and by the Next
     * button on the last page.
     */
    private Speech speech;
    private Sounds sounds;
    private LinearLayout root;

    /**
     * The order matters: speech must exist before showPage(0, true) triggers readPage, and build()
     * must run before showPage touches the text views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.decorateWindow(this);
        speech = new Speech(this);
        sounds = new Sounds(this);
        build();
        showPage(0, true);
    }

    /**
     * Stacks the page counter, title, body, a three-button navigation row and a back button in one
     * vertical column, then wraps the column in a scroll container as the content view.
     */
    private void build() {
        root = Ui.col(this);
        root.setBackgroundColor(0xFF000000);
        root.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));

        tvCounter = Ui.text(this, "", 16, 0xFFB0BEC5, false);
        tvCounter.setGravity(Gravity.CENTER);
        root.addView(tvCounter);

        tvTitle = Ui.title(this, "");
        root.addView(tvTitle);

        tvBody = Ui.body(this, "");
        // Overrides the body helper's default size with 19sp and adds 6dp of extra line spacing,
        // because some help bodies run to several long lines.
        tvBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        tvBody.setLineSpacing(Ui.dp(this, 6), 1.0f);
        tvBody.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 12));
        root.addView(tvBody);

        LinearLayout nav = Ui.row(this);
        // On the first page (page 0) Previous does nothing at all, with no sound and no speech, so
        // the player gets no spoken feedback for the press.
        Button prev = Ui.button(this, "السابق", "الصفحة السابقة", 0xFF1B2733, 0xFFFFFFFF, v -> {
            if (page > 0) {
                showPage(page - 1, true);
            }
        });
        // Plays the click sound before reading. Previous and Next play no click, and Read does not
        // change the page or the stored progress.
        Button read = Ui.button(this, "🔊 اقرأ", "يقرأ هذه الصفحة بصوت عالٍ", 0xFFFFD400, 0xFF000000, v -> {
            sounds.click();
            readPage();
        });
        // On the last page (index 13 with the fourteen entries) Next does not move. It speaks a
        // closing line instead, which also interrupts any page reading still in progress if say's
        // true flag works that way.
        Button next = Ui.button(this, "التالي", "الصفحة التالية", 0xFFFFD400, 0xFF000000, v -> {
            if (page < PAGES.length - 1) {
                showPage(page + 1, true);
            } else {
                speech.say("انتهى الشرح. بالتوفيق!", true);
            }
        });
        // A width of 0 with weight 1 on each of the three buttons splits the row into equal
        // thirds, whatever the label lengths are.
        nav.addView(prev, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nav.addView(read, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nav.addView(next, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(nav);

        // finish() closes the screen, and onDestroy then releases the speech and sound resources.
        Button back = Ui.button(this, "رجوع للقائمة", "يعود إلى القائمة الرئيسية", 0xFF263238, 0xFFFFFFFF, v -> finish());
        root.addView(back);

        // The scroll wrapper lets the longer pages, such as the statistics page, be scrolled when
        // the text is taller than the screen.
        setContentView(Ui.scroll(this, root));
    }

    private void showPage(int p, boolean read) {
        // Clamps the requested index to the valid range. For example, with 14 pages a request for
        // -1 gives max(0, min(13, -1)) = 0, and a request for 20 gives max(0, min(13, 20)) = 13.
        // The buttons already check their bounds, so the clamp only guards other callers.
        page = Math.max(0, Math.min(PAGES.length - 1, p));
        // The furthest page reached counts as read.
        Store.get(this).statMax("help_read", page + 1);
        // Each entry holds exactly two strings: index 0 is the title and index 1 is the body.
        String[] entry = PAGES[page];
        tvTitle.setText(entry[0]);
        tvBody.setText(entry[1]);
        // The visible counter joins plain Java integers into the text. The content description is
        // built separately from Ar.num values, so what a screen reader announces can differ from
        // what is shown.
        tvCounter.setText("صفحة " + (page + 1) + " من " + PAGES.length);
        tvCounter.setContentDescription("صفحة " + Ar.num(page + 1) + " من " + Ar.num(PAGES.length));
        // The body's description is set to the same body text, so a screen reader focusing on it
        // reads the full page body.
        tvBody.setContentDescription(entry[1]);
        // Every call in this screen passes true, so each page change is also spoken aloud.
        if (read) {
            readPage();
        }
    }

    /**
     * Always reads the page currently stored in the page field, so the Read button repeats
     * whatever showPage last displayed.
     */
    private void readPage() {
        String[] entry = PAGES[page];
        // The title and body are joined with a period and a space so the speech pauses between
        // them. The true flag matches the one used for the closing line.
        speech.say(entry[0] + ". " + entry[1], true);
    }

    @Override
    protected void onDestroy() {
        // The null checks cover the case where onCreate stopped before one of the helpers was
        // assigned.
        super.onDestroy();
        if (speech != null) {
            speech.shutdown();
        }
        if (sounds != null) {
            sounds.release();
        }
    }
}
