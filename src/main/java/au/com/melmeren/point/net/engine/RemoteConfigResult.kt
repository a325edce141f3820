/*
 * The outcome of a remote config fetch: either the parsed config or the error explaining why it
 * failed.
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.model.RemoteConfig
import au.com.melmeren.point.BDRemoteConfigError

sealed class RemoteConfigResult {
    data class RemoteConfigSuccess(val remoteConfig: RemoteConfig) : RemoteConfigResult()
    data class Error(val error: BDRemoteConfigError) : RemoteConfigResult()
}
