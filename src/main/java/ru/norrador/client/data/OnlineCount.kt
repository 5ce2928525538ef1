/*
 * Wraps a single integer count in a data class.
 */
package ru.norrador.client.data

data class OnlineCount(val count: Int)
