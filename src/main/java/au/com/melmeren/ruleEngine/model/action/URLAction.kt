/*
 * Rule action holding a URL; Moshi's generated adapter reads and writes it, actionType field
 * included.
 */
package au.com.melmeren.ruleEngine.model.action

import au.com.melmeren.ruleEngine.model.action.BaseAction.ActionType.URL_ACTION
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class URLAction(val url: String,
                     val actionType: String = URL_ACTION.jsonName): BaseAction(actionType)
