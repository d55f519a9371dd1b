/*
 * Builds the local media of a connection and hands video views to the app. startLocalMedia makes a
 * PeerConnectionFactory and a local stream, adds an audio track when the config sends audio, and
 * starts the front camera when it sends video. The video track is not made there: it is made when
 * the capturer reports the camera opening to LocalCameraEventsHandler, which builds the track and
 * local view and posts a CameraOpenReportTask to tell the app. Remote streams arrive through
 * addMediaStream and reach the MediaListener through a RemoteStreamReportTask on the main thread.
 * Both report tasks hold the shared lock while they run.
 */
package sg.com.norreto.skylink.sdk.rtc;

import java.util.Date;

import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import sg.com.norreto.skylink.sdk.listener.LifeCycleListener;

/**
 * The media of a connection: the local stream (microphone and front camera) and the views of the
 * local and remote video. Its callbacks are the nested classes at the end.
 */
class VideoManager {

    static final String TAG = VideoManager.class.getName();
    final SkylinkConnection skylinkConnection;
    /**
     * Passed to the camera handler and to both report tasks, which synchronize on it while reading
     * connection state and calling listeners.
     */
    final Object lock = new Object();
    /**
     * Set by startLocalMedia; onCameraOpening later takes the factory from it to make the video
     * track, so startLocalMedia must have run first.
     */
    SdpConstraintsHolder pcShared;
    /**
     * The video track joins this stream only when the camera opens, which can be after onEnter has
     * already added the stream to a PeerConnection.
     */
    MediaStream localMediaStream;
    /**
     * Null when the config sends no audio; muteLocalAudio checks for this before touching it.
     */
    AudioTrack localAudioTrack;
    /**
     * Null when no video is sent or no capturer could be made; onCameraOpening checks it before
     * using it.
     */
    CameraVideoCapturer videoCapturer;
    VideoSource videoSource;
    VideoTrack localVideoTrack;
    SurfaceViewRenderer localVideoView;
    /**
     * -1 while no camera is open: onCameraOpening sets it and onCameraClosed resets it.
     */
    int currentCameraIndex = -1;
    /**
     * Filled from the device's camera count when video is sent; the camera switch error message
     * quotes it.
     */
    int cameraCount;

    VideoManager(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }

    /**
     * Makes the local stream with the media the config sends; the camera reports its opening
     * through LocalCameraEventsHandler, which adds the video track and view.
     *
     * @return the factory and constraints for the PeerConnections.
     */
    SdpConstraintsHolder startLocalMedia() {
        // Read from the connection, so init must have set the config before connectToRoom calls
        // this.
        SkylinkConfig config = skylinkConnection.config;
        // connectToRoom makes a new VideoManager each time, so each room join gets its own
        // factory.
        PeerConnectionFactory factory = new PeerConnectionFactory();
        pcShared = new SdpConstraintsHolder(factory, config);
        localMediaStream = factory.createLocalMediaStream("SkylinkAndroid-" + SkylinkConnection.getSkylinkVersion());
        if (config.hasAudioSend()) {
            localAudioTrack = factory.createAudioTrack("SkylinkAndroid-audio",
                    factory.createAudioSource(new MediaConstraints()));
            localMediaStream.addTrack(localAudioTrack);
        }
        if (config.hasVideoSend()) {
            cameraCount = CameraEnumerationAndroid.getDeviceCount();
            // The handler is given the shared lock so its report tasks serialize with the remote
            // stream reports.
            videoCapturer = CameraVideoCapturer.create(CameraEnumerationAndroid.getNameOfFrontFacingDevice(),
                    new LocalCameraEventsHandler(this, lock));
            // Without a capturer there is no video source, and no camera events follow, so no
            // local video track or view is ever made.
            if (videoCapturer != null) {
                videoSource = factory.createVideoSource(videoCapturer);
                // Starting capture leads to onCameraOpening, where the track and local view are
                // made.
                videoCapturer.startCapture(config.getVideoWidth(), config.getVideoHeight(), config.getVideoFps());
            }
        }
        // connectToRoom gives this holder to the PeerManager for building PeerConnections.
        return pcShared;
    }

    /**
     * Stops the camera and lets go of the local media.
     */
    void stopLocalMedia() {
        // The capturer is stopped before it is dropped so the camera is released.
        if (videoCapturer != null) {
            videoCapturer.stopCapture();
            videoCapturer = null;
        }
        // The fields are only set to null; a later connectToRoom builds a fresh VideoManager.
        localVideoTrack = null;
        localVideoView = null;
        localAudioTrack = null;
        localMediaStream = null;
    }

    /**
     * Reports a remote peer's stream to the app on the UI thread.
     */
    void addMediaStream(MediaStream stream, String peerId) {
        // Posted to the main handler, so the listener runs on the app's main thread, as every
        // listener call of the SDK does.
        skylinkConnection.runOnUiThread(new RemoteStreamReportTask(this, lock, stream, peerId));
    }

    /**
     * A remote view belongs to the app once handed over, so nothing of the peer's media is held here.
     */
    void removePeerMedia(String peerId) {
    }

    /**
     * A view showing the track; peerId is null for the local video.
     */
    SurfaceViewRenderer createRenderer(VideoTrack track, RendererCommon.ScalingType scalingType,
                                       String peerId, Object lock) {
        // The renderer is made with the app context and attached as a sink of the track, so the
        // track's frames are sent to it.
        SurfaceViewRenderer renderer = new SurfaceViewRenderer(skylinkConnection.context);
        renderer.setScalingType(scalingType);
        track.addSink(renderer);
        return renderer;
    }

    /**
     * Reports one remote stream to the MediaListener, running on the main thread under the shared
     * lock.
     */
    private static final class RemoteStreamReportTask implements Runnable {
        final VideoManager videoManager;
        final Object lock;
        final MediaStream stream;
        final String peerId;

        RemoteStreamReportTask(VideoManager videoManager, Object lock, MediaStream stream, String peerId) {
            this.videoManager = videoManager;
            this.lock = lock;
            this.stream = stream;
            this.peerId = peerId;
        }

        @Override
        public final void run() {
            synchronized (this.lock) {
                // Once the connection has left the room, the report is dropped, so no listener
                // call follows disconnectFromRoom.
                if (!this.videoManager.skylinkConnection.isDisposed()) {
                    // A stream with more than one audio or more than one video track throws
                    // IllegalStateException here, on the main thread.
                    Utils.checkTrue(this.stream.audioTracks.size() <= 1 && this.stream.videoTracks.size() <= 1, "Weird-looking stream: " + this.stream);
                    // Streams from peers that PeerManager.isMcu picks out are never reported to
                    // the app.
                    if (!PeerManager.isMcu(this.peerId)) {
                        int videoTrackCount = this.stream.videoTracks.size();
                        String msg;
                        // With one video track the app gets a view of track 0; with none it still
                        // gets a call, with a null view, so it learns the peer's media has arrived
                        // either way.
                        if (videoTrackCount > 0) {
                            msg = videoTrackCount + " video track(s) has been added to Peer " + this.peerId + ".";
                            Logger.logInfo(VideoManager.TAG, msg);
                            SurfaceViewRenderer renderer = videoManager.createRenderer(this.stream.videoTracks.get(0), RendererCommon.ScalingType.SCALE_ASPECT_FIT, this.peerId, this.lock);
                            videoManager.skylinkConnection.getMediaListener().onRemotePeerMediaReceive(this.peerId, renderer);
                        } else {
                            msg = "NO video track has been added to Peer " + this.peerId + ".";
                            Logger.logInfo(VideoManager.TAG, msg);
                            this.videoManager.skylinkConnection.getMediaListener().onRemotePeerMediaReceive(this.peerId, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs a successful camera switch; a failed one is reported to the given LifeCycleListener
     * with CAM_SWITCH_NO and the device's camera count, then logged as a warning.
     */
    private static final class CameraSwitchResultHandler implements CameraVideoCapturer.CameraSwitchHandler {
        final VideoManager videoManager;
        final LifeCycleListener listener;

        CameraSwitchResultHandler(VideoManager videoManager, LifeCycleListener listener) {
            this.videoManager = videoManager;
            this.listener = listener;
        }

        @Override
        public final void onCameraSwitchDone(boolean isFrontCamera) {
            String msg = "Switched camera. Using front camera = " + isFrontCamera + ".";
            Logger.logInfo(VideoManager.TAG, msg);
        }

        @Override
        public final void onCameraSwitchError(String errorMsg) {
            String msg = "Encountered error when switching camera, even though we have at least 2 cameras. Number of cameras on device: " + this.videoManager.cameraCount + ".";
            msg += " Description: " + errorMsg;
            this.listener.onReceiveLog(Info.CAM_SWITCH_NO, msg);
            StringBuilder sb = new StringBuilder("[WARN:13] ").append(errorMsg);
            Logger.logError(VideoManager.TAG, sb.toString());
        }
    }

    /**
     * Handles the capturer's events: the camera opening builds the local video track and view and
     * posts their report; closing resets the camera index.
     */
    private static final class LocalCameraEventsHandler implements CameraVideoCapturer.CameraEventsHandler {
        /**
         * Set to 4 for the front camera, 5 for any other camera and 7 after a failed open. It is read
         * later, when CameraOpenReportTask runs.
         */
        int logCode;
        final VideoManager videoManager;
        final Object lock;

        LocalCameraEventsHandler(VideoManager videoManager, Object lock) {
            this.videoManager = videoManager;
            this.lock = lock;
        }

        @Override
        public final void onCameraClosed() {
            this.videoManager.currentCameraIndex = -1;
        }

        @Override
        public final void onCameraError(String errorDescription) {
            String message = "[SMS][camErr] Camera encountered error in opening! ";
            message += "Video call will not be possible with this Camera! ";
            message += "Error: " + errorDescription + ".";
            String msg = "[ERROR]: " + message;
            // Unlike onCameraOpening, this calls the listener directly instead of posting to the
            // main thread.
            this.videoManager.skylinkConnection.getLifeCycleListener().onReceiveLog(Info.CAM_START_NO, msg);
            Logger.logError(VideoManager.TAG, msg);
        }

        @Override
        public final void onCameraFreezed(String errorDescription) {
        }

        @Override
        public final void onCameraOpening(int cameraIndex) {
            // Starts as true so the branch without a capturer is reported as an error.
            boolean hasError = true;
            this.videoManager.currentCameraIndex = cameraIndex;
            boolean newTrack;
            String message;
            if (this.videoManager.videoCapturer != null) {
                String deviceName = CameraEnumerationAndroid.getDeviceName(cameraIndex);
                SkylinkConfig config = this.videoManager.skylinkConnection.config;
                // Applied at each opening, so a switched camera captures at the configured size
                // and frame rate too.
                this.videoManager.videoCapturer.changeCaptureFormat(config.getVideoWidth(), config.getVideoHeight(), config.getVideoFps());
                String prefix;
                // Only the first opening makes a track and view; a later opening, such as after a
                // switch, reuses them with newTrack false, so the app is not handed a second local
                // view.
                if (this.videoManager.localVideoTrack == null) {
                    String trackIdPrefix = "SkylinkAndroid-" + SkylinkConnection.getSkylinkVersion() + "-";
                    String trackIdBase;
                    // The track id is the version prefix, then the first entry of getPeerIdList,
                    // which is our own peer id, then the current UTC time stamp.
                    if (this.videoManager.skylinkConnection.getPeerIdList() != null) {
                        trackIdBase = trackIdPrefix + this.videoManager.skylinkConnection.getPeerIdList()[0];
                    } else {
                        trackIdBase = trackIdPrefix;
                    }

                    String trackId = trackIdBase + "-" + Utils.getISOTimeStamp(new Date());
                    // Uses the video source startLocalMedia made from the capturer.
                    this.videoManager.localVideoTrack = this.videoManager.pcShared.getPeerConnectionFactory().createVideoTrack(trackId, this.videoManager.videoSource);
                    if (this.videoManager.localVideoTrack != null) {
                        this.videoManager.localMediaStream.addTrack(this.videoManager.localVideoTrack);
                        this.videoManager.localVideoView = this.videoManager.createRenderer(this.videoManager.localVideoTrack, RendererCommon.ScalingType.SCALE_ASPECT_FIT, null, this.lock);
                        hasError = false;
                        prefix = "[SMS][camOpen]";
                        newTrack = true;
                    } else {
                        prefix = "[SMS][camOpen]" + " LocalVideoTrack could not be created. ";
                        newTrack = true;
                        hasError = true;
                    }
                } else {
                    hasError = false;
                    prefix = "[SMS][camOpen]";
                    newTrack = false;
                }

                // A track that exists without a view, or a failed track, ends up reported as an
                // error.
                if (this.videoManager.localVideoView != null && !hasError) {
                    message = prefix + " Started/switched camera: " + deviceName + ".";
                    // Only the front camera may be mirrored, and only when the config asks for it;
                    // any other camera is always shown unmirrored.
                    if (CameraEnumerationAndroid.getNameOfFrontFacingDevice().equals(deviceName)) {
                        this.logCode = Info.CAM_SWITCH_FRONT;
                        if (this.videoManager.skylinkConnection.config.isMirrorLocalView()) {
                            this.videoManager.localVideoView.setMirror(true);
                        }
                    } else {
                        this.logCode = Info.CAM_SWITCH_NON_FRONT;
                        this.videoManager.localVideoView.setMirror(false);
                    }
                } else {
                    message = prefix + " LocalVideoView could not be created. ";
                    hasError = true;
                }
            } else {
                message = "[SMS][camOpen]" + " Local VideoCapturer does not exist! ";
                newTrack = false;
            }

            // Read now so the posted task reports the view as it is at this opening.
            SurfaceViewRenderer localVideoView = this.videoManager.localVideoView;
            // logCode is not copied into the task; the task reads it from the handler when it
            // runs.
            this.videoManager.skylinkConnection.runOnConnectionThread(new CameraOpenReportTask(this, hasError, newTrack, localVideoView, message));
        }

        @Override
        public final void onFirstFrameAvailable() {
        }
    }

    /**
     * Reports a camera opening on the main thread: a new view goes to the MediaListener, and the
     * result, good or bad, goes to the LifeCycleListener log.
     */
    private static final class CameraOpenReportTask implements Runnable {
        final LocalCameraEventsHandler cameraHandler;
        final boolean hasError;
        final boolean newTrack;
        final SurfaceViewRenderer localVideoView;
        final String message;

        CameraOpenReportTask(LocalCameraEventsHandler cameraHandler, boolean hasError, boolean newTrack, SurfaceViewRenderer localVideoView, String message) {
            this.cameraHandler = cameraHandler;
            this.hasError = hasError;
            this.newTrack = newTrack;
            this.localVideoView = localVideoView;
            this.message = message;
        }

        @Override
        public final void run() {
            synchronized (this.cameraHandler.lock) {
                // Skipped entirely when the config sends no video.
                if (!this.cameraHandler.videoManager.skylinkConnection.isVideoDisabled()) {
                    String msg;
                    if (!this.hasError) {
                        // onLocalMediaCapture is called only for the opening that made the track,
                        // not after a camera switch.
                        if (this.newTrack) {
                            this.cameraHandler.videoManager.skylinkConnection.getMediaListener().onLocalMediaCapture(this.localVideoView);
                        }
                        msg = "[INFO]: " + this.message + " " + Info.getInfoString(this.cameraHandler.logCode);
                        Logger.logInfo(VideoManager.TAG, msg);
                        this.cameraHandler.videoManager.skylinkConnection.getLifeCycleListener().onReceiveLog(this.cameraHandler.logCode, msg);
                    } else {
                        String description = this.message + " Camera(s) exist and was started on device, but due to the above, video call with this camera will not be possible!";
                        msg = "[ERROR]: " + description;
                        // Overwrites the handler's code, so the failure is logged as CAM_START_NO
                        // whatever the camera was.
                        this.cameraHandler.logCode = Info.CAM_START_NO;
                        this.cameraHandler.videoManager.skylinkConnection.getLifeCycleListener().onReceiveLog(this.cameraHandler.logCode, msg);
                        Logger.logError(VideoManager.TAG, msg);
                    }
                }
            }
        }
    }
}
