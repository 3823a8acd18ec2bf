/*
 * Turns a column and its filters into one comma-separated string of column-prefixed filters.
 */
package com.sellavel.app.data.remote

internal object FilterJoin : (Pair<String, List<String>>) -> CharSequence {
    override fun invoke(pair: Pair<String, List<String>>): CharSequence {
        // For example, ("age", ["gt.5", "(x)"]) gives "age.gt.5,age(x)".
        return pair.second.joinToString(",", transform = PrefixedFilter(pair))
    }
}
