/*
 * Asks the server to refresh system lists and ignores any failure.
 */
package com.quaravik.app

internal suspend fun refreshSystemLists() { try { Api.call("POST", "/admin/system/lists/refresh") } catch (_: Exception) {} }
