package com.yy.mshow;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.privonix.SDKParam.SDKParam;
import com.zalsaza.live.MediaEvent;
import com.zalsaza.live.YCMedia;
import com.zalsaza.live.YCMediaRequest;
import com.zalsaza.live.video.YCCameraStatusListener;
import com.zalsaza.live.video.YCVideoPreview;
import com.zalvinor.outlet.IProtoMgr;

import java.io.File;

/**
 * The live screen: goes live as user uid in channel sid, both given as int extras by
 * ScanCodeActivity. activity_live's container holds the camera preview.
 */
public class LiveActivity extends AppCompatActivity {
    private static final String TAG = "LiveActivity";
    /** The key the platform assigns to this app: a placeholder, as UserModel's HMAC key is. */
    static final int APP_KEY = 10000;
    /** YCStartCamera's camera type for the front camera. */
    private static final int FRONT_CAMERA = 1;
    /** Both SDKs start once per process and stay running; set when the media SDK's init succeeds. */
    private static boolean sdkReady;

    private int uid;
    private int sid;
    private final YCMedia media = YCMedia.getInstance();

    private final Handler sdkHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "SDK message " + msg.what + ": " + msg.obj);
            if (msg.what == 161 && ((MediaEvent.METInitResult) msg.obj).succ) {
                sdkReady = true;
                goLive();
            }
        }
    };

    private final YCCameraStatusListener cameraListener = new YCCameraStatusListener() {
        @Override
        public void onPreviewCreated(final YCVideoPreview preview) {
            // The SDK calls from its own thread; the view goes in on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) findViewById(R.id.liveContainer)).addView((View) preview);
                }
            });
        }

        @Override
        public void onPreviewStartSuccess() {
            Log.i(TAG, "camera preview started");
        }

        @Override
        public void onPreviewStartFailed() {
            Log.i(TAG, "camera preview failed to start");
        }

        @Override
        public void onPreviewStopped() {
            Log.i(TAG, "camera preview stopped");
        }

        @Override
        public void onOpenCameraFailed(FailReason reason, String message) {
            Log.i(TAG, "camera failed to open: " + reason + " " + message);
        }

        @Override
        public void onVideoRecordStarted() {
            Log.i(TAG, "publishing video");
        }

        @Override
        public void onVideoRecordStopped() {
            Log.i(TAG, "video publishing stopped");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        uid = getIntent().getIntExtra("uid", 0);
        sid = getIntent().getIntExtra("sid", 0);
        media.addMsgHandler(sdkHandler);
        if (media.getAppContext() != null) {
            // Started on an earlier visit: go live at once, or when its init result comes.
            if (sdkReady) {
                goLive();
            }
            return;
        }
        SDKParam.AppInfo appInfo = new SDKParam.AppInfo();
        appInfo.appKey = APP_KEY;
        IProtoMgr.instance().init(getApplicationContext(), appInfo, null);
        media.init(getApplicationContext(), IProtoMgr.instance(), new File(getFilesDir(), "log").getPath());
    }

    private void goLive() {
        media.requestMethod(new YCMediaRequest.YCLogin(APP_KEY, sid, uid, 0, 0, 0, new byte[0]));
        media.setCameraStatusListener(cameraListener);
        media.requestMethod(new YCMediaRequest.YCStartCamera(FRONT_CAMERA));
        media.requestMethod(new YCMediaRequest.YCStartPublishVideo());
        media.requestMethod(new YCMediaRequest.YCOpenMic());
    }

    @Override
    protected void onDestroy() {
        media.requestMethod(new YCMediaRequest.YCStopPublishVideo());
        media.requestMethod(new YCMediaRequest.YCStopCamera());
        media.requestMethod(new YCMediaRequest.YCCloseMic());
        media.requestMethod(new YCMediaRequest.YCLogout());
        media.removeMsgHandler(sdkHandler);
        super.onDestroy();
    }
}
