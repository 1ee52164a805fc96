/*
 * Shows the About screen. The app version comes from the package manager. The licence status comes
 * from a JSON string stored in default shared preferences under "authorize", or from a demo label
 * in demo mode. Two taps on the image within 300 ms open a dialog with the user UID and the
 * device's unique ID.
 */
package com.fensatra.t1fx.activity;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutMe extends BaseScanActivity {

    /**
     * Holds the time of the tap that opened the double-tap window. It starts at 0, so the first
     * tap always just records its time.
     */
    long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setActionVisible(false);
        setTitleValue("关于我们");


        final TextView version = (TextView) findView(R.id.version);

        final TextView authorize = (TextView) findView(R.id.authorize);

        final ImageView imageView = (ImageView) findView(R.id.imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap more than 300 ms after the recorded one only records its own time. A
                // quicker tap shows the dialog and leaves the time unchanged, so a further quick
                // tap shows it again.
                if (System.currentTimeMillis() - lastClickTime > 300) {
                    lastClickTime = System.currentTimeMillis();
                } else {
                    DialogUtil.showAlert(AboutMe.this, BillUtils.buildRequestUrl(new String[]{"使用UID:", BaseApplication.getUid(),
                            "\n硬件UID:", CommonUtil.getDeviceUniqueId(AboutMe.this)}), (DialogInterface.OnClickListener) null);
                }
            }
        });

        try {
            if (BaseApplication.isDemoMode()) {
                authorize.setText("授权信息:演示版本");
            } else {
                final String authorizeInfo = PreferenceManager.getDefaultSharedPreferences(this).getString("authorize", "");

                // With no stored value, the label keeps its layout text.
                if (!TextUtils.isEmpty(authorizeInfo)) {
                    JSONObject object = new JSONObject(authorizeInfo);

                    // getString and getInt throw JSONException when a key is missing; getInt also
                    // throws when Day is not numeric.
                    authorize.setText(String.format("到期时间:%s,剩余天数:%s",
                            object.getString("LastTime"),
                            object.getString("Day")
                    ));

                    // Fewer than 7 days left turns the text opaque red.
                    if(object.getInt("Day")<7){
                        authorize.setTextColor(0xffff0000);
                    }
                }
            }

            // This step sits in the same try block as the licence parsing, so a malformed licence
            // string also leaves the version text unset.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version.setText(String.format("版本：%s", packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            // Both kinds of failure are only logged, and the screen stays open.
            e.printStackTrace();
        }
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.aboutme);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
