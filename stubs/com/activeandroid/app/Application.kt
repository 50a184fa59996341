// Stand-in for ActiveAndroid's Application (no registry here serves ActiveAndroid): opens the
// SQLite database that Model saves to as the app starts, before any of its components is made.
package com.activeandroid.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase

open class Application : android.app.Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        database = openOrCreateDatabase("models.db", MODE_PRIVATE, null)
    }

    companion object {
        lateinit var database: SQLiteDatabase
    }
}
