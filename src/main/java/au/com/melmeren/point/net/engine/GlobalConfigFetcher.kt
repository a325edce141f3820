/*
 * Fetches the global config for a project and reports the outcome to a callback on the main
 * dispatcher. Response cases are checked in order: a 404 is an invalid project id, any other
 * failure code or an empty body is an authentication error, and a body has its three endpoint URLs
 * saved to the store before onSuccess. An exception from the call is logged and also reported as
 * an authentication error.
 */
package au.com.melmeren.point.net.engine

import android.util.Log
import au.com.melmeren.point.BDAuthenticationError
import au.com.melmeren.point.InvalidProjectIdError
import au.com.melmeren.point.api.GlobalConfigService
import au.com.melmeren.point.background.AppDispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchGlobalConfig(
    projectId: String,
    service: GlobalConfigService,
    store: GlobalConfigStore,
    callback: GlobalConfigCallback,
    dispatchers: AppDispatchers = AppDispatchers()
) {
    try {
        val response = service.fetchGlobalConfig(projectId)
        withContext(dispatchers.mainDispatcher) {
            when {
                // 404 must come before the isSuccessful check, since a 404 is also unsuccessful
                // and would otherwise be reported as an authentication error.
                response.code() == 404 -> callback.onInvalidProjectId(InvalidProjectIdError())
                response.isSuccessful.not() -> callback.onAuthenticationError(BDAuthenticationError(response.message()))
                response.body() == null -> callback.onAuthenticationError(BDAuthenticationError("Bad authentication response"))
                else -> {
                    response.body()!!.let { globalConfigResponse ->
                        store.saveEndpoints(globalConfigResponse.pointApiUrl,
                            globalConfigResponse.notificationUrl, globalConfigResponse.sdkConfigUrl)
                    }
                    // Endpoints are already saved by this point, so the callback can read them
                    // from the store.
                    callback.onSuccess()
                }
            }
        }
    } catch (e: Exception) {
        Log.e("BluedotSDK", "Exception occurred while fetching GlobalConfig: $e")
        withContext(dispatchers.mainDispatcher) { callback.onAuthenticationError(BDAuthenticationError(e.localizedMessage?: e.toString())) }
    }
}
