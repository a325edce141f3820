/*
 * Open, Serializable root for action models, whose nested enum pairs each action kind with the
 * string that names it in JSON.
 */
package au.com.melmeren.ruleEngine.model.action

import java.io.Serializable

open class BaseAction(
    actionType: String
) : Serializable {

    enum class ActionType(val jsonName: String) {
        APPLICATION_NOTIFICATION("applicationNotification"),
        MESSAGE_ACTION("message"),
        URL_ACTION("url"),
        ZONE_CHECK_IN_OUT_ACTION("zoneCheckInOut")
    }

}
