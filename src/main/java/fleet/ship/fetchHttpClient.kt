/*
 * Returns the ktor HttpClient from httpClientApi; internal, so only this module calls it.
 */
package fleet.ship

import fleet.net.HttpClientApi
import io.ktor.client.HttpClient

internal suspend fun fetchHttpClient(httpClientApi: HttpClientApi): HttpClient = httpClientApi.httpClient()
