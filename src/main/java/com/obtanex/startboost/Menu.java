/*
 * Defines the home menu as data. build returns a fresh list of sections, each holding items with a
 * key, title, description, glyph and ARGB colour, in display order. Every call allocates new
 * objects, and count walks a newly built list too. VERSION is read by the header, the footer and
 * the crash report.
 */
package com.obtanex.startboost;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页菜单定义（顺序 = 展示顺序）。
 * 版本号也在这里，页脚读它。
 */
public class Menu {
    public static final String VERSION = "1.2";

    public static class Item {
        /**
         * key is what PageActivity receives and passes to Pages.build; title also becomes the
         * page's bar title.
         */
        public String key, title, desc, glyph; public int color;
        public Item(String k, String t, String d, String g, int c) { key=k; title=t; desc=d; glyph=g; color=c; }
    }
    public static class Section {
        public String name; public List<Item> items = new ArrayList<Item>();
        public Section(String n) { name = n; }
    }

    public static List<Section> build() {
        List<Section> list = new ArrayList<Section>();

        Section s1 = new Section("启动");
        s1.items.add(new Item("home", "总览评分", "启动健康度 + 扣分项", "◉", 0xFF00AEFF));
        s1.items.add(new Item("boottime", "开机耗时", "最近 10 次开机的记录", "⏱", 0xFF00D68F));
        list.add(s1);

        Section s2 = new Section("瘦身");
        s2.items.add(new Item("autostart", "自启动管理", "谁在开机抢资源", "⚡", 0xFFFFD23C));
        s2.items.add(new Item("battery", "电池与后台", "别让应用反复把手机叫醒", "⚡", 0xFF9B7BFF));
        list.add(s2);

        Section s3 = new Section("维护");
        s3.items.add(new Item("optimize", "一键优化", "按顺序做完该做的事", "✦", 0xFF00D68F));
        s3.items.add(new Item("clean", "垃圾清理", "缓存、空目录、大文件", "▤", 0xFFFF5C5C));
        list.add(s3);

        Section s4 = new Section("扩展");
        s4.items.add(new Item("plugins", "插件中心", "导包安装 / 官网在线市场", "◈", 0xFF00AEFF));
        list.add(s4);

        return list;
    }

    /** 菜单项总数。 */
    public static int count() {
        // Gives 7 with the current definitions: 2 + 2 + 2 + 1.
        int n = 0; for (Section s : build()) n += s.items.size(); return n;
    }
}
