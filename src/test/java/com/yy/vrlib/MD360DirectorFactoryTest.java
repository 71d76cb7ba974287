/*
 * Checks that createDirector with mode 1 places both the eye and the look point at x = -2, while
 * mode 0 leaves both at 0, and that either director keeps the exact context it was given. The test
 * reads mEyeX, mLookX and mContext directly, so those fields must stay visible to this package.
 */
package com.yy.vrlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MD360DirectorFactoryTest {

    @Test
    public void modeOneShiftsEyeAndLookOtherModesKeepDefaults() {
        Context context = RuntimeEnvironment.getApplication();

        MD360Director shifted = MD360DirectorFactory.createDirector(1, context);
        // A delta of 0f demands exact float equality.
        assertEquals(-2f, shifted.mEyeX, 0f);
        assertEquals(-2f, shifted.mLookX, 0f);
        assertSame(context, shifted.mContext);

        MD360Director plain = MD360DirectorFactory.createDirector(0, context);
        assertEquals(0f, plain.mEyeX, 0f);
        assertEquals(0f, plain.mLookX, 0f);
        assertSame(context, plain.mContext);
    }
}
