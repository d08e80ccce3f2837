package com.obvavel.lab.notistory.network.model

/**
 * What the daily sync tells the server about this install.
 */
class SyncModel {
    var phModel: String? = null
    var appVersion: String? = null
    var phTelecom: String? = null
    var osVersion: String? = null
    var lang: String? = null
    var adId: String? = null
}
