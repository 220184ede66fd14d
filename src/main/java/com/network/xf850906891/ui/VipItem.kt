/*
 * Holds one plan's fields as mutable properties with defaults; VipAdapter reads the level,
 * typeindex, prices, text fields, isprom and insale when drawing a row.
 */
package com.network.xf850906891.ui

class VipItem {

    var level: Int = 0
    var id: Int = 0
    var enable: Int = 0
    var isprom: Int = 0
    var insale: Int = 0
    var insale_left: Int = 0
    var typeindex = 0
    var sale_price: Int = 0
    var old_price: Int = 0
    var name: String = ""
    var mid_desc: String = ""
    var right_desc: String = ""
    var enable_desc: String = ""
    var apiurl: String = ""
    var sale_time = 360000
    var insale_desc = "限时促销 02小时35分45秒40毫秒"
}
