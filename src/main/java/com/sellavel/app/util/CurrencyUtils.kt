/*
 * Maps a country name, written in Arabic or English, to a currency code, symbol and Arabic
 * currency name, and derives that currency from a "city, country" display string. When the object
 * is initialized, a local helper fills a mutable map with each country under its Arabic name, its
 * English name and its lowercased English name, then copies it into a read-only map.
 * currencyForCityDisplay passes the text after the last Arabic or Latin comma, found by
 * extractCountry, to currencyForCountry, which tries up to three spellings of the key. Null,
 * blank, comma-less and unrecognized input all resolve to the euro default rather than to null.
 */
package com.sellavel.app.util

/**
 * أسماء ورموز عملات الدول.
 * اشتقاق العملة من نص المدينة: "المدينة، الدولة".
 */
object CurrencyUtils {

    /**
     * A data class, so equality is by value: the Germany entry, the Montenegro entry and
     * DEFAULT_CURRENCY all compare equal even though each addCountry call builds its own
     * instances.
     */
    data class Currency(val code: String, val symbol: String, val nameAr: String)

    /**
     * Keys are exact strings: Arabic names are stored as written, and English names are stored
     * both as written and lowercased. Because it is a val without an initializer, it must be
     * assigned exactly once inside init, which is done only after every country has been added.
     */
    private val countryToCurrency: Map<String, Currency>

    /**
     * Runs once when the object is first accessed, so the table is built on that first access and
     * reused afterwards.
     */
    init {
        /**
         * A temporary builder that exists only inside init; only its read-only copy survives.
         */
        val m = mutableMapOf<String, Currency>()

        /**
         * A local function so that it can write into m without passing the map around. Map
         * assignment replaces an existing value, so a later call with a key already present
         * overwrites the earlier entry; the last call for a key wins.
         */
        fun addCountry(ar: String, en: String, code: String, symbol: String, nameAr: String) {
            m[ar] = Currency(code, symbol, nameAr)
            m[en] = Currency(code, symbol, nameAr)
            // Kotlin's lowercase() does not depend on the device locale, so "United Arab Emirates"
            // always becomes "united arab emirates". Arabic letters have no case, so the Arabic
            // name needs no extra variant.
            m[en.lowercase()] = Currency(code, symbol, nameAr)
        }

        // ——— دول عربية ———
        addCountry("السعودية", "Saudi Arabia", "SAR", "ر.س", "ريال سعودي")
        addCountry("الإمارات", "United Arab Emirates", "AED", "د.إ", "درهم إماراتي")
        addCountry("قطر", "Qatar", "QAR", "ر.ق", "ريال قطري")
        addCountry("الكويت", "Kuwait", "KWD", "د.ك", "دينار كويتي")
        addCountry("البحرين", "Bahrain", "BHD", "د.ب", "دينار بحريني")
        addCountry("عمان", "Oman", "OMR", "ر.ع", "ريال عماني")
        addCountry("اليمن", "Yemen", "YER", "ر.ي", "ريال يمني")
        addCountry("العراق", "Iraq", "IQD", "ع.د", "دينار عراقي")
        addCountry("سوريا", "Syria", "SYP", "ل.س", "ليرة سورية")
        addCountry("لبنان", "Lebanon", "LBP", "ل.ل", "ليرة لبنانية")
        addCountry("الأردن", "Jordan", "JOD", "د.أ", "دينار أردني")
        addCountry("فلسطين", "Palestine", "ILS", "₪", "شيكل")
        addCountry("مصر", "Egypt", "EGP", "ج.م", "جنيه مصري")
        addCountry("السودان", "Sudan", "SDG", "ج.س", "جنيه سوداني")
        addCountry("ليبيا", "Libya", "LYD", "د.ل", "دينار ليبي")
        addCountry("تونس", "Tunisia", "TND", "د.ت", "دينار تونسي")
        addCountry("الجزائر", "Algeria", "DZD", "د.ج", "دينار جزائري")
        addCountry("المغرب", "Morocco", "MAD", "د.م", "درهم مغربي")
        addCountry("موريتانيا", "Mauritania", "MRU", "أ.م", "أوقية موريتانية")
        addCountry("جيبوتي", "Djibouti", "DJF", "ف.ج", "فرنك جيبوتي")
        addCountry("الصومال", "Somalia", "SOS", "ش.س", "شلن صومالي")
        addCountry("جزر القمر", "Comoros", "KMF", "ف.ق", "فرنك قمري")

        // ——— أوروبا (يورو) ———
        addCountry("ألمانيا", "Germany", "EUR", "€", "يورو")
        addCountry("فرنسا", "France", "EUR", "€", "يورو")
        addCountry("إيطاليا", "Italy", "EUR", "€", "يورو")
        addCountry("إسبانيا", "Spain", "EUR", "€", "يورو")
        addCountry("هولندا", "Netherlands", "EUR", "€", "يورو")
        addCountry("بلجيكا", "Belgium", "EUR", "€", "يورو")
        addCountry("النمسا", "Austria", "EUR", "€", "يورو")
        addCountry("البرتغال", "Portugal", "EUR", "€", "يورو")
        addCountry("اليونان", "Greece", "EUR", "€", "يورو")
        addCountry("أيرلندا", "Ireland", "EUR", "€", "يورو")
        addCountry("فنلندا", "Finland", "EUR", "€", "يورو")
        addCountry("لوكسمبورغ", "Luxembourg", "EUR", "€", "يورو")
        addCountry("سلوفاكيا", "Slovakia", "EUR", "€", "يورو")
        addCountry("سلوفينيا", "Slovenia", "EUR", "€", "يورو")
        addCountry("إستونيا", "Estonia", "EUR", "€", "يورو")
        addCountry("لاتفيا", "Latvia", "EUR", "€", "يورو")
        addCountry("ليتوانيا", "Lithuania", "EUR", "€", "يورو")
        addCountry("قبرص", "Cyprus", "EUR", "€", "يورو")
        addCountry("مالطا", "Malta", "EUR", "€", "يورو")
        addCountry("كرواتيا", "Croatia", "EUR", "€", "يورو")

        // ——— أوروبا غير اليورو ———
        addCountry("بريطانيا", "United Kingdom", "GBP", "£", "جنيه إسترليني")
        addCountry("السويد", "Sweden", "SEK", "ك.ر", "كرونة سويدية")
        addCountry("النرويج", "Norway", "NOK", "ك.ن", "كرونة نرويجية")
        addCountry("الدنمارك", "Denmark", "DKK", "ك.د", "كرونة دنماركية")
        addCountry("بولندا", "Poland", "PLN", "ز.ب", "زلوتي بولندي")
        addCountry("التشيك", "Czech Republic", "CZK", "ك.ت", "كرونة تشيكية")
        addCountry("المجر", "Hungary", "HUF", "ف.م", "فورنت مجري")
        addCountry("رومانيا", "Romania", "RON", "ل.ر", "ليو روماني")
        addCountry("بلغاريا", "Bulgaria", "BGN", "ل.ب", "ليو بلغاري")
        addCountry("سويسرا", "Switzerland", "CHF", "ف.س", "فرنك سويسري")
        addCountry("آيسلندا", "Iceland", "ISK", "ك.آ", "كرونة آيسلندية")
        addCountry("صربيا", "Serbia", "RSD", "د.ص", "دينار صربي")
        addCountry("البوسنة", "Bosnia and Herzegovina", "BAM", "م.ب", "مارك بوسني")
        addCountry("ألبانيا", "Albania", "ALL", "ل.أ", "ليك ألباني")
        addCountry("مقدونيا", "North Macedonia", "MKD", "د.م", "دينار مقدوني")
        /**
         * Montenegro is listed under the non-euro heading but gets EUR. The currency comes only
         * from the arguments of each call, not from the section comments.
         */
        addCountry("الجبل الأسود", "Montenegro", "EUR", "€", "يورو")

        // ——— روسيا وآسيا وسط ———
        addCountry("روسيا", "Russia", "RUB", "₽", "روبل روسي")
        addCountry("أوكرانيا", "Ukraine", "UAH", "ه.أ", "هريفنا أوكرانية")
        addCountry("بيلاروسيا", "Belarus", "BYN", "ر.ب", "روبل بيلاروسي")
        addCountry("مولدوفا", "Moldova", "MDL", "ل.م", "ليو مولدوفي")
        addCountry("جورجيا", "Georgia", "GEL", "ل.ج", "لاري جورجي")
        addCountry("تركيا", "Turkey", "TRY", "₺", "ليرة تركية")
        /**
         * Writes the Arabic key "تركيا" a second time with an equal Currency, so that entry is
         * unchanged. It also adds "Türkiye" and "türkiye", so both English spellings resolve to
         * TRY.
         */
        addCountry("تركيا", "Türkiye", "TRY", "₺", "ليرة تركية")

        // ——— أمريكا الشمالية ———
        addCountry("أمريكا", "United States", "USD", "$", "دولار أمريكي")
        addCountry("كندا", "Canada", "CAD", "د.ك", "دولار كندي")
        addCountry("المكسيك", "Mexico", "MXN", "م.ك", "بيزو مكسيكي")

        // ——— أمريكا الجنوبية ———
        addCountry("البرازيل", "Brazil", "BRL", "ر.ب", "ريال برازيلي")
        addCountry("الأرجنتين", "Argentina", "ARS", "ب.أ", "بيزو أرجنتيني")
        addCountry("كولومبيا", "Colombia", "COP", "ب.ك", "بيزو كولومبي")
        addCountry("تشيلي", "Chile", "CLP", "ب.ت", "بيزو تشيلي")
        addCountry("بيرو", "Peru", "PEN", "س.ب", "سول بيروفي")
        addCountry("فنزويلا", "Venezuela", "VES", "ب.ف", "بوليفار فنزويلي")
        /**
         * Several countries map to USD with the same "$" symbol. A lookup gives back only the
         * Currency, not which country matched.
         */
        addCountry("الإكوادور", "Ecuador", "USD", "$", "دولار أمريكي")
        addCountry("بوليفيا", "Bolivia", "BOB", "ب.ب", "بوليفيانو بوليفي")
        addCountry("باراغواي", "Paraguay", "PYG", "غ.ب", "غواراني باراغواي")
        addCountry("أوروغواي", "Uruguay", "UYU", "ب.أ", "بيزو أوروغواي")

        // ——— أمريكا الوسطى والكاريبي ———
        addCountry("كوبا", "Cuba", "CUP", "ب.ك", "بيزو كوبي")
        addCountry("جمهورية الدومينيكان", "Dominican Republic", "DOP", "ب.د", "بيزو دومينيكي")
        addCountry("غواتيمالا", "Guatemala", "GTQ", "ك.غ", "كيتسال غواتيمالي")
        addCountry("هندوراس", "Honduras", "HNL", "ل.ه", "ليمبيرا هندوراسية")
        addCountry("نيكاراغوا", "Nicaragua", "NIO", "ك.ن", "كوردوبا نيكاراغوي")
        addCountry("كوستاريكا", "Costa Rica", "CRC", "ك.ك", "كولون كوستاريكي")
        addCountry("بنما", "Panama", "PAB", "ب.ب", "بالوا بنمي")
        addCountry("سلفادور", "El Salvador", "USD", "$", "دولار أمريكي")
        addCountry("هايتي", "Haiti", "HTG", "غ.ه", "غورد هايتي")
        addCountry("جامايكا", "Jamaica", "JMD", "د.ج", "دولار جامايكي")
        addCountry("ترينيداد", "Trinidad and Tobago", "TTD", "د.ت", "دولار ترينيدادي")
        addCountry("باربادوس", "Barbados", "BBD", "د.ب", "دولار باربادوس")

        // ——— آسيا ———
        addCountry("الصين", "China", "CNY", "¥", "يوان صيني")
        addCountry("اليابان", "Japan", "JPY", "¥", "ين ياباني")
        addCountry("كوريا الجنوبية", "South Korea", "KRW", "₩", "وون كوري")
        addCountry("كوريا الشمالية", "North Korea", "KPW", "و.ك", "وون كوري شمالي")
        addCountry("الهند", "India", "INR", "₹", "روبية هندية")
        addCountry("باكستان", "Pakistan", "PKR", "ر.ب", "روبية باكستانية")
        addCountry("بنغلاديش", "Bangladesh", "BDT", "ت.ب", "تاكا بنغلاديشي")
        addCountry("إندونيسيا", "Indonesia", "IDR", "ر.إ", "روبية إندونيسية")
        addCountry("الفلبين", "Philippines", "PHP", "₱", "بيزو فلبيني")
        addCountry("فيتنام", "Vietnam", "VND", "د.ف", "دونغ فيتنامي")
        addCountry("تايلاند", "Thailand", "THB", "฿", "بات تايلندي")
        addCountry("ماليزيا", "Malaysia", "MYR", "ر.م", "رينغيت ماليزي")
        addCountry("سنغافورة", "Singapore", "SGD", "د.س", "دولار سنغافوري")
        addCountry("كمبوديا", "Cambodia", "KHR", "ر.ك", "رييل كمبودي")
        addCountry("لاوس", "Laos", "LAK", "ك.ل", "كيب لاو")
        addCountry("ميانمار", "Myanmar", "MMK", "ك.م", "كيات ميانماري")
        addCountry("نيبال", "Nepal", "NPR", "ر.ن", "روبية نيبالية")
        addCountry("سريلانكا", "Sri Lanka", "LKR", "ر.س", "روبية سريلانكية")
        addCountry("أفغانستان", "Afghanistan", "AFN", "أ.أ", "أفغاني")
        addCountry("إيران", "Iran", "IRR", "ر.إ", "ريال إيراني")
        addCountry("تركمانستان", "Turkmenistan", "TMT", "م.ت", "منات تركماني")
        addCountry("أوزبكستان", "Uzbekistan", "UZS", "س.أ", "سوم أوزبكي")
        addCountry("كازاخستان", "Kazakhstan", "KZT", "ت.ك", "تينغ كازاخستاني")
        addCountry("قيرغيزستان", "Kyrgyzstan", "KGS", "س.ق", "سوم قيرغيزي")
        addCountry("طاجيكستان", "Tajikistan", "TJS", "س.ط", "سوموني طاجيكي")
        addCountry("منغوليا", "Mongolia", "MNT", "ت.م", "توغروك منغولي")
        addCountry("تايوان", "Taiwan", "TWD", "د.ت", "دولار تايواني")
        addCountry("هونغ كونغ", "Hong Kong", "HKD", "د.ه", "دولار هونغ كونغ")
        addCountry("بروناي", "Brunei", "BND", "د.ب", "دولار بروناي")

        // ——— أفريقيا ———
        addCountry("نيجيريا", "Nigeria", "NGN", "₦", "نايرا نيجيري")
        addCountry("غانا", "Ghana", "GHS", "س.غ", "سيدي غاني")
        addCountry("كينيا", "Kenya", "KES", "ش.ك", "شلن كيني")
        addCountry("إثيوبيا", "Ethiopia", "ETB", "ب.إ", "بير إثيوبي")
        addCountry("أوغندا", "Uganda", "UGX", "ش.أ", "شلن أوغندي")
        addCountry("تنزانيا", "Tanzania", "TZS", "ش.ت", "شلن تنزاني")
        addCountry("رواندا", "Rwanda", "RWF", "ف.ر", "فرنك رواندي")
        addCountry("الكاميرون", "Cameroon", "XAF", "ف.أ", "فرنك وسط أفريقي")
        addCountry("السنغال", "Senegal", "XOF", "ف.غ", "فرنك غرب أفريقي")
        addCountry("ساحل العاج", "Ivory Coast", "XOF", "ف.غ", "فرنك غرب أفريقي")
        addCountry("مالي", "Mali", "XOF", "ف.غ", "فرنك غرب أفريقي")
        addCountry("بوركينا فاسو", "Burkina Faso", "XOF", "ف.غ", "فرنك غرب أفريقي")
        addCountry("النيجر", "Niger", "XOF", "ف.غ", "فرنك غرب أفريقي")
        addCountry("بنين", "Benin", "XOF", "ف.غ", "فرنك غرب أفريقي")
        addCountry("توغو", "Togo", "XOF", "ف.غ", "فرنك غرب أفريقي")
        addCountry("غينيا بيساو", "Guinea-Bissau", "XOF", "ف.غ", "فرنك غرب أفريقي")
        addCountry("الرأس الأخضر", "Cape Verde", "CVE", "إ.ر", "إسكودو الرأس الأخضر")
        addCountry("زامبيا", "Zambia", "ZMW", "ك.ز", "كواشا زامبي")
        addCountry("زيمبابوي", "Zimbabwe", "ZWL", "د.ز", "دولار زيمبابوي")
        addCountry("أنغولا", "Angola", "AOA", "ك.أ", "كوانزا أنغولي")
        addCountry("موزمبيق", "Mozambique", "MZN", "م.م", "ميتيكال موزمبيقي")
        addCountry("مدغشقر", "Madagascar", "MGA", "أ.م", "أرياري مدغشقري")
        addCountry("بوتسوانا", "Botswana", "BWP", "ب.ب", "بولا بوتسواني")
        addCountry("ناميبيا", "Namibia", "NAD", "د.ن", "دولار ناميبي")
        addCountry("إسواتيني", "Eswatini", "SZL", "ل.إ", "ليلانجيني")
        addCountry("ليسوتو", "Lesotho", "LSL", "ل.ل", "لوتي ليسوتو")
        addCountry("جنوب أفريقيا", "South Africa", "ZAR", "ر.ج", "راند جنوب أفريقي")
        addCountry("الكونغو", "Democratic Republic of the Congo", "CDF", "ف.ك", "فرنك كونغولي")
        addCountry("الغابون", "Gabon", "XAF", "ف.أ", "فرنك وسط أفريقي")
        addCountry("تشاد", "Chad", "XAF", "ف.أ", "فرنك وسط أفريقي")
        addCountry("أفريقيا الوسطى", "Central African Republic", "XAF", "ف.أ", "فرنك وسط أفريقي")
        addCountry("الغينيا الاستوائية", "Equatorial Guinea", "XAF", "ف.أ", "فرنك وسط أفريقي")
        addCountry("الكاميرون", "Cameroon", "XAF", "ف.أ", "فرنك وسط أفريقي")
        addCountry("رواندا", "Rwanda", "RWF", "ف.ر", "فرنك رواندي")
        addCountry("بوروندي", "Burundi", "BIF", "ف.ب", "فرنك بوروندي")
        addCountry("سيشل", "Seychelles", "SCR", "ر.س", "روبية سيشلية")
        addCountry("موريشيوس", "Mauritius", "MUR", "ر.م", "روبية موريشيوسية")
        addCountry("إريتريا", "Eritrea", "ERN", "ن.إ", "ناكفا إريتري")
        addCountry("جنوب السودان", "South Sudan", "SSP", "ج.ج", "جنيه جنوب السودان")

        // ——— أوقيانوسيا ———
        addCountry("أستراليا", "Australia", "AUD", "د.أ", "دولار أسترالي")
        addCountry("نيوزيلندا", "New Zealand", "NZD", "د.ن", "دولار نيوزيلندي")
        addCountry("فيجي", "Fiji", "FJD", "د.ف", "دولار فيجي")
        addCountry("بابوا غينيا الجديدة", "Papua New Guinea", "PGK", "ك.ب", "كينا بابوا")
        addCountry("جزر سليمان", "Solomon Islands", "SBD", "د.س", "دولار جزر سليمان")
        addCountry("فانواتو", "Vanuatu", "VUV", "ف.ف", "فاتو فانواتو")
        addCountry("ساموا", "Samoa", "WST", "ت.س", "تالا ساموي")
        addCountry("تونغا", "Tonga", "TOP", "ب.ت", "بانغا تونغي")

        /**
         * toMap copies the entries into a new map, and the field's Map type offers no mutating
         * methods. Nothing can add or change an entry after init.
         */
        countryToCurrency = m.toMap()
    }

    /**
     * Declared after the init block. Kotlin runs property initializers and init blocks in textual
     * order, so code inside init must not read DEFAULT_CURRENCY, because it would still be unset
     * at that point. It is the result for null, blank or unknown country names.
     */
    val DEFAULT_CURRENCY = Currency("EUR", "€", "يورو")

    /**
     * Tries three keys in order and stops at the first hit. "Germany" matches exactly; "GERMANY"
     * fails exactly and matches as "germany"; " مصر " fails the first two tries and matches after
     * trimming. Lowercasing and trimming are tried separately, not together. Values coming from
     * extractCountry are already trimmed.
     */
    fun currencyForCountry(countryName: String?): Currency {
        // isNullOrBlank also smart-casts countryName to a non-null String for the lookups below.
        // For example, null, "" and "   " all return EUR here without touching the map.
        if (countryName.isNullOrBlank()) return DEFAULT_CURRENCY
        return countryToCurrency[countryName]
            ?: countryToCurrency[countryName.lowercase()]
            ?: countryToCurrency[countryName.trim()]
            ?: DEFAULT_CURRENCY
    }

    /** يستخرج الدولة من "المدينة، الدولة" (الجزء بعد الفاصلة). يدعم الفاصلة العربية والإنجليزية. */
    fun extractCountry(cityDisplay: String?): String? {
        // Returns null rather than a currency, so the choice of fallback is left to the caller;
        // currencyForCountry turns that null into DEFAULT_CURRENCY.
        if (cityDisplay.isNullOrBlank()) return null
        // Splits on either the Arabic comma or the Latin comma, so both separators work and can
        // even be mixed. For example, "الرياض، السعودية" becomes ["الرياض", " السعودية"], and
        // "Paris, France" becomes ["Paris", " France"].
        val parts = cityDisplay.split("،", ",")
        // Taking the last part means extra commas inside the city portion do not matter: "Cairo,
        // Giza, Egypt" yields "Egypt". A string with no comma, such as "Riyadh", gives one part
        // and so null. A trailing comma, as in "Paris,", gives "" as the last part, which
        // currencyForCountry treats as blank and maps to EUR.
        return if (parts.size >= 2) parts.last().trim() else null
    }

    /** عملة المدينة/الدولة المختارة */
    fun currencyForCityDisplay(cityDisplay: String?): Currency =
        currencyForCountry(extractCountry(cityDisplay))
}
