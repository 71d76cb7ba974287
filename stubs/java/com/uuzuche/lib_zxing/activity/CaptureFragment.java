// Stand-in for com.uuzuche.lib_zxing.activity.CaptureFragment (lib_zxing, not served): a fragment
// showing the scanner layout set with CodeUtils.setFragmentArgs. The camera scan is the device's
// part and is not done here.
package com.uuzuche.lib_zxing.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CaptureFragment extends Fragment {

    /** Called with each code the camera scan decodes (the device's part). */
    private CodeUtils.AnalyzeCallback analyzeCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        int layoutId = args == null ? -1 : args.getInt(CodeUtils.LAYOUT_ID, -1);
        return layoutId == -1 ? null : inflater.inflate(layoutId, container, false);
    }

    /**
     * The callback is only stored here. lib_zxing calls it for each decoded scan.
     */
    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback analyzeCallback) {
        this.analyzeCallback = analyzeCallback;
    }
}
