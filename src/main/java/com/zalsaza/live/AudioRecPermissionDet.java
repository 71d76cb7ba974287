/*
 * Checks whether the microphone can really be used, in two separate ways. IsRecordPermitCase0
 * configures and prepares a MediaRecorder that would write AAC to a file, and reports false if any
 * step throws. IsRecordPermitCase1 opens an AudioRecord through InitRecording, starts it and tries
 * to read a few 10 ms chunks. Both methods release what they opened before they return. The
 * AudioRecord and its buffer live in fields shared by InitRecording, IsRecordPermitCase1 and
 * Destroy.
 */
package com.zalsaza.live;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 本类用于检测当前移动设备上麦克风硬件是否被启用。
 * 
 */
public class AudioRecPermissionDet	
{
	private static final String TAG = "[" + AudioRecPermissionDet.class.getSimpleName() + "]";
	private static final int SAMPLE_RATE_HZ = 44100;                // Default audio sample rate.
	private static final int CHANNELS = 1;                          // Audio channels (mono).
	private static final int BITS_PER_SAMPLE = 16;                  // Bits per audio sample.
	/**
	 * Mono 16-bit audio has two bytes per frame, so a frame here is one sample.
	 */
	private static final int BYTES_PER_FRAME = (BITS_PER_SAMPLE / 8);
	private static final int BUFFERS_PER_SECOND = 100;
	private static final int CALLBACK_BUFFER_SIZE_MS = (1000/BUFFERS_PER_SECOND);  //定时(10ms)从声卡录一次PCM数据的定时器。
	private MediaRecorder mediaRecorder = null;
	private AudioRecord audioRecord = null;
	private int sampleRate;
	private int bytesPerBuffer;
	private int framesPerBuffer;
	/**
	 * Direct buffer that holds exactly one 10 ms chunk; its capacity is both the size of each read
	 * and the lower bound for the AudioRecord buffer size.
	 */
	private ByteBuffer byteBuffer;
	/**
	 *通过系统录音服务检测录音权限
	 * @param context app的运行环境上下文参数
	 * @return true代表内部麦克风硬件处于可用状态
	 */
	public boolean IsRecordPermitCase0(Context context) {
		boolean ret = true;
		try {
			mediaRecorder = new MediaRecorder();
			if (mediaRecorder == null) {
				ret = false;
				return ret;
			}
			// The setup follows MediaRecorder's required order: audio source, then output format,
			// then encoder and output file. A call made out of that order throws
			// IllegalStateException, which is caught below and counted as failure.
			mediaRecorder.reset();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			String tmpFile = context.getFilesDir().getAbsolutePath()
							+ "ef_test_record_permission";
			mediaRecorder.setOutputFile(tmpFile);
		} catch (IllegalStateException ex) {
			ret = false;
		} catch (Exception ex) {
			ret = false;
		}
		
		if (!ret) {
			if (mediaRecorder != null) {
				mediaRecorder.release();
				mediaRecorder = null;
			}
			return ret;
		}
		
		try {
			// The recorder is only prepared and never started, so no audio is captured; a prepare
			// that throws means the microphone is reported as unavailable.
			mediaRecorder.prepare();
		} catch (IOException | RuntimeException ex) {
			ret = false;
		}
		
		// The recorder is released whatever the outcome, so the microphone is not held after the
		// check.
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
		return ret;
	}
	
	/**
	 * 通过run audio thread检测录音权限
	 * 
	 * @return true: 内部麦克风硬件可用  false:内部麦克风硬件不可用
	 */
	public boolean IsRecordPermitCase1() {
		boolean ret = true;	
		int failureCount = 0;
		// InitRecording can leave audioRecord set even when its state check fails, so Destroy is
		// needed here to release it.
		ret = InitRecording(SAMPLE_RATE_HZ, MediaRecorder.AudioSource.MIC);//默认44100, 1
		if (!ret) {
			Destroy();
			return ret;
		}
		
		//开始录音
		boolean isRecordingNowFlag = true;
		try {
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
			ret = false;
			Destroy();
			return ret;
		}
		// startRecording can return without throwing and still not be recording; that case counts
		// as no permission, and the read loop is skipped.
		if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			isRecordingNowFlag = false;
			ret = false;
		}
		
		if (isRecordingNowFlag) {
			//read audio data
			for (int i = 0; i < 5; i++) { //读5次音频数据：读到ERROR_INVALID_OPERATION直接返回false；读失败超过3次也返回false
				// At 44100 Hz each read asks for one full 882-byte chunk; any other count is a
				// failure.
				int readBytes = audioRecord.read(byteBuffer, byteBuffer.capacity());
				if (readBytes != byteBuffer.capacity()) {
					if (readBytes == AudioRecord.ERROR_INVALID_OPERATION && isRecordingNowFlag) {
						ret = false;
						break;
					} else if (ret && ++failureCount > 3) { //count and check
						ret = false;
					}
				}
			}
			audioRecord.stop();
		}
		
		Destroy();
		return ret;
	}
	
	/**
	 * Releases the AudioRecord and clears the field; it does nothing when there is no recorder.
	 */
	public void Destroy() {
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}
	
	private boolean InitRecording(int SampleRate, int recordstreamType) {
		
		sampleRate = SampleRate;
		// This uses integer division: 44100 / 100 = 441 frames and 882 bytes; a rate of 22050
		// truncates to 220 frames and 440 bytes.
		bytesPerBuffer = SampleRate / BUFFERS_PER_SECOND * BYTES_PER_FRAME; // audio sample rate / 100 * 2
		framesPerBuffer = SampleRate / BUFFERS_PER_SECOND; // audio sample rate / 100
		byteBuffer = ByteBuffer.allocateDirect(bytesPerBuffer);
		int minRecBufSize = AudioRecord.getMinBufferSize(SampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Any recorder left over from an earlier call is released before a new one is built.
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		//开始进行录音相关初始化工作
		try {
			// The requested size is at least the platform minimum; if getMinBufferSize returns a
			// negative error code, the 10 ms chunk size is used instead.
			audioRecord = new AudioRecord(recordstreamType, SampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(byteBuffer.capacity(), minRecBufSize)); 
		} catch (IllegalArgumentException ex) {
			return false;
		}
		//注意：new AudioRecord()失败时未必抛出异常，需在其后检查初始化状态
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			return false;
		}
		return true;
	}
}
