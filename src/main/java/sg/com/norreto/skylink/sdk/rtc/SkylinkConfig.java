package sg.com.norreto.skylink.sdk.rtc;

/**
 * The settings of a {@link SkylinkConnection}, handed to it in {@code init}.
 */
public class SkylinkConfig {

    /**
     * The media sent or received.
     */
    public enum AudioVideoConfig {
        NO_AUDIO_NO_VIDEO(false, false),
        AUDIO_ONLY(true, false),
        VIDEO_ONLY(false, true),
        AUDIO_AND_VIDEO(true, true);

        final boolean audio;
        final boolean video;

        AudioVideoConfig(boolean audio, boolean video) {
            this.audio = audio;
            this.video = video;
        }
    }

    /**
     * The audio codecs that can be preferred; the name is the codec's name in the SDP.
     */
    public enum AudioCodec {
        OPUS, ISAC
    }

    private AudioVideoConfig audioVideoSendConfig = AudioVideoConfig.AUDIO_AND_VIDEO;
    private AudioVideoConfig audioVideoReceiveConfig = AudioVideoConfig.AUDIO_AND_VIDEO;
    private AudioCodec preferredAudioCodec = AudioCodec.OPUS;
    private int timeout = 60;
    private int maxPeers = 4;
    private boolean hasPeerMessaging;
    private boolean hasFileTransfer;
    boolean enableLogs;
    private boolean mirrorLocalView;
    private int videoWidth = 640;
    private int videoHeight = 480;
    private int videoFps = 30;
    private int maxVideoBitrate = 512;
    private int maxAudioBitrate = 40;
    private String transport = "udp";

    public void setAudioVideoSendConfig(AudioVideoConfig audioVideoConfig) {
        this.audioVideoSendConfig = audioVideoConfig;
    }

    public void setAudioVideoReceiveConfig(AudioVideoConfig audioVideoConfig) {
        this.audioVideoReceiveConfig = audioVideoConfig;
    }

    public boolean hasAudioSend() {
        return audioVideoSendConfig.audio;
    }

    public boolean hasVideoSend() {
        return audioVideoSendConfig.video;
    }

    public boolean hasAudioReceive() {
        return audioVideoReceiveConfig.audio;
    }

    public boolean hasVideoReceive() {
        return audioVideoReceiveConfig.video;
    }

    /**
     * @param timeout seconds allowed for reaching the signalling server.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setMaxPeers(int maxPeers) {
        this.maxPeers = maxPeers;
    }

    public int getMaxPeers() {
        return maxPeers;
    }

    public void setHasPeerMessaging(boolean hasPeerMessaging) {
        this.hasPeerMessaging = hasPeerMessaging;
    }

    public void setHasFileTransfer(boolean hasFileTransfer) {
        this.hasFileTransfer = hasFileTransfer;
    }

    public void setEnableLogs(boolean enableLogs) {
        this.enableLogs = enableLogs;
    }

    public void setMirrorLocalView(boolean mirrorLocalView) {
        this.mirrorLocalView = mirrorLocalView;
    }

    public boolean isMirrorLocalView() {
        return mirrorLocalView;
    }

    public void setVideoFps(int videoFps) {
        this.videoFps = videoFps;
    }

    public int getVideoFps() {
        return videoFps;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * @return the cap in kbps on sent video, or -1 for none.
     */
    public int getMaxVideoBitrate() {
        return maxVideoBitrate;
    }

    /**
     * @return the cap in kbps on sent audio, or -1 for none.
     */
    public int getMaxAudioBitrate() {
        return maxAudioBitrate;
    }

    public void setPreferredAudioCodec(AudioCodec preferredAudioCodec) {
        this.preferredAudioCodec = preferredAudioCodec;
    }

    public AudioCodec getPreferredAudioCodec() {
        return preferredAudioCodec;
    }

    /**
     * @param transport "udp" or "tcp": the transport asked of the TURN servers.
     * @throws SkylinkException for any other value.
     */
    public void setTransport(String transport) throws SkylinkException {
        if (!"udp".equals(transport) && !"tcp".equals(transport)) {
            throw new SkylinkException("Invalid transport: " + transport + ". Use \"udp\" or \"tcp\".");
        }
        this.transport = transport;
    }
}
