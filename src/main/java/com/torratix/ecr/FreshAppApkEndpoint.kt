/*
 * A base URL plus relative paths for the latest APK by tag or for one APK by id.
 */
package com.torratix.ecr

object FreshAppApkEndpoint {

    const val BASE_URL: String = "https://ecr-staging.vendor.example/freshap"

    fun latestApk(tag: String): String {
        return  "/apk/latest/$tag"
    }

    fun freshAppApk(id: String): String {
        return  "/apk/$id"
    }
}
