package com.ixteria.agenda

import io.realm.aa
import io.realm.ae
import io.realm.ag
import io.realm.`as`
import io.realm.au
import io.realm.h

const val REALM_SERVER_IP_GCP = "203.0.113.10"
const val REALM_SERVER_IP = REALM_SERVER_IP_GCP
const val AUTH_URL = "http://$REALM_SERVER_IP:9080/auth"
const val REALM_URL = "realm://$REALM_SERVER_IP:9080/~/onekeepV4"
const val CONFIG_REALM_URL = "realm://$REALM_SERVER_IP:9080/shared/config"
const val CONFIG_REALM_PATH_REL = "/shared/config"
const val REALM_VERSION = 0L

fun initDatabase() {
    aa.a(app)
    if (au.a() == null) {
        initLocalRealm()
    }
    else {
        initSyncedRealm()
    }
    aa.c(app.realm.h())
}

fun initLocalRealm() {
    val config = createLocalRealmConfig()
    app.localRealm = aa.b(config).apply {
        app.realm = this
    }
}

fun createLocalRealmConfig(): ae {
    return ae.a_2()
        .a(REALM_VERSION)
        .a(MainModule())
        .a(object : ag {
            override fun migrate(realm: h, oldVersion: Long, newVersion: Long) {
                if (oldVersion == newVersion) return
            }
        }).a()
}

fun initSyncedRealm() {
    aa.b(`as`.a_2(au.a(), REALM_URL).a(MainModule()).a() as ae).apply {
        app.syncedRealm = this
        app.realm = this
        initRemoteConfig()
    }
}

fun initRemoteConfig() {
    // Read the latest app version from the shared config Realm on the server
    val configRealm = aa.b(`as`.a_2(au.a(), CONFIG_REALM_URL)
            .a(ConfigModule()).a() as ae).apply {
        val config = this.a(Config::class.java)
            .a("name", "androidVersion").f() as Config?
        latestAppVersion = config?.intValue ?: localAppVersion
    }
}

fun tryCloseLocalRealm() {
    app.localRealm?.run { close() }
    app.localRealm = null
}
