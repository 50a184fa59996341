// Stand-in for ActiveAndroid's Model (no registry here serves ActiveAndroid): saves and loads the
// fields marked @Column (Boolean, Int and Long) as a row of the SQLite table named by @Table.
package com.activeandroid

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import com.activeandroid.app.Application
import java.lang.reflect.Field

abstract class Model {
    var id: Long? = null
        private set

    fun save(): Long {
        val values = ContentValues()
        values.put(ID, id)
        for (field in columns(javaClass)) {
            val value = field.get(this)
            values.put(columnName(field), if (value is Boolean) (if (value) 1L else 0L) else (value as Number).toLong())
        }
        id = Application.database.insertWithOnConflict(table(javaClass), null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return id!!
    }

    companion object {
        private const val ID = "Id"

        /** The row with this id, or null when there is none. */
        fun <T : Model> load(type: Class<T>, id: Long): T? {
            Application.database.query(table(type), null, "$ID = ?", arrayOf(id.toString()), null, null, null).use { cursor ->
                if (!cursor.moveToFirst()) return null
                val model = type.getDeclaredConstructor().newInstance()
                model.id = id
                for (field in columns(type)) {
                    val value = cursor.getLong(cursor.getColumnIndexOrThrow(columnName(field)))
                    field.set(model, when (field.type) {
                        Boolean::class.javaPrimitiveType -> value != 0L
                        Int::class.javaPrimitiveType -> value.toInt()
                        else -> value
                    })
                }
                return model
            }
        }

        private fun columns(type: Class<*>): List<Field> =
            type.declaredFields.filter { it.isAnnotationPresent(Column::class.java) }.onEach { it.isAccessible = true }

        private fun columnName(field: Field) = field.getAnnotation(Column::class.java)!!.name.ifEmpty { field.name }

        /** The table's name, creating the table first if the database lacks it. */
        private fun table(type: Class<*>): String {
            val name = type.getAnnotation(Table::class.java)!!.name
            val columns = columns(type).joinToString("") { ", " + columnName(it) + " INTEGER" }
            Application.database.execSQL("CREATE TABLE IF NOT EXISTS $name ($ID INTEGER PRIMARY KEY AUTOINCREMENT$columns)")
            return name
        }
    }
}
