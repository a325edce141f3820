package au.com.melmeren.point.api

import au.com.melmeren.application.model.point.PointRequest
import java.util.UUID
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

internal interface RulesService {

  /**
   * Asks for the project's rule set; the body is a RulesResponse, kept as text by the caller.
   */
  @POST("rules")
  suspend fun getRules(@Query("projectid") projectId: UUID, @Body request: PointRequest.RulesRequest): Response<ResponseBody>
}
