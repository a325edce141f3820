package au.com.melmeren.point.net.engine.util

import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.point.net.engine.FenceInfo

/** Turns a rule's fence into the FenceInfo the app receives. */
internal object FenceInfoMapper {
    /**
     * Copies the fields one to one and passes the fence's geometry on as it is.
     */
    fun toFenceInfo(fence: Fence): FenceInfo =
        FenceInfo(fence.id, fence.name, fence.applicationId, fence.geometry, fence.description)
}
