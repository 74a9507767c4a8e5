/*
 * Builds the home screen entirely in code. It shows a header card with the badge, version, Android
 * release and two statistics, then one titled group per Menu section with a tappable row per item,
 * then a footer. Every row opens PageActivity with the item's key and title as extras. When the
 * launching intent carries a non-empty open extra, the home screen is skipped: the target page is
 * started directly and this activity finishes, with the title looked up from the same Menu
 * definition.
 */
package com.obtanex.startboost;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 首页：
 *  1) 顶部品牌卡 + 自启动数量 + 上次开机耗时
 *  2) 把菜单分组渲染成卡片
 *  3) 点卡片就开 PageActivity（传 key）
 */
public class MainActivity extends Activity {

    private View header() {
        LinearLayout card = Ui.col(this);
        card.setPadding(Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18));
        card.setBackground(Ui.round(this, 0xFF101827, 18, 0xFF20304A, 1));

        LinearLayout top = Ui.row(this);
        TextView logo = Ui.text(this, "⚡", 22, 0xFFFFD23C, true);
        logo.setGravity(Gravity.CENTER);
        logo.setBackground(Ui.round(this, 0x22FFD23C, 14, 0xFFFFD23C, 1.2f));
        top.addView(logo, Ui.lpm(this, 48, 48));

        LinearLayout nameCol = Ui.col(this);
        nameCol.addView(Ui.text(this, "极速启动", 22, 0xFFE8EEF7, true));
        LinearLayout ver = Ui.row(this); ver.setPadding(0, Ui.dp(this, 5), 0, 0);
        TextView v = Ui.text(this, "v" + Menu.VERSION, 10.5f, 0xFFFFD23C, true);
        v.setBackground(Ui.round(this, 0x22FFD23C, 6)); v.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2));
        ver.addView(v);
        TextView release = Ui.text(this, "Android " + Build.VERSION.RELEASE, 11f, 0xFF8A94A6, false);
        release.setPadding(Ui.dp(this, 8), 0, 0, 0); ver.addView(release);
        nameCol.addView(ver);
        // Width 0 with weight 1 and height WRAP_CONTENT lets the name column stretch across
        // whatever the 48dp logo leaves.
        LinearLayout.LayoutParams lpn = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        lpn.setMargins(Ui.dp(this, 14), 0, 0, 0);
        top.addView(nameCol, lpn);
        card.addView(top);

        Ui.gap(card, 14);
        // 统计横排
        LinearLayout stat = Ui.row(this);
        stat.setBackground(Ui.round(this, 0xFF0C121D, 12));
        stat.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        // The count is green at 6 or fewer boot apps and yellow from 7 up, so 6 shows green and 7
        // shows yellow.
        int n = Stats.bootAppCount(this);
        stat.addView(stat("自启动", n + " 个", n <= 6 ? 0xFF00D68F : 0xFFFFD23C), Ui.wgt(1));
        // A negative value from Stats.lastBootSec shows as 暂无. Otherwise the seconds are truncated
        // rather than rounded, so 23.9 shows as 23 秒.
        double last = Stats.lastBootSec(this);
        // Weights 1 and 1.2 give the boot-time column about 55% of the strip and the count about
        // 45%.
        stat.addView(stat("上次开机", last < 0 ? "暂无" : ((int) last) + " 秒", 0xFF00AEFF), Ui.wgt(1.2f));
        card.addView(stat);
        return card;
    }
    private View stat(String label, String value, int color) {
        LinearLayout col = Ui.col(this);
        col.addView(Ui.text(this, label, 10.5f, 0xFF5C6678, false));
        // A single line with an end ellipsis keeps a long value from wrapping and growing the
        // strip.
        TextView v = Ui.text(this, value, 12.5f, color, true); v.setSingleLine(true); v.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(v);
        return col;
    }

    private String titleOf(String key) {
        // Rebuilds the whole menu on each call and returns the first matching title. An unknown
        // key yields an empty string, which PageActivity shows as-is because it substitutes its
        // default only for null.
        for (Menu.Section s : Menu.build()) for (Menu.Item it : s.items) if (it.key.equals(key)) return it.title;
        return "";
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        String open = getIntent().getStringExtra("open");
        // An empty open extra is treated the same as a missing one.
        if (open != null && open.length() > 0) {
            // 带 open 参数启动：直接跳到目标页，首页不出现
            Intent it = new Intent(this, PageActivity.class);
            it.putExtra("key", open);
            it.putExtra("title", titleOf(open));
            startActivity(it);
            // Finishing here removes the home screen from the back stack, so back on the page does
            // not return to it.
            finish();
            return;
        }
        getWindow().setStatusBarColor(0xFF0A0E18);
        getWindow().setNavigationBarColor(0xFF0A0E18);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFF0A0E18);
        sv.setFillViewport(true);

        LinearLayout root = Ui.col(this);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 28));

        root.addView(header());
        // 分组卡片
        for (Menu.Section s : Menu.build()) {
            Ui.gap(root, 18);
            TextView h = Ui.text(this, s.name, 11.5f, 0xFF5C6678, true);
            h.setLetterSpacing(0.12f);
            h.setPadding(Ui.dp(this, 4), 0, 0, Ui.dp(this, 8));
            root.addView(h);
            for (int i = 0; i < s.items.size(); i++) {
                // Declared final so the click listener below can capture this item.
                final Menu.Item it = s.items.get(i);
                View row = Ui.tapRow(this, it.glyph, it.color, it.title, it.desc, new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(MainActivity.this, PageActivity.class);
                        i.putExtra("key", it.key);
                        i.putExtra("title", it.title);
                        startActivity(i);
                    }
                });
                LinearLayout.LayoutParams lp = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
                lp.setMargins(0, 0, 0, Ui.dp(this, 8));
                root.addView(row, lp);
            }
        }

        Ui.gap(root, 22);
        // 页脚
        LinearLayout foot = Ui.col(this);
        TextView f1 = Ui.text(this, "极速启动 · 手机版 v" + Menu.VERSION, 11.5f, 0xFF5C6678, false);
        f1.setGravity(Gravity.CENTER);
        TextView f2 = Ui.text(this, "由 Win 工具箱开发者制作，独立于 Win 工具箱", 11.5f, 0xFF5C6678, false);
        f2.setGravity(Gravity.CENTER); f2.setPadding(0, Ui.dp(this, 5), 0, 0);
        foot.addView(f1); foot.addView(f2);
        root.addView(foot);

        // ScrollView accepts one child, so everything lives inside root.
        sv.addView(root);
        setContentView(sv);
    }
}
