/*
 * Holds a fixed, in-memory two-level category tree for listings: 15 top-level categories, a map
 * from each top-level id to its subcategories, and a display ranking by id. Nothing is loaded or
 * changed at runtime; every list and the map are built once when the object is first touched.
 * Callers read the top level from mainCategories, expand a chosen parent with subsFor, sort any
 * mix with sortedByPopularity, or take the flat allCategories list. Ids are the link between the
 * parts: popularityOrder and the map keys must match the ids in mainCategories for lookups and
 * ranking to work.
 */
package com.sellavel.app.data.model

/**
 * A singleton with no mutable state, so the same lists are shared by every caller. Top-level
 * entries pass only id, nameAr and iconName by name and no fourth argument, while subcategories
 * pass a fourth positional argument equal to their parent's id. sortedByPopularity ranks each
 * category by its position in popularityOrder, so ids missing from that list (every subcategory id
 * here) all get Int.MAX_VALUE and fall after the ranked ones. Ties are then broken by nameAr using
 * plain String comparison, which orders by UTF-16 code unit rather than by Arabic collation.
 * Kotlin's sortedWith is stable, so exact ties keep their input order.
 */
object CategoryCatalog {

    // مرتبة حسب الأكثر تداولاً في سوق مبوّب
    val mainCategories = listOf(
        Category(id = "immobilien",          nameAr = "عقارات",                   iconName = "home"),
        Category(id = "auto_boot",           nameAr = "سيارات ومركبات",            iconName = "directions_car"),
        Category(id = "elektronik",          nameAr = "إلكترونيات",               iconName = "devices"),
        Category(id = "mode_beauty",         nameAr = "أزياء وجمال",              iconName = "checkroom"),
        Category(id = "dienstleistungen",    nameAr = "خدمات",                    iconName = "handyman"),
        Category(id = "haus_garten",         nameAr = "المنزل والحديقة",           iconName = "yard"),
        Category(id = "jobs",               nameAr = "وظائف",                    iconName = "work"),
        Category(id = "familie_kind",        nameAr = "عائلة وأطفال",             iconName = "child_care"),
        Category(id = "haustiere",           nameAr = "حيوانات أليفة",            iconName = "pets"),
        Category(id = "unterricht",          nameAr = "تعليم ودورات",             iconName = "school"),
        Category(id = "freizeit",            nameAr = "ترفيه وهوايات",            iconName = "sports_soccer"),
        Category(id = "musik_filme",         nameAr = "موسيقى وأفلام وكتب",       iconName = "menu_book"),
        Category(id = "nachbarschaftshilfe", nameAr = "مساعدة الجيران",           iconName = "groups"),
        Category(id = "tickets",             nameAr = "تذاكر وفعاليات",           iconName = "event"),
        Category(id = "verschenken",        nameAr = "هدايا ومقايضة",            iconName = "redeem")
    )

    // ترتيب العرض حسب الشعبية (مستقل عن ترتيب id)
    val popularityOrder = listOf(
        "immobilien", "auto_boot", "elektronik", "mode_beauty",
        "dienstleistungen", "haus_garten", "jobs",
        "familie_kind", "haustiere", "unterricht",
        "freizeit", "musik_filme", "nachbarschaftshilfe",
        "tickets", "verschenken"
    )

    /**
     * Keys must be exact top-level ids. subsFor does a plain map lookup, so a key with a typo
     * would make its children unreachable. Each main category has one key here, and in every entry
     * the fourth argument repeats the key, so a child points back to the list that holds it. mapOf
     * keeps insertion order, so iteration starts at auto_boot, not immobilien; allCategories
     * inherits this order. Lists vary in length, from one child under nachbarschaftshilfe to
     * fifteen under elektronik. Many, but not all, end with a catch-all "_sonst" entry. Icon names
     * and Arabic labels repeat across parents, for example "جمال وصحة" under both mode_beauty and
     * unterricht, so only the id tells such entries apart.
     */
    val subCategoriesByParent: Map<String, List<Category>> = mapOf(

        "auto_boot" to listOf(
            Category("ab_autos",             "سيارات",                    "directions_car",  "auto_boot"),
            Category("ab_autoteile",         "قطع غيار وإطارات",         "build",           "auto_boot"),
            Category("ab_boote",             "قوارب وملحقاتها",           "directions_boat", "auto_boot"),
            Category("ab_fahrraeder",        "دراجات هوائية وملحقات",    "directions_bike", "auto_boot"),
            Category("ab_motorraeder",       "دراجات نارية وسكوتر",       "two_wheeler",     "auto_boot"),
            Category("ab_motorradteile",     "قطع دراجات نارية",          "build",           "auto_boot"),
            Category("ab_nutzfahrzeuge",     "مركبات تجارية ومقطورات",   "local_shipping",  "auto_boot"),
            Category("ab_reparaturen",       "إصلاحات وخدمات",           "build",           "auto_boot"),
            Category("ab_wohnmobile",        "قوافل ومنازل متنقلة",       "rv_hookup",       "auto_boot"),
            Category("ab_autos_sonst",       "أخرى — سيارات وقوارب",      "more_horiz",      "auto_boot")
        ),

        "elektronik" to listOf(
            Category("el_audio_hifi",        "صوتيات وهاي فاي",           "speaker",         "elektronik"),
            Category("el_dl",                "خدمات إلكترونيات",          "support_agent",   "elektronik"),
            Category("el_foto",              "تصوير",                     "photo_camera",    "elektronik"),
            Category("el_handy",             "هواتف",                     "phone_android",   "elektronik"),
            Category("el_haushalt",          "أجهزة منزلية",              "kitchen",         "elektronik"),
            Category("el_konsolen",          "أجهزة ألعاب",               "sports_esports",  "elektronik"),
            Category("el_notebooks",         "لابتوبات",                  "laptop",          "elektronik"),
            Category("el_pcs",               "حواسيب مكتبية",             "computer",        "elektronik"),
            Category("el_pc_zubehoer",       "ملحقات حاسوب وبرامج",       "keyboard",        "elektronik"),
            Category("el_tablets",           "تابلتات وقارئات",           "tablet",          "elektronik"),
            Category("el_tv_video",          "تلفزيون وفيديو",            "tv",              "elektronik"),
            Category("el_videospiele",       "ألعاب فيديو",               "sports_esports",  "elektronik"),
            Category("el_wearables",         "أجهزة قابلة للارتداء",       "watch",           "elektronik"),
            Category("el_wearables_zube",    "ملحقات الأجهزة القابلة للارتداء", "watch",      "elektronik"),
            Category("el_sonst",             "إلكترونيات أخرى",           "more_horiz",      "elektronik")
        ),

        "haus_garten" to listOf(
            Category("hg_badezimmer",        "حمام",                      "bathtub",         "haus_garten"),
            Category("hg_buero",             "مكتب",                      "desk",            "haus_garten"),
            Category("hg_dekoration",        "ديكور",                     "palette",         "haus_garten"),
            Category("hg_dl",                "خدمات منزل وحديقة",         "support_agent",   "haus_garten"),
            Category("hg_garten",            "حدائق ونباتات",             "yard",            "haus_garten"),
            Category("hg_heimtextilien",     "منسوجات منزلية",            "bed",             "haus_garten"),
            Category("hg_heimwerken",        "أدوات وأشغال يدوية",        "build",           "haus_garten"),
            Category("hg_kueche",            "مطبخ وغرفة طعام",           "kitchen",         "haus_garten"),
            Category("hg_lampen",            "إضاءة ولمبات",              "lightbulb",       "haus_garten"),
            Category("hg_schlafzimmer",      "غرفة نوم",                  "bed",             "haus_garten"),
            Category("hg_wohnzimmer",        "غرفة معيشة",                "weekend",         "haus_garten"),
            Category("hg_sonst",             "منزل وحديقة أخرى",          "more_horiz",      "haus_garten")
        ),

        "jobs" to listOf(
            Category("jobs_ausbildung",      "تدريب وتأهيل",              "school",          "jobs"),
            Category("jobs_bau",             "بناء وحرف يدوية",           "construction",    "jobs"),
            Category("jobs_buero",           "عمل مكتبي وإداري",         "work",            "jobs"),
            Category("jobs_gastro",          "مطاعم وسياحة",              "restaurant",      "jobs"),
            Category("jobs_kundenservice",   "خدمة عملاء ومراكز اتصال",  "support_agent",   "jobs"),
            Category("jobs_minijobs",        "وظائف جزئية",               "schedule",        "jobs"),
            Category("jobs_praktika",        "تدريب صيفي",                "school",          "jobs"),
            Category("jobs_sozial",          "قطاع اجتماعي ورعاية",      "volunteer_activism","jobs"),
            Category("jobs_transport",       "نقل ولوجستيات",            "local_shipping",  "jobs"),
            Category("jobs_vertrieb",        "مبيعات وتسويق",             "storefront",      "jobs"),
            Category("jobs_sonst",           "وظائف أخرى",               "more_horiz",      "jobs")
        ),

        "nachbarschaftshilfe" to listOf(
            Category("nb_alltag",            "مساعدة يومية في الجوار",  "groups",             "nachbarschaftshilfe")
        ),

        "dienstleistungen" to listOf(
            Category("dl_altenpflege",       "رعاية المسنين",            "elderly",           "dienstleistungen"),
            Category("dl_auto",              "سيارات ومركبات",            "directions_car",    "dienstleistungen"),
            Category("dl_babysitter",        "جالسات ورعاية أطفال",      "child_friendly",    "dienstleistungen"),
            Category("dl_elektronik",        "إلكترونيات",                "devices",           "dienstleistungen"),
            Category("dl_haus_garten",       "منزل وحديقة",               "yard",              "dienstleistungen"),
            Category("dl_kunstler",          "فنانون وموسيقيون",          "music_note",        "dienstleistungen"),
            Category("dl_reise_event",       "سفر ومناسبات",              "flight",            "dienstleistungen"),
            Category("dl_tiere",             "رعاية وتدريب حيوانات",     "pets",              "dienstleistungen"),
            Category("dl_umzug",             "نقل وانتقال",               "local_shipping",    "dienstleistungen"),
            Category("dl_sonst",             "خدمات أخرى",               "more_horiz",        "dienstleistungen")
        ),

        "familie_kind" to listOf(
            Category("fk_altenpflege",       "رعاية مسنين",              "elderly",             "familie_kind"),
            Category("fk_baby_kleidung",     "ملابس أطفال ورضّع",       "checkroom",           "familie_kind"),
            Category("fk_baby_schuhe",       "أحذية أطفال",              "checkroom",           "familie_kind"),
            Category("fk_baby_ausstattung",  "مستلزمات رضّع",           "child_care",          "familie_kind"),
            Category("fk_babyschalen",       "مقاعد أطفال سيارة",       "child_care",          "familie_kind"),
            Category("fk_babysitter",        "جالسات أطفال",            "child_care",          "familie_kind"),
            Category("fk_kinderwagen",       "عربات أطفال",             "stroller",            "familie_kind"),
            Category("fk_kinderzimmer",      "أثاث غرف أطفال",          "bed",                 "familie_kind"),
            Category("fk_spielzeug",         "ألعاب",                   "toys",                "familie_kind"),
            Category("fk_sonst",             "عائلة وطفل — أخرى",       "more_horiz",          "familie_kind")
        ),

        "haustiere" to listOf(
            Category("tier_fische",          "أسماك",                    "pets",              "haustiere"),
            Category("tier_hunde",           "كلاب",                     "pets",              "haustiere"),
            Category("tier_katzen",          "قطط",                      "pets",              "haustiere"),
            Category("tier_klein",           "حيوانات صغيرة",            "pets",              "haustiere"),
            Category("tier_nutztiere",       "حيوانات مزرعة",           "pets",              "haustiere"),
            Category("tier_pferde",          "خيول",                     "pets",              "haustiere"),
            Category("tier_betreuung",       "رعاية وتدريب",            "pets",              "haustiere"),
            Category("tier_vermisst",        "حيوانات مفقودة",          "pets",              "haustiere"),
            Category("tier_voegel",          "طيور",                     "pets",              "haustiere"),
            Category("tier_zubehoer",        "ملحقات الحيوانات",        "pets",              "haustiere")
        ),

        "mode_beauty" to listOf(
            Category("mb_beauty",            "جمال وصحة",               "face",               "mode_beauty"),
            Category("mb_damen",             "ملابس نسائية",             "checkroom",          "mode_beauty"),
            Category("mb_damen_schuhe",      "أحذية نسائية",             "checkroom",          "mode_beauty"),
            Category("mb_herren",            "ملابس رجالية",             "checkroom",          "mode_beauty"),
            Category("mb_herren_schuhe",     "أحذية رجالية",             "checkroom",          "mode_beauty"),
            Category("mb_taschen",           "حقائب وإكسسوارات",        "shopping_bag",       "mode_beauty"),
            Category("mb_uhren",             "ساعات ومجوهرات",          "watch",              "mode_beauty"),
            Category("mb_sonst",             "أزياء وجمال — أخرى",      "more_horiz",         "mode_beauty")
        ),

        "unterricht" to listOf(
            Category("u_beauty",             "جمال وصحة",               "face",               "unterricht"),
            Category("u_computer",           "دورات حاسوب",             "computer",           "unterricht"),
            Category("u_esoterik",           "روحانيات وروحيات",        "self_improvement",   "unterricht"),
            Category("u_kochen",             "طبخ وخبز",                "restaurant",         "unterricht"),
            Category("u_kunst",              "فنون وتصميم",             "palette",            "unterricht"),
            Category("u_musik",              "موسيقى وغناء",            "music_note",         "unterricht"),
            Category("u_nachhilfe",          "دروس خصوصية",             "school",             "unterricht"),
            Category("u_sport",              "دورات رياضية",            "sports_soccer",      "unterricht"),
            Category("u_sprachen",           "دورات لغات",              "translate",          "unterricht"),
            Category("u_tanz",               "دورات رقص",               "music_note",         "unterricht"),
            Category("u_weiterbildung",      "تطوير مهني",              "school",             "unterricht"),
            Category("u_sonst",              "دورات أخرى",              "more_horiz",         "unterricht")
        ),

        "tickets" to listOf(
            Category("tk_bahn",              "قطار ومواصلات عامة",      "train",              "tickets"),
            Category("tk_comedy",            "كوميديا وكاباريه",        "theater_comedy",     "tickets"),
            Category("tk_gutscheine",        "قسائم هدايا",             "redeem",             "tickets"),
            Category("tk_kinder",            "فعاليات أطفال",           "child_friendly",     "tickets"),
            Category("tk_konzerte",          "حفلات موسيقية",           "music_note",         "tickets"),
            Category("tk_sport",             "فعاليات رياضية",          "sports_soccer",      "tickets"),
            Category("tk_theater",           "مسرح وموسيقي",            "theaters",           "tickets"),
            Category("tk_sonst",             "تذاكر أخرى",              "more_horiz",         "tickets")
        ),

        "freizeit" to listOf(
            Category("fr_esoterik",          "روحانيات وروحيات",        "self_improvement",   "freizeit"),
            Category("fr_essen_trinken",     "طعام وشراب",              "restaurant",         "freizeit"),
            Category("fr_freizeit",          "أنشطة ترفيهية",           "sports_soccer",      "freizeit"),
            Category("fr_handarbeit",        "أشغال يدوية وفنون",       "palette",            "freizeit"),
            Category("fr_kunst_antik",       "فنون وآثار",              "museum",             "freizeit"),
            Category("fr_kuenstler",         "فنانون وموسيقيون",        "music_note",         "freizeit"),
            Category("fr_modellbau",         "نماذج مصغرة",             "toys",               "freizeit"),
            Category("fr_reise_event",       "سفر وفعاليات",            "flight",             "freizeit"),
            Category("fr_sammeln",           "مقتنيات",                 "collections",        "freizeit"),
            Category("fr_sport_camping",     "رياضة ومخيمات",           "camping",            "freizeit"),
            Category("fr_troedel",           "تحف ونوادر",              "redeem",             "freizeit"),
            Category("fr_verloren",          "مفقودات",                  "search",             "freizeit"),
            Category("fr_sonst",             "ترفيه — أخرى",            "more_horiz",         "freizeit")
        ),

        "immobilien" to listOf(
            Category("im_auf_zeit",          "مؤقت وشاركة سكن",         "schedule",           "immobilien"),
            Category("im_container",         "حاويات",                  "inventory",          "immobilien"),
            Category("im_eigentum",          "شقق تمليك",              "apartment",          "immobilien"),
            Category("im_ferien",            "شقق سياحية",             "beach_access",       "immobilien"),
            Category("im_garagen",           "كراجات ومواقف سيارات",   "local_parking",      "immobilien"),
            Category("im_gewerbe",           "عقارات تجارية",           "storefront",         "immobilien"),
            Category("im_grundstuecke",      "أراضي وحدائق",           "landscape",          "immobilien"),
            Category("im_haeuser_kauf",      "منازل للبيع",             "home",               "immobilien"),
            Category("im_haeuser_miete",     "منازل للإيجار",           "home",               "immobilien"),
            Category("im_mietwohnungen",     "شقق للإيجار",             "apartment",          "immobilien"),
            Category("im_neubau",            "مشاريع جديدة",            "apartment",          "immobilien"),
            Category("im_umzug",             "خدمات نقل",               "local_shipping",     "immobilien"),
            Category("im_sonst",             "عقارات أخرى",             "more_horiz",         "immobilien")
        ),

        "musik_filme" to listOf(
            Category("mfb_buecher",          "كتب ومجلات",              "menu_book",          "musik_filme"),
            Category("mfb_buero",            "أدوات مكتبية وقرطاسية",  "edit",               "musik_filme"),
            Category("mfb_comics",           "قصص مصورة",               "auto_stories",       "musik_filme"),
            Category("mfb_fachbuecher",      "كتب أكاديمية",            "school",             "musik_filme"),
            Category("mfb_film",             "أفلام ودي في دي",         "movie",              "musik_filme"),
            Category("mfb_musik_cd",         "موسيقى وأسطوانات",        "album",              "musik_filme"),
            Category("mfb_musik_instrumente","آلات موسيقية",            "music_note",         "musik_filme"),
            Category("mfb_sonst",            "موسيقى وأفلام — أخرى",    "more_horiz",         "musik_filme")
        ),

        "verschenken" to listOf(
            Category("v_tauschen",           "مقايضة",                  "swap_horiz",         "verschenken"),
            Category("v_verleihen",          "إعارة",                   "handshake",          "verschenken"),
            Category("v_verschenken",        "هدايا مجانية",            "redeem",             "verschenken")
        )
    )

    /**
     * Kotlin's default lazy delegate is synchronized. The concatenation runs once, on first read,
     * and every later read returns the same cached list. Because it is lazy, mainCategories and
     * subCategoriesByParent have already been initialised when the body runs.
     */
    val allCategories: List<Category> by lazy {
        // Result order is the 15 main categories in declaration order, followed by each parent's
        // children in the map's key order, giving 15 + 144 = 159 entries. Nothing is removed, so a
        // category appearing in two lists would appear twice. To show this list ranked, pass it
        // through sortedByPopularity. All main ids then come first in popularityOrder order. All
        // subcategories follow, mixed across parents and ordered only by nameAr. Example: el_handy
        // "هواتف" and ab_autos "سيارات" both rank Int.MAX_VALUE. س (U+0633) sorts before ه
        // (U+0647), so ab_autos comes before el_handy even though their parents are ranked the
        // other way round.
        mainCategories + subCategoriesByParent.values.flatten()
    }

    // الفئات مرتبة حسب الشعبية
    fun sortedByPopularity(categories: List<Category>): List<Category> =
        categories.sortedWith(compareBy(
            { popularityOrder.indexOf(it.id).takeIf { i -> i >= 0 } ?: Int.MAX_VALUE },
            { it.nameAr }
        ))

    /**
     * Returns the stored list for the parent directly; it is not copied or sorted. The result is
     * in declaration order, not popularity or name order. Any id that is not a key gets a new
     * empty list instead of null. This covers unknown ids and subcategory ids, so
     * subsFor("ab_autos") is empty and callers cannot use it to go deeper than two levels.
     * Example: subsFor("nachbarschaftshilfe") returns the single nb_alltag entry, while
     * subsFor("elektronik") returns fifteen entries ending with el_sonst.
     */
    fun subsFor(parentId: String): List<Category> =
        subCategoriesByParent[parentId] ?: emptyList()
}
