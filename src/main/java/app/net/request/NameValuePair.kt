/*
 * Holds one name and value, such as a request query parameter.
 */
package app.net.request

data class NameValuePair(val name: String, val value: String)
