/*
 * Immutable action model holding a zone id, name and description plus checkOut and
 * notifyApplication flags. suppressionSeconds defaults to 0.0 and actionType to the enum's
 * zoneCheckInOut JSON name.
 */
package au.com.melmeren.ruleEngine.model.action

import au.com.melmeren.ruleEngine.model.action.BaseAction.ActionType.ZONE_CHECK_IN_OUT_ACTION
import com.squareup.moshi.JsonClass

/**
 * Asks Moshi's code generator to build an adapter for this class.
 */
@JsonClass(generateAdapter = true)
data class ZoneCheckInOutAction(val checkOut: Boolean,
                           val notifyApplication: Boolean,
                           val suppressionSeconds: Double = 0.0,
                           val zoneId: String,
                           val zoneName: String,
                           val zoneDescription: String,
                           val actionType: String = ZONE_CHECK_IN_OUT_ACTION.jsonName): BaseAction(actionType)
