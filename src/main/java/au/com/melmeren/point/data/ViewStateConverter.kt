/*
 * Lets Room store ForegroundState as text: toString is used on write and valueOf on read, and
 * valueOf throws for a name it does not recognise.
 */
package au.com.melmeren.point.data

import androidx.room.TypeConverter
import au.com.melmeren.point.net.engine.ForegroundState

internal class ViewStateConverter {

    @TypeConverter
    fun parseViewState(value: String): ForegroundState = ForegroundState.valueOf(value)

    @TypeConverter
    fun formatViewState(viewState: ForegroundState): String = viewState.toString()

}
