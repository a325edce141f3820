/*
 * Fetches a project's global config as {projectId}.json, relative to the base URL's path.
 */
package au.com.melmeren.point.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

internal interface GlobalConfigService {

  @GET("{projectId}.json")
  suspend fun fetchGlobalConfig(@Path("projectId") projectId: String): Response<GlobalConfigResponse>
}
