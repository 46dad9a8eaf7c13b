package app.camera;

import java.nio.ByteBuffer;

import org.calnenia.android.barcode.camera.GraphicOverlay;

/** A small interface to abstract processing of camera frames. */
public interface FrameProcessor {
	/**
	 * @param frameDataBytes a frame as ByteBuffer
	 * @param frameProcessorCallback the callback for processing results
	 * @param graphicOverlay the graphic overlay for drawing results onto
	 */
	void processFrame(ByteBuffer frameDataBytes, ResultCallback frameProcessorCallback,
    GraphicOverlay graphicOverlay);

	/**
	 * Stops the processing of frames.
	 */
	void stop();
}
