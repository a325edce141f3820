package au.com.melmeren.ruleEngine.model.action

import au.com.melmeren.ruleEngine.model.action.BaseAction.ActionType.APPLICATION_NOTIFICATION
import com.squareup.moshi.Json

/**
 * Passes the rule's custom data to the application. customData is private so that the
 * getCustomData() function callers use does not clash with a property getter. actionType is left
 * to the polymorphic label, as in MessageAction.
 */
class ApplicationNotificationAction(val ruleId: String,
                                    private val customData: Map<String, String> = emptyMap(),
                                    @Json(ignore = true) val actionType: String = APPLICATION_NOTIFICATION.jsonName): BaseAction(actionType) {

    /**
     * Callers read the custom data only through this function. A rule built without custom data
     * gets an empty map.
     */
    fun getCustomData(): Map<String, String> = customData
}
