/*
 * Fetches the remote config for a project id from a service built for the given URL. One path is a
 * suspend call returning a RemoteConfigResult, and the other enqueues a call that reports through
 * a callback. Both paths report failures as a BDRemoteConfigError.
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.model.RemoteConfig
import au.com.melmeren.point.BDRemoteConfigError
import au.com.melmeren.point.api.ServiceFactory
import java.net.URL
import java.util.UUID
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

suspend fun fetchRemoteConfig(url: URL, projectId: UUID): RemoteConfigResult {
    val remoteConfigResponse: Response<RemoteConfig>
    val remoteConfigService = ServiceFactory.createRemoteConfigService(url)

    // Making network calls
    try {
        remoteConfigResponse = remoteConfigService.getRemoteConfig(projectId)
    } catch (exc: Exception) {
        // A thrown exception with no message yields the text "null", since toString on a null
        // String gives that.
        return RemoteConfigResult.Error(BDRemoteConfigError(exc.message.toString()))
    }

    try {
        val body = remoteConfigResponse.body()
        // Order matters: a failed status is reported with its HTTP message before the body is
        // checked, so an error response never counts as empty.
        return when {
            !remoteConfigResponse.isSuccessful -> RemoteConfigResult.Error(BDRemoteConfigError(remoteConfigResponse.message()))
            body == null -> RemoteConfigResult.Error(BDRemoteConfigError("Empty response"))
            else -> RemoteConfigResult.RemoteConfigSuccess(body)
        }
    } catch (exc: Exception) {
        return RemoteConfigResult.Error(BDRemoteConfigError(exc.message.toString()))
    }

}

fun fetchRemoteConfigAsync(url: URL, projectId: UUID, callback: (RemoteConfig?, BDRemoteConfigError?) -> Unit) {
    ServiceFactory.createRemoteConfigService(url).getRemoteConfigCall(projectId)
            .enqueue(object : Callback<RemoteConfig> {

                override fun onFailure(call: Call<RemoteConfig>, t: Throwable) {
                    callback(null, BDRemoteConfigError(t.message.toString()))
                }

                override fun onResponse(call: Call<RemoteConfig>, response: Response<RemoteConfig>) {
                    if (!response.isSuccessful) {
                        callback(null, BDRemoteConfigError(response.message()))
                        return
                    }
                    // A successful response with no body reaches the callback with both arguments
                    // null.
                    callback(response.body(), null)
                }
            })
}
