/*
 * Posts three kinds of notification as JSON bodies and keeps only the HTTP response.
 */
package au.com.melmeren.point.api

import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.TempoEventNotification
import au.com.melmeren.point.model.TriggerEventNotification
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

internal interface NotificationService {

  /**
   * A leading slash resolves against the host root, so any path in the base URL is dropped.
   */
  @POST("/")
  suspend fun sendLifecycleNotification(@Body body: LifecycleNotification): Response<Unit>

  @POST("/")
  suspend fun sendTriggerEvent(@Body body: TriggerEventNotification): Response<Unit>

  @POST("/tempo/")
  suspend fun sendTempoEvent(@Body body: TempoEventNotification): Response<Unit>
}
