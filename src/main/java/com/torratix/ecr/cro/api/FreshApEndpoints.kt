/*
 * Builds relative request paths for the company, login, licence and APK endpoints. Each function
 * only drops its arguments into a fixed template, so the id "42" yields "/ecr/a1/licence/42" with
 * no escaping.
 */
package com.torratix.ecr.cro.api

object FreshApEndpoints {
    fun fetchCompanyData(): String {
        return "/ecr/a1/company"
    }

    fun loginAndVerify(): String {
        return "/auth/login"
    }

    fun submitLicense(licenceId: String): String {
        return "/ecr/a1/licence/$licenceId"
    }

    fun submitLicenseState(licenceId: String): String {
        return "/ecr/a1/licence/$licenceId/state"
    }

    fun submitLicenseRelease(resultId: String, licenceId: String): String {
        return "/ecr/company/$resultId/licence/$licenceId/release"
    }

    fun latestApk(tag: String): String {
        return "/apk/latest/$tag"
    }

    fun freshAppApk(id: String): String {
        return "/apk/$id"
    }
}
