package com.sellavel.app.data.remote

/** Prefixes a filter with the column name, without a dot for a parenthesised group. */
internal class PrefixedFilter(private val pair: Pair<String, List<String>>) : (String) -> CharSequence {
    override fun invoke(filter: String): CharSequence {
        // Column "a" with "eq.1" gives "a.eq.1", and with "(x,y)" gives "a(x,y)".
        val isLogicalOperator = filter.startsWith("(") && filter.endsWith(")")
        return pair.first + (if (isLogicalOperator) "" else ".") + filter
    }
}
