package com.yy.vrlib;

import android.content.Context;

/**
 * Where the VR camera's eye and the point it looks at stand across (x), as a builder set them;
 * what is not set stays at 0, the centre.
 */
public class MD360Director {
    final float mEyeX;
    final float mLookX;
    final Context mContext;

    private MD360Director(Builder builder) {
        mEyeX = builder.mEyeX;
        mLookX = builder.mLookX;
        mContext = builder.mContext;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private float mEyeX = 0f;
        private float mLookX = 0f;
        private Context mContext;

        public Builder setEyeX(float eyeX) {
            mEyeX = eyeX;
            return this;
        }

        public Builder setLookX(float lookX) {
            mLookX = lookX;
            return this;
        }

        public Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        public MD360Director build() {
            return new MD360Director(this);
        }
    }
}
