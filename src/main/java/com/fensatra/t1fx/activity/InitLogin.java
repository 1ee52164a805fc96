/*
 * Holds a splash screen for at least two seconds, then opens Login and closes itself. A single
 * value passes through an Observable whose wait step runs on an io thread, and the observer then
 * runs on the main thread.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;

import com.fensatra.t1fx.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class InitLogin extends BaseScanActivity {
    final CountDownLatch splashLatch = new CountDownLatch(1);//Observable的时间触发器
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = new Intent(this,com.fensatra.t1fx.activity.Login.class);

        final Consumer<Object> observer = new Consumer<Object>() {
            @Override
            public void accept(Object value) {
                startActivity(intent);
                finish();
            }
        };

        Observable.fromArray(new Integer[]{0}).doOnNext(new Consumer<Object>() {
            @Override
            public void accept(Object value) throws InterruptedException {
                // If the latch opens early, the remaining time is slept: a release after 500 ms
                // leads to a further 1500 ms sleep.
                long startTime = System.currentTimeMillis();
                splashLatch.await(2, TimeUnit.SECONDS);//倒计时：2s
                long left = 2000 - (System.currentTimeMillis() - startTime);//计算剩余等待时间
                if (left > 0) {
                    Thread.sleep(left);//保证总等待时间为2s
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer, observer);

    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_init_login);
    }

    @Override
    protected void initToolbar() {
    }
}
