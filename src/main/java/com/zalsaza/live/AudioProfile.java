package com.zalsaza.live;

/**
 * 音频属性设定
 * 
 */
public class AudioProfile {
		/**
		 * 最小编码质量，压缩率最大， 低成本语音编码。
		 */
		public final static int SPEEX_MODE_8 = 0;
		
		/**
		 * 中等编码质量，压缩率一般，中等成本语音编码。
		 */
		public final static int SPEEX_MODE_4 = 21;
		
		/**
		 * 真实高质量，适用于语音编码或高质量电话呼叫。
		 */
		public final static int SPEEX_MODE_2 = 23;
		
		/**
		 * AndroidNo codec chosen
		 */
		public final static int CODEC_NONE = -1;
		
		/**
		 * Epoch-millisecond base for time tags; timestamps are presumably offsets from this point.
		 */
		public final static long TIMETAGSTARTPOINT = 1308000000000l;                 //时间tag起始点
		/**
		 * H264 video encoder, aac+ audio encoder for rtmp encoder
		 */
		public final static int H264=99;
		/**
		 * AMRWB and AACPLUS share numeric values with NATIVE_CODEC_AMRWB and NATIVE_CODEC_EAAC, so
		 * the two groups must be kept in step.
		 */
		public final static int AMRWB=3;
		public final static int AACPLUS=1;
		
		/**
		 * native define it
		 */
		public final static int NATIVE_CODEC_SPEEX=0;
		public final static int NATIVE_CODEC_EAAC  =1;
		public final static int NATIVE_CODEC_AMRNB =2;
		public final static int NATIVE_CODEC_AMRWB =3;
		public final static int NATIVE_CODEC_SILK  =4;
		public final static int NATIVE_CODEC_H264  =5;
		public final static int NATIVE_CODEC_PCM   =8;    // PCM   
				
		/**
		 * File modes are a separate numbering: FILE_SPEEX_LOW equals SILK_VOICE_HIGHER (2), so the
		 * group a value belongs to is fixed by the caller, not by the number.
		 */
		public final static int FILE_SPEEX_MID= 0;
		public final static int FILE_SPEEX_LOW= 2;
		public final static int FILE_VOICE_HIGH= 3;
		/**
		 * High quality voice to YICT Server
		 */
		public final static int SILK_VOICE_HIGHER= 2;

		/**
		 * Record PCM data, to make a low memory and CPU cost
		 */
		public final static int SILK_VOICE_HIGHER_QUALITY1 = 22;

}
