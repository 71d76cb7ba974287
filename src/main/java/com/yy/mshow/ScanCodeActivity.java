/*
 * Scans a QR code, either live from the camera through a CaptureFragment or from an image the user
 * picks, and turns the decoded text into a launch of LiveActivity. Both paths end in
 * handleQRCodeResult. That method either opens LiveActivity with the numeric uid stored in
 * preferences and the sid taken from the code, or stops scanning and shows the error view or a
 * dialog. Scanning restarts only by replacing the fragment with a new one, as the hidden button
 * and the dialog's button do. Every fragment instance shares the analyzeCallback field.
 */
package com.yy.mshow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

public class ScanCodeActivity extends AppCompatActivity {
    private FrameLayout errorLayout = null;
    private Button hiddenBtn = null;
    private Button photoBtn = null;
    private Button backBtn = null;
    /**
     * Replaced with a new instance whenever scanning restarts; the result handler stops whichever
     * instance is current when a code is rejected.
     */
    private CaptureFragment captureFragment = null;

    public static final int REQUEST_IMAGE = 112;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_scan_code);

        // analyzeCallback is a field initializer, so it is already set when onCreate runs and can
        // be attached here.
        captureFragment = new CaptureFragment();
        // 为二维码扫描界面设置定制化界面
        CodeUtils.setFragmentArgs(captureFragment, R.layout.camera_layout);
        captureFragment.setAnalyzeCallback(analyzeCallback);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();

        hiddenBtn = findViewById(R.id.hiddenBtn);
        photoBtn = findViewById(R.id.photoBtn);
        backBtn = findViewById(R.id.backBtn);
        errorLayout = findViewById(R.id.errorView);

        // The error view starts hidden; it is shown when a scanned code is rejected and hidden
        // again by hiddenBtn.
        errorLayout.setVisibility(View.INVISIBLE);

        hiddenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorLayout.setVisibility(View.INVISIBLE);
                // Scanning resumes by swapping in a fresh fragment with the same layout and
                // callback, not by reusing the stopped one.
                captureFragment = new CaptureFragment();
                // 为二维码扫描界面设置定制化界面
                CodeUtils.setFragmentArgs(captureFragment, R.layout.camera_layout);
                captureFragment.setAnalyzeCallback(analyzeCallback);
                getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();
            }
        });

        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_GET_CONTENT with an openable image type lets the user pick an image; the
                // chosen Uri comes back in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_IMAGE);
            }
        });


        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });




    }


    /**
     * Text containing "lanparam" is refused with a dialog. Other text must split on "/" into at
     * least two parts and contain "mshow". The last part is the sid, so "a/mshow/42" gives sid
     * "42"; a sid that is not a number shows the error view.
     */
    public void handleQRCodeResult(String codeResult){
        boolean lanMode = false;
        // Checked first, so a code containing both lanparam and mshow is still refused with the
        // dialog.
        if( codeResult.indexOf("lanparam") >= 0){
            lanMode = true;
        }
        else{
            lanMode = false;
        }

        if(lanMode){
            new Thread(){
                public void run(){
                    // The dialog is built on a background thread, so that thread needs its own
                    // Looper. Looper.loop() then blocks and runs the dialog's messages until the
                    // dialog is dismissed.
                    Looper.prepare();
                    final AlertDialog alertDialog = new AlertDialog.Builder(ScanCodeActivity.this).create();
                    alertDialog.setTitle("暂不支持内网开播，请扫描互联网二维码");
                    alertDialog.setButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.cancel();
                            captureFragment = new CaptureFragment();
                            // 为二维码扫描界面设置定制化界面
                            CodeUtils.setFragmentArgs(captureFragment, R.layout.camera_layout);
                            captureFragment.setAnalyzeCallback(analyzeCallback);
                            getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();

                        }
                    });
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The dialog is gone: this thread's Looper quits and the thread ends.
                            Looper.myLooper().quit();
                        }
                    });
                    alertDialog.show();
                    Looper.loop();
                }
            }.start();
            // Runs on the calling thread right after start(), so scanning stops while the dialog
            // thread is still setting up.
            captureFragment.onDestroy();//停止扫描
        }
        else{
            // split drops trailing empty strings: "/" gives zero parts, "" and "abc" give one, and
            // "a/mshow/" gives two with "mshow" as the last part, which then fails to parse as a
            // sid.
            String[] code = codeResult.split("/");
            if(code.length == 0 || code.length == 1){
                errorLayout.setVisibility(View.VISIBLE);
                captureFragment.onDestroy();
            }
            else{
                if(codeResult.indexOf("mshow") >= 0){//正确的Uri
                    Gson gson = new Gson();
                    // The user is read back from the JSON stored under userModel in the DataStore
                    // preferences, with the empty string as the default when nothing is stored.
                    SharedPreferences sharedPreferences = getSharedPreferences("DataStore", Context.MODE_PRIVATE);
                    String userString = sharedPreferences.getString("userModel","");
                    UserModel userModel = gson.fromJson(userString,  UserModel.class);

                    String inputSid = code[code.length - 1];
                    String inputUid = userModel.getUser_id();

                    // goToLiveActivity parses the uid before the sid, so a non-numeric stored uid
                    // also lands in this catch.
                    try {
                        goToLiveActivity(inputSid, inputUid);
                    } catch (NumberFormatException e) {
                        // A sid that is not a number is a code of the wrong kind.
                        errorLayout.setVisibility(View.VISIBLE);
                        captureFragment.onDestroy();
                    }

                }
                else{
                    // Text with at least two parts but no mshow anywhere is rejected the same way
                    // as text with too few parts.
                    errorLayout.setVisibility(View.VISIBLE);
                    captureFragment.onDestroy();
                }
            }

        }
    }

    /**
     * Both ids are parsed to int before startActivity, so a NumberFormatException leaves the
     * method before anything is launched.
     */
    public void goToLiveActivity(String sid, String uid){
        Intent intent = new Intent(ScanCodeActivity.this, LiveActivity.class);
        intent.putExtra("uid", Integer.parseInt(uid));
        intent.putExtra("sid", Integer.parseInt(sid));
        startActivity(intent);//启动LiveActivity
    }


    /**
     * 二维码解析回调函数
     */
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            handleQRCodeResult(result);
        }

        @Override
        public void onAnalyzeFailed() {
            // A failed camera decode goes through the same handler with empty text, which splits
            // into one part and so shows the error view.
            handleQRCodeResult("");
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the presence of data is checked before the picked Uri is resolved to a file path
        // and decoded.
        if (data != null) {
            Uri uri = data.getData();
            try {

                // A picked image that fails to decode only shows a toast and never reaches
                // handleQRCodeResult, unlike a camera failure, which shows the error view.
                CodeUtils.analyzeBitmap(ImageUtil.getImageAbsolutePath(this, uri), new CodeUtils.AnalyzeCallback() {
                    @Override
                    public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
                        handleQRCodeResult(result);
                    }

                    @Override
                    public void onAnalyzeFailed() {
                        Toast.makeText(ScanCodeActivity.this, "解析二维码失败", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                // Errors thrown while resolving the path or decoding end in the same toast as a
                // decode failure.
                e.printStackTrace();
                Toast.makeText(ScanCodeActivity.this, "解析二维码失败", Toast.LENGTH_LONG).show();
            }
        }

    }
}
