/*
 * Lists home pattern categories, each pairing a lowercase raw key with its display title.
 */
package com.zenbedor.perler.data

/**
 * 首页图案分类
 */
enum class HomeCategory(val raw: String, val title: String) {
    Daily("daily", "每日更新"),
    Small("small", "可爱小图"),
    Food("food", "水果美食"),
    Big("big", "精致大图"),
    Anime("anime", "游戏动漫"),
    Kitty("kitty", "kitty猫");
}
