// Stand-in for the TUTK P2P SDK (com.tutk.IOTC): callbacks of a Camera, delivered on the main thread.
package com.tutk.IOTC;

import android.graphics.Bitmap;

public interface IRegisterIOTCListener {
	void receiveFrameData(Camera camera, int channel, Bitmap bitmap);

	void receiveFrameInfo(Camera camera, int channel, long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount);

	void receiveSessionInfo(Camera camera, int resultCode);

	void receiveChannelInfo(Camera camera, int channel, int resultCode);

	void receiveIOCtrlData(Camera camera, int channel, int avIOCtrlMsgType, byte[] data);
}
