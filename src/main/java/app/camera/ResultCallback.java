package app.camera;

/**
 * Receives the results of a {@link FrameProcessor}.
 */
public interface ResultCallback {
}
