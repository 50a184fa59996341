// Stand-in for ActiveAndroid's @Column (no registry here serves ActiveAndroid): marks a field that
// Model saves, in a column named by name, or by the field when name is empty.
package com.activeandroid.annotation

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Column(val name: String = "")
