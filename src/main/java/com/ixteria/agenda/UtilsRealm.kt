package com.ixteria.agenda

import io.reactivex.Observable
import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.ObjectChangeSet
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.RealmObjectChangeListener
import io.realm.RealmObjectSchema
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.RealmSchema
import org.joda.time.DateTime
import java.util.AbstractList

fun deleteFromRealm(obj:RealmObject) {
    if (obj is HasDeletableLists) {
        obj.getDeletableLists().forEach { list ->
            val iterator = (list as java.util.AbstractList<RealmObject>).iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                // Each child is removed from its list before it is deleted, and all children go
                // before the owner, so nested lists are emptied depth-first.
                iterator.remove()
                deleteFromRealm(item)
            }
        }
    }
    obj.deleteFromRealm()
}

fun RealmObject.delete() {
    if (this is HasDeletableLists) {
        this.getDeletableLists().forEach { list ->
            val iterator = (list as AbstractList<RealmObject>).iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                iterator.remove()
                item.delete()
            }
        }
    }
    deleteFromRealm()
}

fun ObjectChangeSet.isAnyFieldChanged(vararg fields:String): Boolean {
    return fields.any { isFieldChanged(it) }
}

fun executeRealm(transaction: (realm: Realm) -> Unit) { app.realm.executeTransaction { transaction(it) } }

fun executeRealmAsync(transaction: (realm: Realm) -> Unit) { executeRealmAsync(transaction, null, null) }

// Without an error handler, errors of the async transaction are rethrown.
fun executeRealmAsync(transaction: (realm: Realm) -> Unit, onSuccess: (() -> Unit)?=null, onError: ((Throwable) -> Unit)?=null) {
    app.realm.executeTransactionAsync(Realm.Transaction { transaction(it) }, Realm.Transaction.OnSuccess { onSuccess.ifNotNull { it() } }, Realm.Transaction.OnError(onError ?: { error: Throwable -> throw error }))
}

// Matches when at least one bound is set and the date lies within the bounds that are set.
fun <E : RealmModel> RealmQuery<E>.betweenDates(lesserField: String, greaterField: String, date: DateTime): RealmQuery<E> {
    // With lesser 1 May and greater unset, 3 May matches; with both unset nothing matches.
    return this.beginGroup().isNotNull(lesserField).or().isNotNull(greaterField).endGroup()
            .beginGroup().isNull(lesserField).or().lessThanOrEqualTo(lesserField, date.toDate()).endGroup()
            .beginGroup().isNull(greaterField).or().greaterThanOrEqualTo(greaterField, date.toDate()).endGroup()
}

fun <E : RealmModel> RealmQuery<E>.betweenExclusive(field: String, startInclusive: DateTime, endExclusive: DateTime): RealmQuery<E> {
    return this.greaterThanOrEqualTo(field, startInclusive.toDate()).lessThan(field, endExclusive.toDate())
}

/**
 * All earlier listeners on the object are removed first, so only this one stays; a null change set
 * is skipped.
 */
fun <T : RealmModel> T.setObjectListener(action: (ObjectChangeSet) -> Unit) { RealmObject.removeAllChangeListeners(this).run { RealmObject.addChangeListener(this@setObjectListener, RealmObjectChangeListener { _, changeSet -> changeSet?.let { action.invoke(it) } }) } }

fun <T : RealmModel> RealmResults<T>.setCollectionListener(removeExisting:Boolean, action: (OrderedCollectionChangeSet) -> Unit) {
    // With removeExisting false, listeners pile up on every call.
    if (removeExisting) removeAllChangeListeners()
    run { addChangeListener(OrderedRealmCollectionChangeListener { _, changeSet -> changeSet?.let { action.invoke(it) } }) }
}

fun <T : RealmModel> RealmList<T>.setCollectionListener(removeExisting:Boolean, action: (OrderedCollectionChangeSet) -> Unit) {
    if (removeExisting) removeAllChangeListeners()
    run { addChangeListener(OrderedRealmCollectionChangeListener { _, changeSet -> changeSet?.let { action.invoke(it) } }) }
}

// Replaces the field with one of type F, copying the old values over (null becomes an empty string).
private inline fun <reified F: Any> RealmSchema.addProperties(className: String,fieldName: String,vararg attributes: FieldAttribute): RealmSchema {
    val tempField="temp_$fieldName"
    this.get(className)!!.run{
        // The temporary name lets old and new fields exist together while values are copied; then
        // the old one is dropped and the copy takes its name.
        this.addField(tempField,F::class.java,*attributes).transform{
            it.get<Any?>(fieldName).run{
                it.set(tempField,if(this==null)"" else this)
            }
        }.removeField(fieldName).renameField(tempField,fieldName)
    }
    return this
}

// Replaces the field with one of type F, copying the old values over (null becomes an empty string).
private inline fun <reified F: Any> RealmObjectSchema.addProperties(fieldName: String,vararg attributes: FieldAttribute): RealmObjectSchema {
    val tempField="temp_$fieldName"
    return this.addField(tempField,F::class.java,*attributes).transform{
        it.get<Any?>(fieldName).run{
            it.set(tempField,if(this==null)"" else this)
        }
    }.removeField(fieldName).renameField(tempField,fieldName)
}

/**
 * Without a key, the current time in milliseconds is used.
 */
private inline fun <reified T : RealmModel> Realm.createWithKey(primaryKeyValue: Long?=null): T { val key=primaryKeyValue.ifNull{ milliTime() }; return this.createObject(T::class.java, key) }

/**
 * Throws when no object has this id.
 */
private inline fun <reified T : RealmModel> Realm.find(id: Long): T { this.where(T::class.java ).run { return this.equalTo("id",id).findFirst()!! } }

fun Realm.getNote(id: Long): Note = find(id)
@JvmName("getNoteOf")
fun getNote(realm: Realm, id: Long) = realm.getNote(id)

fun Realm.getGroup(id: Long): Group = find(id)
@JvmName("getGroupOf")
fun getGroup(realm: Realm, id: Long) = realm.getGroup(id)

fun Realm.getTask(id: Long): Task = find(id)

/**
 * Null when no object has this id.
 */
inline fun <reified T : RealmModel> Realm.findObj(id: Long): T? = this.where(T::class.java).equalTo("id", id).findFirst()

/**
 * Entry 0 stands for no group, with id -1; the groups follow by name.
 */
fun Realm.getGroups(): ArrayList<Pair<Long, String>> {
    val groups = arrayListOf(-1L to "No group")
    this.where(Group::class.java).sort("name").findAll().forEach { groups.add(it.id to it.title) }
    return groups
}

fun getDateItem(realm: Realm, date: DateTime): DateItem? = realm.where(DateItem::class.java)
        .betweenExclusive("date", date.withTimeAtStartOfDay(), date.withTimeAtStartOfDay().plusDays(1)).findFirst()

/**
 * Active schedules whose weekday flag is set, or whose hol flag is set when the date is a day off.
 */
fun getSchedulesForDate(date: DateTime): RealmResults<Schedule> = app.realm.where(Schedule::class.java).equalTo("isActive", true)
        .equalTo(if (date.isDayOff()) "hol" else arrayOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")[date.dayOfWeek - 1], true).findAll()

fun getTasksForDate(realm: Realm, date: DateTime): RealmResults<Task> = realm.where(Task::class.java)
        .betweenExclusive("date", date.withTimeAtStartOfDay(), date.withTimeAtStartOfDay().plusDays(1)).findAll()

/**
 * A day off is a date marked as holiday, or a weekday listed in the days-off setting.
 */
fun DateTime.isDayOff() = getDateItem(app.realm, this)?.isHoliday == true || dayOfWeek in App.dayOffs

/**
 * Notes whose text contains the constraint, each shown by its title.
 */
fun mapNoteSearch(constraint: CharSequence, notes: List<Note>): List<SearchResult> =
        notes.filter { it.getFullText().contains(constraint, true) }.map { SearchResult(it.getTitle(), it) }

fun realmDef(): Realm = Realm.getDefaultInstance()

private fun <T : RealmModel> Realm.nextKey(): Long { return milliTime() }

private inline fun <reified T : Any> RealmObjectSchema.addField(fieldName: String, vararg attributes: FieldAttribute) = this.addField(fieldName,T::class.java,*attributes)!!


/**
 * An empty table gives 1; a highest id of 41 gives 42.
 */
fun DynamicRealm.nextKey(className: String) : Int = 1+(this.where(className).max("id")?.toInt() ?: 0)


fun <T> executeRealmObservable(transaction: (realm: Realm) -> T): Observable<T> { return Observable.fromCallable {
    val realm = realmDef()
    try {
        realm.beginTransaction()
        val r = transaction(realm)
        realm.commitTransaction()
        r
    } finally {
        // A transaction that threw is cancelled. The realm is closed before the result is handed
        // on, so the result must not be a live managed object.
        if (realm.isInTransaction) realm.cancelTransaction()
        realm.close()
    }
}.ioAndMain() }
