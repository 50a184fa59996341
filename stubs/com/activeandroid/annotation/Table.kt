// Stand-in for ActiveAndroid's @Table (no registry here serves ActiveAndroid): names the SQLite
// table that a Model's rows are saved in.
package com.activeandroid.annotation

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Table(val name: String)
