package au.com.melmeren.ruleEngine.model.action

import au.com.melmeren.ruleEngine.model.action.BaseAction.ActionType.APPLICATION_NOTIFICATION

/**
 * Passes the rule's custom data to the application. customData is private so that the
 * getCustomData() function callers use does not clash with a property getter.
 */
class ApplicationNotificationAction(val ruleId: String,
                                    private val customData: Map<String, String> = emptyMap(),
                                    val actionType: String = APPLICATION_NOTIFICATION.jsonName): BaseAction(actionType) {

    fun getCustomData(): Map<String, String> = customData
}
