/*
 * Declares a Realm module; the class itself has no members.
 */
package com.ixteria.agenda

import io.realm.annotations.RealmModule

@RealmModule
class ConfigModule
