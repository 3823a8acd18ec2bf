/*
 * Holds a fixed in-memory table of selectable currencies. Each entry carries a three-letter code,
 * a short symbol, a flag, and names and country lists in Arabic, English and German. Callers can
 * walk `all` in its declared order, or turn a stored code back into an entry with `byCode`.
 * `byCode` returns null on a miss, so the caller picks a fallback such as `DEFAULT`. Nothing
 * changes after the object is built, so every read sees the same data.
 */
package com.sellavel.app.util

/**
 * As a Kotlin object, this is built once, on first access, and shared by every caller.
 */
object CurrencyList {

    /**
     * Data-class equality and hashing compare all nine fields. Symbols are not unique: CAD and KWD
     * share one, and so do CNY and JPY. Only `code` identifies a currency.
     */
    data class CurrencyOption(
        val code: String,
        val symbol: String,
        val nameAr: String,
        val nameEn: String,
        val nameDe: String,
        val flagEmoji: String,
        val countriesAr: String,
        val countriesEn: String,
        val countriesDe: String,
    ) {
        /**
         * `lowercase()` here is locale-independent, and matching is exact. "AR" gives Arabic, but
         * "ar-SA", "fr" or an empty string all fall through to English.
         */
        fun displayName(lang: String) = when (lang.lowercase()) {
            "ar" -> nameAr
            "de" -> nameDe
            else -> nameEn
        }
        /**
         * This uses the same language rule as `displayName`. A new language has to be added to
         * both `when` blocks, or names and countries will come out in different languages.
         */
        fun displayCountries(lang: String) = when (lang.lowercase()) {
            "ar" -> countriesAr
            "de" -> countriesDe
            else -> countriesEn
        }
    }

    /**
     * There are 40 entries with distinct codes, and `listOf` keeps this order, so EUR comes first
     * when iterating. Arguments are positional: code, symbol, Arabic/English/German name, flag,
     * then Arabic/English/German countries. Swapping two string arguments still compiles, so check
     * the order when adding rows.
     */
    val all: List<CurrencyOption> = listOf(
        CurrencyOption("EUR", "€",   "يورو",              "Euro",                "Euro",                  "🇪🇺", "ألمانيا، فرنسا، إيطاليا، إسبانيا، هولندا…", "Germany, France, Italy, Spain, Netherlands…", "Deutschland, Frankreich, Italien, Spanien, Niederlande u. a."),
        CurrencyOption("USD", "$",   "دولار أمريكي",      "US Dollar",           "US-Dollar",             "🇺🇸", "أمريكا، الإكوادور، السلفادور…", "United States, Ecuador, El Salvador…", "USA, Ecuador, El Salvador u. a."),
        CurrencyOption("GBP", "£",   "جنيه إسترليني",    "British Pound",       "Britisches Pfund",      "🇬🇧", "بريطانيا", "United Kingdom", "Vereinigtes Königreich"),
        CurrencyOption("CHF", "ف.س", "فرنك سويسري",      "Swiss Franc",         "Schweizer Franken",     "🇨🇭", "سويسرا", "Switzerland", "Schweiz"),
        CurrencyOption("SEK", "ك.ر",  "كرونة سويدية",     "Swedish Krona",       "Schwedische Krone",     "🇸🇪", "السويد", "Sweden", "Schweden"),
        CurrencyOption("NOK", "ك.ن",  "كرونة نرويجية",    "Norwegian Krone",     "Norwegische Krone",     "🇳🇴", "النرويج", "Norway", "Norwegen"),
        CurrencyOption("DKK", "ك.د",  "كرونة دنماركية",   "Danish Krone",        "Dänische Krone",        "🇩🇰", "الدنمارك", "Denmark", "Dänemark"),
        CurrencyOption("PLN", "ز.ب", "زلوتي بولندي",    "Polish Zloty",        "Polnischer Złoty",      "🇵🇱", "بولندا", "Poland", "Polen"),
        CurrencyOption("CZK", "ك.ت",  "كرونة تشيكية",    "Czech Koruna",        "Tschechische Krone",    "🇨🇿", "التشيك", "Czech Republic", "Tschechien"),
        CurrencyOption("RUB", "₽",   "روبل روسي",        "Russian Ruble",       "Russischer Rubel",      "🇷🇺", "روسيا", "Russia", "Russland"),
        CurrencyOption("UAH", "ه.أ", "هريفنا أوكرانية",  "Ukrainian Hryvnia",   "Ukrainische Hrywnja",   "🇺🇦", "أوكرانيا", "Ukraine", "Ukraine"),
        CurrencyOption("CAD", "د.ك",  "دولار كندي",       "Canadian Dollar",     "Kanadischer Dollar",    "🇨🇦", "كندا", "Canada", "Kanada"),
        CurrencyOption("BRL", "ر.ب", "ريال برازيلي",    "Brazilian Real",      "Brasilianischer Real",  "🇧🇷", "البرازيل", "Brazil", "Brasilien"),
        CurrencyOption("SAR", "ر.س", "ريال سعودي",       "Saudi Riyal",         "Saudi-Riyal",           "🇸🇦", "السعودية", "Saudi Arabia", "Saudi-Arabien"),
        CurrencyOption("AED", "د.إ", "درهم إماراتي",    "UAE Dirham",          "VAE-Dirham",            "🇦🇪", "الإمارات", "United Arab Emirates", "Vereinigte Arabische Emirate"),
        CurrencyOption("QAR", "ر.ق", "ريال قطري",        "Qatari Riyal",        "Katar-Riyal",           "🇶🇦", "قطر", "Qatar", "Katar"),
        CurrencyOption("KWD", "د.ك",  "دينار كويتي",      "Kuwaiti Dinar",       "Kuwait-Dinar",          "🇰🇼", "الكويت", "Kuwait", "Kuwait"),
        CurrencyOption("BHD", "د.ب",  "دينار بحريني",     "Bahraini Dinar",      "Bahrain-Dinar",         "🇧🇭", "البحرين", "Bahrain", "Bahrain"),
        CurrencyOption("OMR", "ر.ع", "ريال عماني",       "Omani Rial",          "Omanischer Rial",       "🇴🇲", "عمان", "Oman", "Oman"),
        CurrencyOption("YER", "ر.ي",  "ريال يمني",        "Yemeni Rial",         "Jemenitischer Rial",    "🇾🇪", "اليمن", "Yemen", "Jemen"),
        CurrencyOption("IQD", "ع.د",  "دينار عراقي",      "Iraqi Dinar",         "Irakischer Dinar",      "🇮🇶", "العراق", "Iraq", "Irak"),
        CurrencyOption("SYP", "ل.س",  "ليرة سورية",       "Syrian Pound",        "Syrisches Pfund",       "🇸🇾", "سوريا", "Syria", "Syrien"),
        CurrencyOption("LBP", "ل.ل", "ليرة لبنانية",    "Lebanese Pound",      "Libanesisches Pfund",   "🇱🇧", "لبنان", "Lebanon", "Libanon"),
        CurrencyOption("JOD", "د.أ", "دينار أردني",     "Jordanian Dinar",     "Jordanischer Dinar",    "🇯🇴", "الأردن", "Jordan", "Jordanien"),
        CurrencyOption("ILS", "₪",   "شيكل",             "Shekel",              "Schekel",               "🇵🇸", "فلسطين", "Palestine", "Palästina"),
        CurrencyOption("EGP", "ج.م", "جنيه مصري",       "Egyptian Pound",      "Ägyptisches Pfund",     "🇪🇬", "مصر", "Egypt", "Ägypten"),
        CurrencyOption("SDG", "ج.س", "جنيه سوداني",     "Sudanese Pound",      "Sudanesisches Pfund",   "🇸🇩", "السودان", "Sudan", "Sudan"),
        CurrencyOption("LYD", "د.ل", "دينار ليبي",      "Libyan Dinar",        "Libyscher Dinar",       "🇱🇾", "ليبيا", "Libya", "Libyen"),
        CurrencyOption("TND", "د.ت", "دينار تونسي",     "Tunisian Dinar",      "Tunesischer Dinar",     "🇹🇳", "تونس", "Tunisia", "Tunesien"),
        CurrencyOption("DZD", "د.ج", "دينار جزائري",    "Algerian Dinar",      "Algerischer Dinar",     "🇩🇿", "الجزائر", "Algeria", "Algerien"),
        CurrencyOption("MAD", "د.م", "درهم مغربي",      "Moroccan Dirham",     "Marokkanischer Dirham", "🇲🇦", "المغرب", "Morocco", "Marokko"),
        CurrencyOption("TRY", "₺",   "ليرة تركية",       "Turkish Lira",        "Türkische Lira",        "🇹🇷", "تركيا", "Turkey", "Türkei"),
        CurrencyOption("CNY", "¥",   "يوان صيني",        "Chinese Yuan",        "Yuan",                  "🇨🇳", "الصين", "China", "China"),
        CurrencyOption("JPY", "¥",   "ين ياباني",        "Japanese Yen",        "Japanischer Yen",       "🇯🇵", "اليابان", "Japan", "Japan"),
        CurrencyOption("INR", "₹",   "روبية هندية",      "Indian Rupee",        "Indische Rupie",        "🇮🇳", "الهند", "India", "Indien"),
        CurrencyOption("PKR", "ر.ب", "روبية باكستانية", "Pakistani Rupee",     "Pakistanische Rupie",   "🇵🇰", "باكستان", "Pakistan", "Pakistan"),
        CurrencyOption("AUD", "د.أ", "دولار أسترالي",  "Australian Dollar",   "Australischer Dollar",  "🇦🇺", "أستراليا", "Australia", "Australien"),
        CurrencyOption("ZAR", "ر.ج", "راند جنوب أفريقي","South African Rand",  "Südafrikanischer Rand", "🇿🇦", "جنوب أفريقيا", "South Africa", "Südafrika"),
        CurrencyOption("NGN", "₦",   "نايرا نيجيرية",   "Nigerian Naira",      "Nigerianische Naira",   "🇳🇬", "نيجيريا", "Nigeria", "Nigeria"),
        CurrencyOption("KES", "ش.ك", "شلن كيني",        "Kenyan Shilling",     "Kenianischer Schilling","🇰🇪", "كينيا", "Kenya", "Kenia"),
    )

    /**
     * This is a separate instance whose country texts are shorter than the EUR row in `all`.
     * Data-class equality therefore makes `DEFAULT == byCode("EUR")` false and
     * `all.contains(DEFAULT)` false. Compare by `code` when checking for the default.
     */
    val DEFAULT = CurrencyOption("EUR", "€", "يورو", "Euro", "Euro", "🇪🇺",
        "ألمانيا، فرنسا…", "Germany, France…", "Deutschland, Frankreich u. a.")

    /**
     * This is a case-sensitive linear scan. "EUR" returns the Euro entry, while "eur" or an
     * unknown code returns null. Because codes are distinct, at most one entry can match.
     */
    fun byCode(code: String) = all.firstOrNull { it.code == code }
}
