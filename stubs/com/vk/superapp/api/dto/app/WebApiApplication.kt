// Stand-in for the VK SDK's mini app description, with the stand-in's own list of mini apps.
package com.vk.superapp.api.dto.app

class WebApiApplication(val id: Long, val title: String, val webViewUrl: String) {
    companion object {
        private val apps = listOf(
            WebApiApplication(1, "Weather", "https://vk.example/app1"),
            WebApiApplication(2, "Games", "https://vk.example/app2")
        )

        fun list() = apps

        fun get(id: Long) = apps.first { it.id == id }
    }
}
