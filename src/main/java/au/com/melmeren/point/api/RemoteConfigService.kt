/*
 * Requests the Android remote config for a project, either as a Call or as a suspend Response.
 */
package au.com.melmeren.point.api

import au.com.melmeren.model.RemoteConfig
import java.util.UUID
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

internal interface RemoteConfigService {

  /**
   * The UUID is added as the projectid query after os.
   */
  @GET("remoteconfig?os=android")
  fun getRemoteConfigCall(@Query("projectid") projectId: UUID): Call<RemoteConfig>

  @GET("remoteconfig?os=android")
  suspend fun getRemoteConfig(@Query("projectid") projectId: UUID): Response<RemoteConfig>
}
