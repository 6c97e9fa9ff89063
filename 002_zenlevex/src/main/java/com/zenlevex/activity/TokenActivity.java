/*
 * Shows the current one-time password and a countdown to the next minute boundary, refreshing the
 * password each time the countdown reaches zero. initEvent seeds the counter from the device
 * clock, fetches the first password from OTPManager, and starts a Timer that ticks every second.
 * Each tick hops to the UI thread to update the views. onDestroy cancels the timer and its task,
 * and the update link opens the password change screen.
 */
package com.zenlevex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ft.key.R;
import com.zenlevex.key.listener.NoDoubleClickListener;
import com.zenlevex.manager.OTPManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * token界面
 */
public class TokenActivity extends BaseActivity {
    private TextView mToken;        //token值

    private TextView mTimeView;     //倒计时视图
    private TextView mTitle;        //标题

    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Seconds left before the next refresh. It is overwritten in initEvent from the clock, then
     * read and decremented only on the UI thread.
     */
    private int count = 60;

    private View mRootLayout;       //根Layout

    private Context mContext;

    private ImageView mLoading;
    private TextView mUpdatePwd;    //修改密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_token);

       mContext=this;

        openAnimation();

        initView();
        initData();
        initEvent();
    }

    @Override
    protected void initView() {
        mRootLayout=findViewById(R.id.ll_home_root);
        mTitle=findViewById(R.id.tv_title);
        mTimeView=findViewById(R.id.tv_time);
        mLoading=findViewById(R.id.iv_loading_gif);
        mBack=findViewById(R.id.iv_back);
        mToken=findViewById(R.id.tv_token);
        mUpdatePwd = findViewById(R.id.tv_update);
        mUpdatePwd.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initData() {
        mBack.setVisibility(View.GONE);
        mTitle.setText(getResources().getString(R.string.token_one_time_passwor));
        setImmersiveScreen(mRootLayout);

        Glide.with(this).asGif().load(R.mipmap.loading).into(mLoading);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the one-second ticks so they no longer touch the views after the activity is
        // destroyed.
        if(mTimer!=null) {
            mTimer.cancel();
            if(mTimerTask!=null) {
                mTimerTask.cancel();
            }
        }
    }

    @Override
    protected void initEvent() {
        count=getIntSecond();
        String otp = OTPManager.getInstance().validateOTP(mContext);
        mToken.setText(otp);
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Timer runs its task on a background thread, so the view updates are posted to
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Trace from second 15: count starts at 45 and the display shows 45, 44 …
                        // 1. At 0 a new password is fetched and "60" is shown, and the decrement
                        // that follows makes the next tick show 59.
                        if (count == 0) {
                            count = 60;

                            String otp = OTPManager.getInstance().validateOTP(mContext);
                            mToken.setText(otp);
                            mTimeView.setText(count + "");

                        } else {
                            // Pads to two digits, e.g. 5 shows as "05".
                            mTimeView.setText(String.format("%02d", count));
                        }
                        count--;
                    }
                });
            }
        };
        mTimer.schedule(mTimerTask, 0, 1000);
        back(this);
        //修改密码
        mUpdatePwd.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                startActivity(new Intent(getApplicationContext(), UpdatePwdActivity.class));
            }
        });
    }

    /**
     * 计算60秒的剩余时间
     */
    private int getIntSecond(){
        // Uses the device clock: at 12 seconds past the minute it returns 48, and at 0 seconds it
        // returns 60.
        GregorianCalendar ca = new GregorianCalendar();
        return 60-ca.get(Calendar.SECOND);
    }
}
