package au.com.melmeren.ruleEngine.model.action

import au.com.melmeren.ruleEngine.model.action.BaseAction.ActionType.MESSAGE_ACTION
import com.squareup.moshi.Json

/**
 * No generated adapter exists; Moshi reads it reflectively. actionType is left to the polymorphic
 * label, which the reflective adapter would otherwise write a second time and then refuse to read.
 */
data class MessageAction(@Json(ignore = true) val actionType: String = MESSAGE_ACTION.jsonName): BaseAction(actionType)
