package com.yy.mshow;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.privonix.SDKParam.SDKParam;
import com.zalvinor.outlet.IProtoMgr;

/**
 * The live screen: goes live as user uid in channel sid, both given as int extras by
 * ScanCodeActivity. activity_live's container holds the camera preview.
 */
public class LiveActivity extends AppCompatActivity {
    /** The key the platform assigns to this app: a placeholder, as UserModel's HMAC key is. */
    static final int APP_KEY = 10000;

    private int uid;
    private int sid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        uid = getIntent().getIntExtra("uid", 0);
        sid = getIntent().getIntExtra("sid", 0);
        SDKParam.AppInfo appInfo = new SDKParam.AppInfo();
        appInfo.appKey = APP_KEY;
        IProtoMgr.instance().init(getApplicationContext(), appInfo, null);
    }
}
