// Stand-in for the VK SDK's sign-in library (a sign-in service, not rebuilt): it keeps the VK
// session that a sign-in, or a test, gives it.
package com.vk.auth.main

object VkClientAuthLib {
    @Volatile
    var session: String? = null

    fun isLoggedIn() = session != null
}
