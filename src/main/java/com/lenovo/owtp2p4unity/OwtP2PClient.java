/*
 * Wraps an OWT peer-to-peer client for a Unity app on Android. It configures and connects the
 * client and publishes a local stream from an OwtVideoCapturer, a virtual capturer, or audio only.
 * Each remote video frame is unpacked into Y, U, V and interleaved chroma arrays, exposed through
 * getters, and announced to Unity's Canvas object. A frame can also produce a one-shot JPEG
 * snapshot and, while recording is on, is fed as NV12 to a MediaCodec AVC encoder whose output a
 * MediaMuxer writes to an MP4 in Downloads. Servers should be added before init, the renderer set
 * before remote streams arrive, and connect, publish, disconnect and the peer stop in unPublish
 * run in submission order on one background thread.
 */
package com.lenovo.owtp2p4unity;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.YuvHelper;

import owt.base.ActionCallback;
import owt.base.ContextInitialization;
import owt.base.LocalStream;
import owt.base.MediaCodecs;
import owt.base.MediaConstraints;
import owt.base.OwtError;
import owt.base.VideoCodecParameters;
import owt.base.VideoEncodingParameters;
import owt.p2p.P2PClient;
import owt.p2p.P2PClientConfiguration;
import owt.p2p.Publication;
import owt.p2p.RemoteStream;

public class OwtP2PClient implements P2PClient.P2PClientObserver {
    private final String TAG = "OwtP2PClient";
    /**
     * Receives connect and publish results and server disconnects; may be null, and every callback
     * site checks for null before calling it.
     */
    ClientEvents events;
    private P2PClient mP2PClient;
    private VideoSink remoteRenderer;
    private LocalStream mLocalStream;
    /**
     * Remembered by publish so that unPublish can stop the same peer.
     */
    private String mRemoteId;
    Publication mPublication;
    List<PeerConnection.IceServer> mIceServers = new LinkedList<>();
    private boolean mUseExVirtualCam;
    private OwtVirtualVideoCapturer mExVirtualVideoCapturer;
    /**
     * One worker thread, so the connect, disconnect, publish and stop tasks queued on it run one
     * at a time in the order they were submitted.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private OwtVideoCapturer mVideoCapturer;
    private int mWidth;
    private int mHeight;
    /**
     * Stays at 30 until init overwrites it with the caller's frame rate.
     */
    private int mFps = 30;
    /**
     * Gates the Unity message for each remote frame; frames are still decoded, snapshotted and
     * recorded when this is false.
     */
    private boolean isUnityActive;
    /**
     * Per-frame copies of the remote image; the arrays are reused and overwritten on every frame
     * until the frame size changes.
     */
    private byte[] mRemoteDataY;
    private byte[] mRemoteDataU;
    private byte[] mRemoteDataV;
    private byte[] mRemoteDataUV;
    /**
     * NV12 layout (Y, then U and V interleaved with U first); this is the buffer handed to the
     * recording encoder.
     */
    private byte[] mNv12RemoteDataYUV;


    /**
     * These getters return the live arrays rather than copies, so their contents change when the
     * next remote frame arrives.
     */
    public byte[] getRemoteFrameY() {
        return mRemoteDataY;
    }

    public byte[] getRemoteFrameU() {
        return mRemoteDataU;
    }
    public byte[] getRemoteFrameV() {
        return mRemoteDataV;
    }
    public byte[] getRemoteFrameUV() {
        return mRemoteDataUV;
    }

    /**
     * Servers added here are part of the RTC configuration that init builds from mIceServers, so
     * add them before calling init.
     */
    public void addIceServer(String url, String username, String password) {
        PeerConnection.IceServer iceServer = PeerConnection.IceServer.builder(url)
                .setUsername(username)
                .setPassword(password)
                .createIceServer();

        mIceServers.add(iceServer);
    }

    /**
     * Must run before connect, publish, addAllowedRemotePeer or getExVirtualCapturer, since it
     * creates mP2PClient and the virtual capturer; maxBitrateKbps goes into the WebRTC encoding
     * parameters, not into the recorder.
     */
    public void init(
            Context context,
            String videoCodec,
            int maxBitrateKbps,
            int width,
            int height,
            int fps) {
        Log.d(TAG, "init videoCodec:" + videoCodec + " maxBitrateKbps:" + maxBitrateKbps + " width:" + width + " height:" + height + " fps:" + fps);

        // 保存宽度、高度和帧率
        mWidth = width;
        mHeight = height;
        mFps = fps;

        // 创建EGL基础上下文，通常用于视频渲染的上下文。
        EglBase rootEglBase = EglBase.create();

        // 初始化WebRTC SDK，设置应用程序上下文、视频硬件加速选项。
        ContextInitialization.create()
                .setApplicationContext(context)
                .setVideoHardwareAccelerationOptions(
                        rootEglBase.getEglBaseContext(),
                        rootEglBase.getEglBaseContext())
                .initialize();

        // 配置视频编解码器参数。
        MediaCodecs.VideoCodec vCodec = MediaCodecs.VideoCodec.get(videoCodec);
        // The codec name string is resolved by MediaCodecs.VideoCodec.get and paired with the
        // bitrate limit for every published video track.
        VideoEncodingParameters codec = new VideoEncodingParameters(new VideoCodecParameters(vCodec), maxBitrateKbps);

        // 创建WebRTC连接所需的配置。
        PeerConnection.RTCConfiguration rtcConf = new PeerConnection.RTCConfiguration(mIceServers);

        // 使用上述配置创建一个P2P客户端配置，并添加视频参数。
        P2PClientConfiguration configuration = P2PClientConfiguration.builder()
                .addVideoParameters(codec)
                .setRTCConfiguration(rtcConf)
                .build();

        // 创建一个P2P客户端实例，并设置信号通道。
        mP2PClient = new P2PClient(configuration, new SocketSignalingChannel());

        // 将自己添加为P2P客户端的观察者，以便接收事件通知。
        mP2PClient.addObserver(this);

        // 初始化虚拟视频捕捉器。
        mExVirtualVideoCapturer = new OwtVirtualVideoCapturer(mWidth, mHeight, mFps);
    }


    public void setUnityActive(boolean isActive) {
        isUnityActive = isActive;
    }

    public void setEventsCallback(ClientEvents clientEvents) {
        Log.d(TAG, "setEventsCallback");
        if (clientEvents == null) {
            Log.d(TAG, "setEventsCallback, clientEvents is null");
        }
        events = clientEvents;
    }

    /**
     * Needs init first, because it calls straight into mP2PClient on the caller's thread.
     */
    public void addAllowedRemotePeer(String remotePeerId) {
        mP2PClient.addAllowedRemotePeer(remotePeerId);
    }

    /**
     * Must be called before a remote stream is added, since onStreamAdded attaches only a non-null
     * renderer.
     */
    public void setRemoteRenderer() {
        remoteRenderer = new VideoSink() {
            @Override
            public void onFrame(VideoFrame videoFrame) {
                Log.d(TAG, "remoteRenderer onFrame");

                // 增加视频帧的引用计数，以便在处理后释放
                videoFrame.retain();

                // Nanosecond timestamp reused later as the snapshot file name and, divided by
                // 1000, as the encoder's presentation time.
                long timeStamp = videoFrame.getTimestampNs();
                Log.d(TAG, "timeStamp: " + timeStamp);

                // 获取视频帧的宽度和高度
                int width = videoFrame.getBuffer().getWidth();
                int height = videoFrame.getBuffer().getHeight();

                // 将视频帧缓冲区转换为I420格式
                VideoFrame.I420Buffer remoteI420Buffer = videoFrame.getBuffer().toI420();

                // 获取Y、U、V平面数据缓冲区和步长
                ByteBuffer remoteDataY = remoteI420Buffer.getDataY();
                ByteBuffer remoteDataU = remoteI420Buffer.getDataU();
                ByteBuffer remoteDataV = remoteI420Buffer.getDataV();
                int strideY = remoteI420Buffer.getStrideY();
                int strideU = remoteI420Buffer.getStrideU();
                int strideV = remoteI420Buffer.getStrideV();

                // 计算UV平面的宽度和高度
                int uvWidth = (width + 1) / 2;
                // Chroma is subsampled 2x2 and rounded up, so 1280x720 gives 640x360 and an odd
                // width of 641 gives 321.
                int uvHeight = (height + 1) / 2;

                // 检查是否需要重新分配内存
                if (mRemoteDataY == null || mRemoteDataY.length != width * height) {
                    // 分配Y、U、V平面的字节数组
                    mRemoteDataY = new byte[width * height];
                    mRemoteDataU = new byte[uvWidth * uvHeight];
                    mRemoteDataV = new byte[uvWidth * uvHeight];
                    mRemoteDataUV = new byte[uvWidth * uvHeight * 2];
                    mNv12RemoteDataYUV = new byte[width * height + uvWidth * uvHeight * 2];
                    // 打印日志以显示初始化过程中的一些信息
                    Log.d(TAG, "mRemoteDataY.length:" + mRemoteDataY.length + " width:"
                            + width + " height:" + height + " remoteDataY.capacity:"
                            + remoteDataY.capacity() + " strideY:" + strideY + " strideU:"
                            + strideU + " strideV:" + strideV);
                    Log.d(TAG, "mRemoteDataU.length:" + mRemoteDataU.length);
                    Log.d(TAG, "mRemoteDataV.length:" + mRemoteDataV.length);
                    Log.d(TAG, "mRemoteDataUV.length:" + mRemoteDataUV.length);
                    // 分配直接字节缓冲区，用于存储转换后的数据
                    dstRemoteFrame = ByteBuffer.allocateDirect(width * height + uvWidth * uvHeight * 2);
                    dstNv12RemoteFrame = ByteBuffer.allocateDirect(width * height + uvWidth * uvHeight * 2);
                }

                // 使用YuvHelper复制I420数据，并另外转换为NV12格式
                YuvHelper.I420Copy(remoteDataY, strideY, remoteDataU, strideU, remoteDataV, strideV, dstRemoteFrame, width, height);
                YuvHelper.I420ToNV12(remoteDataY, strideY, remoteDataU, strideU, remoteDataV, strideV, dstNv12RemoteFrame, width, height);

                dstNv12RemoteFrame.position(0);
                // At 1280x720 this copies 921600 luma bytes plus 460800 interleaved chroma bytes,
                // 1382400 in total.
                dstNv12RemoteFrame.get(mNv12RemoteDataYUV, 0, width * height + uvWidth * uvHeight * 2);

                // 从dstRemoteFrame中读取YUV数据到mRemoteDataY、mRemoteDataU、mRemoteDataV
                dstRemoteFrame.position(0); // 将buffer位置移到起始位置
                dstRemoteFrame.get(mRemoteDataY, 0, width * height); // 读取Y平面数据

                // At 1280x720, U starts at byte 921600 and V starts at 1152000, and each plane is
                // 230400 bytes; an odd width or height rounds the chroma plane up.
                dstRemoteFrame.position(width * height); // 将buffer位置移到U平面数据位置
                dstRemoteFrame.get(mRemoteDataU, 0, uvWidth * uvHeight); // 读取U平面数据

                dstRemoteFrame.position(width * height + uvWidth * uvHeight); // 将buffer位置移到V平面数据位置
                dstRemoteFrame.get(mRemoteDataV, 0, uvWidth * uvHeight); // 读取V平面数据
                // Resets position and limit so the buffer starts fresh for the next frame.
                dstRemoteFrame.clear();
                // 将V和U数据交织存储到mRemoteDataUV中
                for (int i = 0; i < uvWidth * uvHeight; i++) {
                    mRemoteDataUV[i * 2] = mRemoteDataV[i]; // 先存储V值
                    mRemoteDataUV[i * 2 + 1] = mRemoteDataU[i]; // 再存储U值
                }

                // 打印日志以显示转换后的数据
                Log.d(TAG, "mRemoteDataY:" + mRemoteDataY);
                Log.d(TAG, "mRemoteDataU:" + mRemoteDataU);
                Log.d(TAG, "mRemoteDataV:" + mRemoteDataV);
                Log.d(TAG, "mRemoteDataUV:" + mRemoteDataUV);

                // 释放I420Buffer以避免内存泄漏
                remoteI420Buffer.release();

                // 减少视频帧的引用计数
                videoFrame.release();

                // Set by ScreenShot and cleared here, so each request saves exactly one frame.
                if(isScreenShotRequested){
                    Log.d(TAG, "88888888888888888888888888888888888");
                    SaveJpeg(timeStamp + ".jpeg", mRemoteDataY, mRemoteDataUV, height, width);
                    isScreenShotRequested = false;
                }

                // Returns at once unless a recording is active, so this costs little when nothing
                // is being recorded.
                encodeFrame(mNv12RemoteDataYUV, timeStamp);
                // 创建一个JSONObject，用于存储帧的宽度和高度信息
                JSONObject frameSize = new JSONObject();
                try {
                    frameSize.put("width", width); // 添加帧的宽度
                    frameSize.put("height", height); // 添加帧的高度
                } catch (JSONException e) {
                    e.printStackTrace(); // 处理JSON异常
                }

                // 如果Unity应用处于活动状态，通知Unity应用Canvas收到了远程帧
                if (isUnityActive) {
                    // Unity receives a JSON string such as {"width":1280,"height":720} on its
                    // Canvas object's OnGetRemoteFrame method.
                    UnityPlayer.UnitySendMessage("Canvas", "OnGetRemoteFrame", frameSize.toString());
                }
                Log.d(TAG, "OnGetRemoteFrame" + " width:" + width + " height:" + height);
            }
        };
    }



    private ByteBuffer dstNv12RemoteFrame;
    private ByteBuffer dstRemoteFrame;

    private static final String VIDEO_MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC; // H.264, "video/hevc"是H.265
    /**
     * KEY_I_FRAME_INTERVAL is measured in seconds, so a key frame is requested every 5 seconds.
     */
    private static final int I_FRAME_INTERVAL = 5; // I-帧间隔

    private MediaCodec mediaCodec;
    private MediaMuxer mediaMuxer;
    /**
     * Assigned when the encoder reports its output format; samples written before then have no
     * valid track.
     */
    private int trackIndex;
    private boolean isRecording = false;
    private boolean muxerStarted;
    /**
     * maxBitrate is passed directly as KEY_BIT_RATE, which is in bits per second, unlike init's
     * kilobit value; width and height should match the remote frames, because encodeFrame sends
     * whole NV12 frames of that size.
     */
    public void StartRecoder(int maxBitrate, int width, int height, int fps) {
        try {
            // 获取外部存储的公共下载目录
            File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloadFolder.exists()) {
                downloadFolder.mkdirs();
            }

            // 创建文件对象来表示即将保存的视频文件
            File file = new File(downloadFolder, "testVideo.mp4");
            String path = file.getAbsolutePath(); // 获取文件的绝对路径
            Log.d("StartRecoder", "Video saved to: " + path);

            // 创建MediaCodec编码器实例，并使用视频MIME类型
            mediaCodec = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
            // 创建视频格式对象，设置视频类型、宽度和高度
            MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);
            // 设置视频格式的比特率，用来决定视频流的编码质量
            format.setInteger(MediaFormat.KEY_BIT_RATE, maxBitrate);
            // 设置视频的帧速率（每秒帧数）
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // 设置视频的颜色格式，这里使用YUV420Flexible格式
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            // 设置I-帧（也称作关键帧）的间隔，这决定了视频编码的关键帧之间的时间间隔
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

            // 配置MediaCodec编码器，使用之前创建的视频格式对象，并指定编码器
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // 创建MediaMuxer实例，用来将编码后的视频数据写入MP4文件
            mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Reset for each recording, because the muxer is started later, inside encodeFrame, on
            // the first format change.
            muxerStarted = false;
            // 启动编码器
            mediaCodec.start();
            // 设置录制状态为true
            isRecording = true;
        } catch (IOException e) {
            // 捕获并打印任何IO异常
            e.printStackTrace();
            // On failure isRecording stays false, so encodeFrame keeps returning early and nothing
            // is written.
            if (mediaCodec != null) {
                mediaCodec.release();
                mediaCodec = null;
            }
        }
    }

    /**
     * Synchronized with encodeFrame, so the encoder and muxer are not torn down while a frame is
     * being encoded.
     */
    public synchronized void StopRecoder() {
        if (!isRecording) return;

        try {
            // 停止并释放编码器
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;

            // 停止并释放媒体混合器
            // The muxer starts only once the encoder has reported its format.
            if (muxerStarted) mediaMuxer.stop();
            mediaMuxer.release();
            mediaMuxer = null;

            isRecording = false; // 设置录制状态为停止
        } catch (Exception e) {
            e.printStackTrace(); // 处理异常
        }
    }

    /**
     * Runs on the remote renderer's frame callback; each call queues at most one input frame and
     * drains at most one output event, waiting up to 10 ms for each.
     */
    private synchronized void encodeFrame(byte[] frameData, long timestampNs) {
        // 检查是否正在录制，且编码器和混合器都已初始化
        if (!isRecording || mediaCodec == null || mediaMuxer == null) return;

        try {
            // 获取输入缓冲区并填充帧数据
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(10000);
            // A negative index means no input buffer freed up within 10 ms, and this frame is left
            // out of the recording.
            if (inputBufferIndex >= 0) {
                Log.d("encodeFrame ", "inputBufferIndex: " +  inputBufferIndex);
                ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
                inputBuffer.clear();
                inputBuffer.put(frameData);
                // 将帧数据添加到编码器的输入队列
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, frameData.length, timestampNs / 1000, 0);
            }

            // 获取并写入编码后的数据
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
            if (outputBufferIndex >= 0) {
                ByteBuffer buffer = mediaCodec.getOutputBuffer(outputBufferIndex);
                // 如果是配置数据，则不写入文件
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec configuration data is not written as a sample; the muxer gets it
                    // through the output format passed to addTrack.
                    bufferInfo.size = 0;
                }
                // 如果有实际的输出数据，则写入到文件
                if (bufferInfo.size != 0) {
                    buffer.position(bufferInfo.offset);
                    buffer.limit(bufferInfo.offset + bufferInfo.size);
                    mediaMuxer.writeSampleData(trackIndex, buffer, bufferInfo);
                }
                // 释放输出缓冲区
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // 如果输出格式改变，重新添加轨道并启动混合器
                MediaFormat newFormat = mediaCodec.getOutputFormat();
                // addTrack has to come before start, and the muxer accepts samples only after
                // start, so this branch must be reached before any sample is written.
                trackIndex = mediaMuxer.addTrack(newFormat);
                mediaMuxer.start();
                muxerStarted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    private boolean isScreenShotRequested;
    /**
     * Only sets a flag; the snapshot is taken on the next remote frame, so nothing is saved if no
     * frames arrive.
     */
    public void ScreenShot() {
        isScreenShotRequested = true;
    }

    /**
     * Files are named from the frame timestamp in nanoseconds, so each snapshot normally gets its
     * own name in Downloads; quality 100 is the highest JPEG setting.
     */
    private void SaveJpeg(String fileName, byte[] Y, byte[] UV, int height, int width) {
        // 获取公共下载目录，不存在则创建
        File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!downloadDirectory.exists()) {
            downloadDirectory.mkdirs();
        }
        File file = new File(downloadDirectory, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            byte[] yuvBytes = combineYuvData(Y, UV, width, height);
            YuvImage yuvImage = new YuvImage(yuvBytes, ImageFormat.NV21, width, height, null);
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, fos);
            Log.d("SaveJpeg", "Image saved to: " + file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static byte[] combineYuvData(byte[] dataY, byte[] dataUV, int width, int height) {
        // Luma plus two half-resolution chroma planes: 1280x720 gives 921600 + 2 x 640 x 360 =
        // 1382400 bytes, the same size as mRemoteDataUV plus Y.
        byte[] yuvData = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        System.arraycopy(dataY, 0, yuvData, 0, width * height);
        System.arraycopy(dataUV, 0, yuvData, width * height, dataUV.length);
        return yuvData;
    }

    /**
     * Returns at once; the login is sent from the worker thread as JSON with host and token
     * fields, and the outcome arrives through ClientEvents.
     */
    public void connect(String serverUrl, String myId) {
        Log.d(TAG, "connect serverUrl:" + serverUrl + " myId:" + myId);
        mExecutor.execute(() -> {
            JSONObject loginObject = new JSONObject();
            try {
                loginObject.put("host", serverUrl);
                loginObject.put("token", myId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mP2PClient.connect(loginObject.toString(), new ActionCallback<String>() {
                @Override
                public void onSuccess(final String result) {
                    Log.d(TAG, "onConnectSuccess:" + result);
                    if (events != null) {
                        events.onConnectSuccess(result);
                    }
                }

                @Override
                public void onFailure(OwtError err) {
                    Log.d(TAG, "onConnectFailed:" + err.errorMessage);
                    if (events != null) {
                        events.onConnectFailed(err.errorMessage);
                    }
                }
            });
        });
    }

    public void disconnect() {
        Log.d(TAG, "disconnect");
        // Queued behind any earlier connect or publish tasks rather than run immediately.
        mExecutor.execute(() -> mP2PClient.disconnect());
    }

    /**
     * Returns null until init has created the capturer.
     */
    public OwtVirtualVideoCapturer getExVirtualCapturer() {
        return mExVirtualVideoCapturer;
    }

    /**
     * Three stream cases: the virtual capturer, a new OwtVideoCapturer at the size and rate from
     * init, or audio only when isVideoPublished is false.
     */
    public void publish(String remoteId, boolean isVideoPublished, boolean useExVirtualCam) {
        Log.d(TAG, "publish remoteId:" + remoteId + " isVideoPublished:" + isVideoPublished + " useExVirtualCam:" + useExVirtualCam);
        mRemoteId = remoteId;
        mExecutor.execute(() -> {
            mP2PClient.addAllowedRemotePeer(remoteId);
            if (isVideoPublished) {
                if (useExVirtualCam){
                    mLocalStream = new LocalStream(mExVirtualVideoCapturer, new MediaConstraints.AudioTrackConstraints());
                }
                else {
                    mVideoCapturer = OwtVideoCapturer.create(mWidth, mHeight, mFps, true, false);
                    mLocalStream = new LocalStream(mVideoCapturer, new MediaConstraints.AudioTrackConstraints());
                }
            } else {
                mLocalStream = new LocalStream(new MediaConstraints.AudioTrackConstraints());
            }
            ActionCallback<Publication> callback = new ActionCallback<Publication>() {
                @Override
                public void onSuccess(final Publication result) {
                    mPublication = result;
                    if (events != null) {
                        events.onPublishSuccess();
                    }
                }

                @Override
                public void onFailure(OwtError err) {
                    if (events != null) {
                        events.onPublishFailed(err.errorMessage);
                    }
                }
            };
            mP2PClient.publish(remoteId, mLocalStream, callback);
        });
    }

    /**
     * Runs on the caller's thread, except the peer stop, which is queued on the worker so it
     * follows any pending publish task; the virtual capturer is left alone and can be reused.
     */
    public void unPublish() {
        Log.d(TAG, "unPublish");
        if (mPublication != null) {
            mPublication.stop();
            mPublication = null;
        }

        if (mVideoCapturer != null) {
            mVideoCapturer.stopCapture();
            mVideoCapturer.dispose();
            mVideoCapturer = null;
        }

        if (mLocalStream != null) {
            mLocalStream.dispose();
            mLocalStream = null;
        }

        mExecutor.execute(() -> mP2PClient.stop(mRemoteId));
    }

    @Override
    public void onServerDisconnected() {
        Log.d(TAG, "onServerDisconnected");
        if (events != null) {
            events.onServerDisconnected();
        }
    }

    @Override
    public void onStreamAdded(RemoteStream remoteStream) {
        Log.d(TAG, "onStreamAdded");
        // When the remote stream ends, the renderer is detached so no further frames reach the
        // conversion code.
        remoteStream.addObserver(new owt.base.RemoteStream.StreamObserver() {
            @Override
            public void onEnded() {
                Log.d(TAG, "onEnded");
                if (remoteRenderer != null) {
                    remoteStream.detach(remoteRenderer);
                }
            }

            @Override
            public void onUpdated() {

            }
        });
        // Attaching happens on the worker thread; if setRemoteRenderer was never called, the
        // stream is accepted but its frames are not rendered.
        mExecutor.execute(() -> {
            Log.d(TAG, "mExecutor.execute");
            if (remoteRenderer != null) {
                Log.d(TAG, "remoteRenderer not null");
                remoteStream.attach(remoteRenderer);
            }
        });
    }
    @Override
    public void onDataReceived(String peerId, String message) {
        Log.d(TAG, "onDataReceived peerId:" + peerId + " message:" + message);
    }

    /**
     * Implemented by the host to learn connection and publish outcomes; these methods are called
     * from the OWT callbacks, not from the thread that made the request.
     */
    public interface ClientEvents {

        void onConnectSuccess(final String userID);

        void onConnectFailed(final String reason);

        void onPublishSuccess();

        void onPublishFailed(final String reason);

        void onServerDisconnected();
    }
}
