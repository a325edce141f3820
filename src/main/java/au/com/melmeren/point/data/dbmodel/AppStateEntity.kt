/*
 * Room row holding the app state captured with a trigger, linked to it by correspondingTriggerId.
 * The secondary constructor copies an AppState into a row, and toAppState rebuilds one. rowId
 * takes part in neither, so it never reaches the domain object. In the schema,
 * foregroundServiceEnabled defaults to 0, which is false.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.net.engine.AppState
import au.com.melmeren.point.net.engine.ForegroundState
import au.com.melmeren.point.net.engine.LocationPermission
import org.threeten.bp.Instant

/**
 * Tied to the trigger row of any event type; EventRepository deletes it with that trigger.
 */
@Entity(tableName = NotificationDatabase.APP_STATE_TABLE_NAME)
internal data class AppStateEntity(
    val correspondingTriggerId: Long,

    val locationPermission: LocationPermission,

    val batteryLevel: Int,
    val lastRuleUpdate: Instant?,

    val viewState: ForegroundState,
    @ColumnInfo(defaultValue = "0")
    val foregroundServiceEnabled: Boolean
) {
    /**
     * Zero lets Room assign the id on insert; the column is named appStateId, not rowId.
     */
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "appStateId") var rowId: Long = 0L
    internal constructor(
        correspondingTriggerId: Long,
        appState: AppState
    ) : this(
        correspondingTriggerId,
        appState.locationPermission,
        appState.batteryLevel,
        appState.lastRuleUpdate,
        appState.viewState,
        appState.foregroundServiceEnabled
    )

    fun toAppState(): AppState = AppState(
        locationPermission,
        batteryLevel,
        lastRuleUpdate,
        viewState,
        foregroundServiceEnabled
    )
}
