package com.yy.mshow;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The live screen: goes live as user uid in channel sid, both given as int extras by
 * ScanCodeActivity. activity_live's container holds the camera preview.
 */
public class LiveActivity extends AppCompatActivity {
    private int uid;
    private int sid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        uid = getIntent().getIntExtra("uid", 0);
        sid = getIntent().getIntExtra("sid", 0);
    }
}
