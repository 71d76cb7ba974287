/*
 * Builds an MD360Director for a display mode. Mode 1 moves both the eye and the look X to -2,
 * while every other mode uses the builder's defaults. The context is passed through in both cases.
 */
package com.yy.vrlib;

import android.content.Context;

public class MD360DirectorFactory {

    public static MD360Director createDirector(int mode, Context context) {
        MD360Director md360Director;
        switch (mode) {
            case 1:
                md360Director = MD360Director.builder()
                        .setEyeX(-2f)
                        .setLookX(-2f)
                        .setContext(context)
                        .build();
                break;
            default:
                md360Director = MD360Director.builder()
                                .setContext(context)
                                .build();
                break;
        }

        return md360Director;

    }
}
