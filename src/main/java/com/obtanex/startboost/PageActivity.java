/*
 * Hosts every feature page in one activity. onCreate builds a fixed top bar (back arrow, title,
 * hidden action label), a thin separator and a scrolling column, then hands that column to
 * Pages.build with the page key from the intent. Content is added afterwards through add, getBody,
 * setAction and setSubtitle. Results from activities started here go to whatever resultHandler is
 * set at that moment. If building throws, an error card showing the exception text is appended
 * instead of leaving the page blank.
 */
package com.obtanex.startboost;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 通用功能页。首页只有分组菜单，功能页全在这里：
 *  - add(View) / add(View, int topDp)        纯 View 堆叠
 *  - 持有 {@link #getBody()}、{@link #titleView}、{@link #actionView}，供 Pages 补交互
 *  - onActivityResult → {@code resultHandler.onResult(req,res,data)}
 *  - error 处理：build 抛了直接显示卡片提示，别黑屏
 */
public class PageActivity extends Activity {

    /** 留给 Pages 里 startActivityForResult 的回调。null 表示不关心结果。 */
    public interface ResultHandler { void onResult(int req, int res, Intent data); }
    /**
     * Nothing here clears it, so once set it also receives every later result.
     */
    public ResultHandler resultHandler;

    /**
     * Assigned in onCreate before Pages.build runs; add called before that would throw
     * NullPointerException.
     */
    private LinearLayout body;
    private TextView titleView;
    private TextView actionView;

    /** build 抛异常时，把异常简单丢到页面上，别整个黑屏。 */
    private View errCard(Throwable e) {
        // String.valueOf gives the exception's toString, i.e. its class name plus message.
        return Ui.cardBlock(this, "页面加载出错", String.valueOf(e));
    }

    /** 正常加一组卡片到 body。 */
    public PageActivity add(View v) {
        // Every block gets 12dp below it. The two-argument form also adds top space, so add(v, 20)
        // gives 20dp above and 12dp below.
        LinearLayout.LayoutParams lp = Ui.lp(MATCH_PARENT, WRAP_CONTENT); lp.setMargins(0, 0, 0, Ui.dp(this, 12));
        body.addView(v, lp); return this;
    }
    /** 带上边距（dp）。 */
    public PageActivity add(View v, int topDp) {
        LinearLayout.LayoutParams lp = Ui.lp(MATCH_PARENT, WRAP_CONTENT); lp.setMargins(0, Ui.dp(this, topDp), 0, Ui.dp(this, 12));
        body.addView(v, lp); return this;
    }
    public LinearLayout getBody() { return body; }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (resultHandler != null) resultHandler.onResult(req, res, data);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(0xFF0A0E18);
        getWindow().setNavigationBarColor(0xFF0A0E18);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFF0A0E18);

        // 顶栏：返回 / 标题 / 操作按钮
        LinearLayout bar = Ui.row(this);
        bar.setPadding(Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        bar.setBackgroundColor(0xFF0A0E18);
        TextView back = Ui.text(this, "‹", 30, 0xFFE8EEF7, false);
        back.setGravity(Gravity.CENTER); back.setPadding(0, 0, 0, Ui.dp(this, 2));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        bar.addView(back, Ui.lpm(this, 44, 44));
        titleView = Ui.text(this, "", 16, 0xFFE8EEF7, true);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        tlp.setMargins(Ui.dp(this, 4), 0, 0, 0);
        bar.addView(titleView, tlp);
        actionView = Ui.text(this, "", 12.5f, 0xFF00AEFF, true);
        // GONE takes no space in the bar until setAction makes the label visible.
        actionView.setVisibility(View.GONE);
        bar.addView(actionView);
        root.addView(bar, Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        View sep = new View(this); sep.setBackgroundColor(0xFF151E2C);
        // Math.max keeps the separator at least one pixel tall even if 0.8 converts to 0.
        root.addView(sep, Ui.lp(MATCH_PARENT, Math.max(1, Ui.dp(this, 0.8f))));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 30));
        sv.addView(body);
        // Height 0 with weight 1 lets the scroll area fill everything below the bar.
        root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);

        String key = getIntent().getStringExtra("key");
        String title = getIntent().getStringExtra("title");
        // A missing title falls back to 极速启动, and a missing key falls back to home.
        titleView.setText(title == null ? "极速启动" : title);
        String k = key == null ? "home" : key;
        // Catching Throwable also covers errors. Cards added before the throw stay above the error
        // card.
        try { Pages.build(this, k, body); }
        catch (Throwable e) { add(errCard(e)); }
    }

    public void setAction(String t, View.OnClickListener l) {
        actionView.setText(t); actionView.setVisibility(View.VISIBLE); actionView.setOnClickListener(l);
    }
    /**
     * Replaces the title text rather than adding a second line under it.
     */
    public void setSubtitle(String t) { titleView.setText(t); }
}
