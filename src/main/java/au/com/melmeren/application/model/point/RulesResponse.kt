package au.com.melmeren.application.model.point

import au.com.melmeren.ruleEngine.model.rule.RuleSet
import au.com.melmeren.util.Version
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * RulesSet and Version using in Json Parse
 */
@JsonClass(generateAdapter = true)
data class RulesResponse(
    val rulesSet: RuleSet,
    val version: Version
) : Serializable
