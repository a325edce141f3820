package au.com.melmeren.ruleEngine.model.action

import au.com.melmeren.ruleEngine.model.action.BaseAction.ActionType.MESSAGE_ACTION

/**
 * No generated adapter exists; Moshi reads it reflectively.
 */
data class MessageAction(val actionType: String = MESSAGE_ACTION.jsonName): BaseAction(actionType)
