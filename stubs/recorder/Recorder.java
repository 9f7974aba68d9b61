// Stand-in for the video recorder: it tracks its state, recordings and events (no real recording here).
// Java, so that its fields keep the platform types its callers use.
package recorder;

import android.util.Range;
import android.view.Surface;
import com.google.common.util.concurrent.ListenableFuture;
import encoder.VideoEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import processing.EncoderSetup;

public class Recorder {
    public static final long RETRY_DELAY_MS = 1000;

    public final Object lock = new Object();
    public final Executor executor;
    /** What happened to the recorder, in order. */
    public final List<String> events = new ArrayList<>();
    public final BitrateRange bitrateRange = new BitrateRange();
    public RecorderState state = RecorderState.CONFIGURING;
    public VideoEncoder videoEncoder;
    public EncoderSetup activeSetup;
    public EncoderSetup releasableSetup;
    public ListenableFuture<?> releaseFuture;
    public Surface surface;
    public Object queuedRequest;
    public int audioState;
    public int streamId;
    public ActiveRecording activeRecording;
    public ActiveRecording inProgressRecording;
    public boolean waitingForSurface;
    public boolean pendingStatusUpdate;

    public Recorder(Executor executor) {
        this.executor = executor;
    }

    public static void releaseEncoder(VideoEncoder encoder) {
        encoder.release();
    }

    public void setState(RecorderState state) {
        this.state = state;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public void onSurfaceUpdated(Surface surface) {
        events.add("surface " + surface);
    }

    public void finishRelease(boolean error) {
        events.add(error ? "release failed" : "released");
    }

    /** Leaves the PENDING state for the configured, idle one. */
    public void clearPendingState() {
        setState(RecorderState.IDLING);
    }

    /** The active recording goes on recording or paused after the PENDING state. */
    public ActiveRecording makePendingActive(RecorderState state) {
        setState(state == RecorderState.PENDING_PAUSED ? RecorderState.PAUSED : RecorderState.RECORDING);
        return activeRecording;
    }

    public void startInternal(ActiveRecording recording, boolean resumed) {
        inProgressRecording = recording;
        events.add(resumed ? "resumed" : "started");
    }

    public void startPending(ActiveRecording recording, boolean paused) {
        startInternal(recording, false);
        videoEncoder.start();
        if (paused) {
            videoEncoder.pause();
        }
    }

    public void finalizeRecording(ActiveRecording recording, int error) {
        recording.setFinalError(error);
        if (inProgressRecording == recording) {
            inProgressRecording = null;
        }
        events.add("finalized " + error);
    }

    /** The number of events so far. */
    public int getStats() {
        return events.size();
    }

    public static class BitrateRange {
        public Range<Integer> value;

        public void update(Range<Integer> range) {
            value = range;
        }
    }
}
