/*
 * Builds Retrofit services for each backend from a caller-supplied base URL, sharing one
 * timeout-limited OkHttp client and one Moshi converter. Each create call builds a fresh Retrofit
 * instance, so repeated calls do not reuse one. The base URL must end in "/" or Retrofit's builder
 * throws.
 */
package au.com.melmeren.point.api

import au.com.melmeren.point.data.MoshiProvider
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

internal object ServiceFactory {

  /**
   * These are short limits: two seconds to connect and five to read. Every service built here uses
   * this client.
   */
  private val client: OkHttpClient =
    OkHttpClient.Builder()
      .connectTimeout(2, TimeUnit.SECONDS)
      .readTimeout(5, TimeUnit.SECONDS)
      .build()

  /**
   * This client has OkHttp's default timeouts. It is handed out only through getPlainClient and is
   * used by none of the services built here.
   */
  private val plainClient: OkHttpClient = OkHttpClient()

  private val moshiConverterFactory: MoshiConverterFactory =
    MoshiConverterFactory.create(MoshiProvider.moshi)

  fun getClient() = client

  fun getPlainClient() = plainClient

  fun createGlobalConfigService(url: String): GlobalConfigService =
    Retrofit.Builder()
      .baseUrl(url)
      .client(client)
      .addConverterFactory(moshiConverterFactory)
      .build()
      .create(GlobalConfigService::class.java)

  fun createNotificationService(url: String): NotificationService =
    Retrofit.Builder()
      .baseUrl(url)
      .client(client)
      .addConverterFactory(moshiConverterFactory)
      .build()
      .create(NotificationService::class.java)

  fun createRemoteConfigService(url: URL): RemoteConfigService =
    Retrofit.Builder()
      .baseUrl(url.toString())
      .client(client)
      .addConverterFactory(moshiConverterFactory)
      .build()
      .create(RemoteConfigService::class.java)

  /**
   * The rules service under the global config's pointApiUrl (which ends in "/").
   */
  fun createRulesService(url: String): RulesService =
    Retrofit.Builder()
      .baseUrl(url)
      .client(client)
      .addConverterFactory(moshiConverterFactory)
      .build()
      .create(RulesService::class.java)
}
