/*
 * Base for the app's screens: subclasses supply view lookup, data setup and event wiring. They get
 * shared helpers for a fade transition, a translucent status bar, a back button that finishes a
 * given activity, toasts posted to the UI thread and one reusable loading dialog.
 */
package com.zenlevex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.ft.key.R;

/**
 * 界面基类
 */
@SuppressWarnings("deprecation")
public abstract class BaseActivity extends Activity {
    protected View mBack;                   //返回按钮
    private ProgressDialog mDialog;         //进度对话框

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initEvent();

    /**
     * 打开动画
     */
    protected void openAnimation() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * 沉浸式状态栏，根布局让出状态栏的位置
     */
    protected void setImmersiveScreen(View rootLayout) {
        // The translucent flag lets content draw under the status bar, and fitsSystemWindows then
        // pads the root view so its content is not covered.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        rootLayout.setFitsSystemWindows(true);
    }

    /**
     * 返回按钮关闭界面
     */
    protected void back(final Activity activity) {
        // mBack must already be assigned, normally in initView, or this throws
        // NullPointerException.
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    /**
     * 提示信息，任意线程可调用
     */
    protected void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void showDialog() {
        // The dialog is created on first use and reused afterwards. It cannot be cancelled by the
        // user, so each path that shows it has to reach dismissDialog.
        if (mDialog == null) {
            mDialog = new ProgressDialog(this);
            mDialog.setMessage(getString(R.string.loading));
            mDialog.setCancelable(false);
        }
        mDialog.show();
    }

    protected void dismissDialog() {
        // Does nothing when showDialog has never been called.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
