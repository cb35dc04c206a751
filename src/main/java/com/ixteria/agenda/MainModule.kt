/*
 * Declares an empty Realm module so Realm can collect the app's model classes.
 */
package com.ixteria.agenda

import io.realm.annotations.RealmModule

@RealmModule
class MainModule
