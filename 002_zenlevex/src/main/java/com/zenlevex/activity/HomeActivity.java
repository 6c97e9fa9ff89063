/*
 * Home screen: it inflates its layout, then runs initView, initData and initEvent in that order.
 * It hides the back button, sets the title and the immersive status bar, and opens the token
 * screen when the token entry is tapped, ignoring repeat taps within a second.
 */
package com.zenlevex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ft.key.R;
import com.zenlevex.key.listener.NoDoubleClickListener;

/**
 * 首页
 */
public class HomeActivity extends BaseActivity {
    private View mRootLayout;       //根Layout
    private TextView mTitle;        //标题
    private TextView mToken;        //动态口令入口

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        openAnimation();

        // The order matters, because initData and initEvent use the views that initView looks up.
        initView();
        initData();
        initEvent();
    }

    @Override
    protected void initView() {
        mRootLayout = findViewById(R.id.ll_home_root);
        mTitle = findViewById(R.id.tv_title);
        mBack = findViewById(R.id.iv_back);
        mToken = findViewById(R.id.btn_token);
    }

    @Override
    protected void initData() {
        // The back button is hidden and back() is never wired here, so mBack gets no listener.
        mBack.setVisibility(View.GONE);
        mTitle.setText(getResources().getString(R.string.home_title));
        setImmersiveScreen(mRootLayout);
    }

    @Override
    protected void initEvent() {
        mToken.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                startActivity(new Intent(HomeActivity.this, TokenActivity.class));
            }
        });
    }
}
