package au.com.melmeren.ruleEngine.model.rule

import au.com.melmeren.ruleEngine.model.action.BaseAction
import au.com.melmeren.ruleEngine.model.filter.Filter
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Describes a Rule that will trigger some actions when its root [Filter] matches.
 *
 * @property name The name of the rule
 * @property actions The `List` of actions to be executed when the rule gets triggered
 * @property filter The root [Filter] that will dictate if the rule should be triggered or not
 */
@JsonClass(generateAdapter = true)
class Rule(
        val name : String,
        val actions : MutableList<BaseAction> = ArrayList(),
        val filter: Filter) : Serializable
