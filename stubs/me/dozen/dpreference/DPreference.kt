// Stand-in for me.dozen:dpreference (no registry here serves it): the called members over SharedPreferences.
package me.dozen.dpreference

import android.content.Context

class DPreference(context: Context, name: String) {
    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getPrefString(key: String, defaultValue: String): String =
        preferences.getString(key, defaultValue) ?: defaultValue

    fun setPrefString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }
}
