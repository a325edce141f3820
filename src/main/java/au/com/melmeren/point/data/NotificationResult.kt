/*
 * The outcome of one notification post: success, a network failure, or an HTTP error code.
 */
package au.com.melmeren.point.data

sealed class NotificationResult {
    object Success : NotificationResult()
    object NetworkError : NotificationResult()
    data class Error(val code: String) : NotificationResult()
}
