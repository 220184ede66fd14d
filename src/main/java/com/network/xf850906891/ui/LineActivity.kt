/*
 * Builds a ListView of the lines stored as a JSON array under the lines key. On a tap it stores
 * that line's id as area_id and closes the screen. The list built here is both the data of
 * LineAdapter and the lookup for the tapped position, so rows and positions stay aligned.
 */
package com.network.xf850906891.ui

import android.os.Bundle
import android.widget.ListView
import org.json.JSONArray

/**
 * Lists the lines of the stored config; the tapped line is kept as area_id.
 */
class LineActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ArrayList<LineItem>()
        // An empty store reads as an empty array, so a config that has not arrived yet shows an
        // empty list instead of failing to parse.
        val lines = JSONArray(CommUrlApi.getLocalKV(this, "lines").ifEmpty { "[]" })
        for (i in 0 until lines.length()) {
            val line = lines.getJSONObject(i)
            val item = LineItem()
            item.id = line.getInt("id")
            item.name = line.getString("name")
            // cid is optional, and a line without it gets -1.
            item.cid = line.optInt("cid", -1)
            list.add(item)
        }
        val adapter = LineAdapter(this)
        adapter.setList(list)
        val listView = ListView(this)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            CommUrlApi.setLocalKV(this, "area_id", list[position].id.toString())
            finish()
        }
        setContentView(listView)
    }
}
