// STAND-IN for Cloud Firestore (com.google.firebase:firebase-firestore is not served here and its
// server can't be had): an in-memory document store for this process, with only the members the
// app's FirebaseCloudHelper calls. Each call completes at once and returns a play-services Task, as
// the real client's do; documents read back what was written.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseFirestore private constructor() {
    /** Collection path -> document id -> fields, in insertion order. */
    private val store = mutableMapOf<String, MutableMap<String, Map<String, Any?>>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun read(path: String): Map<String, Map<String, Any?>> = synchronized(store) { store[path].orEmpty().toMap() }

    internal fun write(path: String, id: String, data: Map<String, Any?>, merge: Boolean) = synchronized(store) {
        val docs = store.getOrPut(path) { linkedMapOf() }
        // Merge here adds top-level fields only and replaces nested maps whole, unlike Firestore,
        // whose merge also merges nested map fields.
        docs[id] = if (merge) docs[id].orEmpty() + data else data.toMap()
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge() = SetOptions()
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val orderField: String? = null
) {
    fun orderBy(field: String) = Query(db, path, field)

    fun get(): Task<QuerySnapshot> {
        val docs = db.read(path).map { (id, data) -> DocumentSnapshot(id, data) }
        @Suppress("UNCHECKED_CAST")
        val ordered = orderField?.let { field -> docs.sortedWith(compareBy { it.get(field) as Comparable<Any>? }) } ?: docs
        return Tasks.forResult(QuerySnapshot(ordered))
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(documentPath: String) = DocumentReference(db, path, documentPath)

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document(UUID.randomUUID().toString())
        db.write(path, ref.id, data, merge = false)
        return Tasks.forResult(ref)
    }
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    private val parentPath: String,
    val id: String
) {
    fun collection(collectionPath: String) = CollectionReference(db, "$parentPath/$id/$collectionPath")

    fun set(data: Map<String, Any?>): Task<Void?> = set(data, null)

    fun set(data: Map<String, Any?>, options: SetOptions?): Task<Void?> {
        db.write(parentPath, id, data, merge = options != null)
        return Tasks.forResult(null)
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, db.read(parentPath)[id]))
}

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {
    fun exists() = data != null
    fun get(field: String): Any? = data?.get(field)
    fun getString(field: String) = get(field) as? String
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
