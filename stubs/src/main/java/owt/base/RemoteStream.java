package owt.base;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the OWT SDK, which is not served (see README). The media engine that hands frames
 * to the attached sinks is native; here render() does its part.
 */
public class RemoteStream {
    public interface StreamObserver {
        void onEnded();

        void onUpdated();
    }

    private static final List<RemoteStream> live = new CopyOnWriteArrayList<>();
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private final List<StreamObserver> observers = new CopyOnWriteArrayList<>();

    protected RemoteStream() {
        live.add(this);
    }

    public void addObserver(StreamObserver observer) {
        observers.add(observer);
    }

    public void attach(VideoSink sink) {
        sinks.add(sink);
    }

    public void detach(VideoSink sink) {
        sinks.remove(sink);
    }

    public void end() {
        live.remove(this);
        for (StreamObserver observer : observers) observer.onEnded();
    }

    /** Hands a frame to every sink of every live stream; returns how many got it. */
    public static int render(VideoFrame frame) {
        int count = 0;
        for (RemoteStream stream : live) {
            for (VideoSink sink : stream.sinks) {
                sink.onFrame(frame);
                count++;
            }
        }
        return count;
    }
}
