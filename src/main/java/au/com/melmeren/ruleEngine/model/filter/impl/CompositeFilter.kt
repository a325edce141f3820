/*
 * Combines a list of child filters into one boolean under one of five operators, evaluating
 * children in order and stopping at the first child that settles the result. The class passes the
 * composite filter type to the Filter base, and its equality and hash use only the four
 * constructor properties.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import android.content.Context

import au.com.melmeren.ruleEngine.model.filter.Filter

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class CompositeFilter(
        val operator: Operator = Operator.AND,
        override val name: String = "",
        val description: String = "",
        val filters: List<Filter> = ArrayList(),
) : Filter(name, filterType = Filter.FilterType.COMPOSITE.jsonName) {
    enum class Operator {
        AND,
        OR,
        XOR,
        NAND,
        NOR
    }

    /**
     * Example: XOR on [true, true, false] returns true at the third child, while XOR on [true,
     * true] returns false, so XOR here means "not all equal"; children after the deciding one are
     * not evaluated.
     */
    override fun evaluateInternal(context: Context?): Boolean {
        var isTrue: Boolean;
        var anyTrue = false;
        var anyFalse = false;
        for (f in filters) {
            isTrue = f.evaluate(context)
            if (isTrue) {
                anyTrue = true
            } else {
                anyFalse = true
            }
            when (operator) {
                Operator.OR -> if (anyTrue) return true
                Operator.AND -> if (anyFalse) return false
                Operator.NAND -> if (anyFalse) return true
                Operator.NOR -> if (anyTrue) return false
                Operator.XOR -> if (anyTrue && anyFalse) return true
            }
        }
        // Reached only when no early return fired; for an empty list, AND and NOR give true and
        // the others false.
        return when (operator) {
            Operator.NOR, Operator.AND -> true
            Operator.XOR, Operator.OR, Operator.NAND -> false
        }
    }

    /**
     * lastEvaluation and filterType are not compared; hashCode uses the same four fields, keeping
     * the two consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CompositeFilter) return false

        if (operator != other.operator) return false
        if (name != other.name) return false
        if (description != other.description) return false
        if (filters != other.filters) return false

        return true
    }

    override fun hashCode(): Int {
        var result = operator.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + filters.hashCode()
        return result
    }

    override fun toString(): String {
        return "CompositeFilter(operator=$operator, name=$name, description=$description, filters=$filters)"
    }
}
