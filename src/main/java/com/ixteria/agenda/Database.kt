/*
 * Opens the app's Realm database. When no sync user is signed in it uses a local file; otherwise
 * it uses the user's synced Realm and reads the latest app version from a shared config Realm.
 * Realm.init must run before any getInstance call. Each branch sets app.realm, and that Realm's
 * configuration then becomes the default configuration.
 */
package com.ixteria.agenda

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import io.realm.SyncConfiguration
import io.realm.SyncUser
import io.realm.DynamicRealm

const val REALM_SERVER_IP_GCP = "203.0.113.10"
// the server the app talks to is a setting (res/values/strings.xml), not the address above
val REALM_SERVER_IP get() = stringRes(R.string.realmServerIp)
val AUTH_URL get() = "https://$REALM_SERVER_IP:9080/auth"
val REALM_URL get() = "realms://$REALM_SERVER_IP:9080/~/onekeepV4"
val CONFIG_REALM_URL get() = "realms://$REALM_SERVER_IP:9080/shared/config"
const val CONFIG_REALM_PATH_REL = "/shared/config"
const val REALM_VERSION = 0L

fun initDatabase() {
    Realm.init(app)
    if (SyncUser.current() == null) {
        initLocalRealm()
    }
    else {
        initSyncedRealm()
    }
    // This runs only after app.realm has been set, since both branches above assign it.
    Realm.setDefaultConfiguration(app.realm.getConfiguration())
}

fun initLocalRealm() {
    val config = createLocalRealmConfig()
    app.localRealm = Realm.getInstance(config).apply {
        app.realm = this
    }
}

fun createLocalRealmConfig(): RealmConfiguration {
    return RealmConfiguration.Builder()
        .schemaVersion(REALM_VERSION)
        .modules(MainModule())
        .migration(object : RealmMigration {
            override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
                if (oldVersion == newVersion) return
            }
        }).build()
}

fun initSyncedRealm() {
    // The synced Realm becomes both syncedRealm and the active realm, and remote config is read
    // only on this signed-in path.
    Realm.getInstance(SyncConfiguration.Builder(SyncUser.current(), REALM_URL).modules(MainModule()).build()).apply {
        app.syncedRealm = this
        app.realm = this
        initRemoteConfig()
    }
}

fun initRemoteConfig() {
    // Read the latest app version from the shared config Realm on the server
    Realm.getInstance(SyncConfiguration.Builder(SyncUser.current(), CONFIG_REALM_URL)
            .modules(ConfigModule()).build()).apply {
        val config = this.where(Config::class.java)
            .equalTo("name", "androidVersion").findFirst()
        // If there is no Config row named "androidVersion", or the query finds nothing yet, the
        // latest version falls back to the local version.
        latestAppVersion = config?.intValue ?: localAppVersion
    }
}

fun tryCloseLocalRealm() {
    // When localRealm is null nothing is closed, and the field ends up null either way.
    app.localRealm?.run { close() }
    app.localRealm = null
}
