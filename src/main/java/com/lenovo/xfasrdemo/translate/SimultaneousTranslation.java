/*
 * Streams recorded audio frames to a simultaneous-interpretation WebSocket server and routes what
 * comes back. sendAudioFrameData opens a fresh socket on each status 0 frame and sends one JSON
 * frame per call, with count as the sequence number. onMessage is the OkHttp listener callback: it
 * decodes base64 recognition and translation text and passes final translations to
 * speechOrSendTranslateResult, which shows them through Unity or forwards them over Bluetooth. It
 * also queues synthesized audio. The static queue and overFlag are shared with the videoPlayer
 * thread, which plays queued audio until a header status 2 ends the session and the queue drains,
 * then restarts recording.
 */
package com.lenovo.xfasrdemo.translate;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lenovo.xfasrdemo.DaystarASRManager;
import com.lenovo.xfasrdemo.datatransfer.BluetoothP2PManager;
import com.lenovo.xfasrdemo.translate.bean.SimultaneousApdBean;
import com.lenovo.xfasrdemo.translate.bean.TranslateLastBean;
import com.lenovo.xfasrdemo.translate.utils.AuthUtils;
import com.lenovo.xfasrdemo.translate.utils.VideoPlayerService;
import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the listener for every socket it opens, so callbacks from a closing socket and
 * its replacement land on the same fields.
 */
public class SimultaneousTranslation extends WebSocketListener {

    /**
     * These values match the literal cases 0, 1 and 2 in sendAudioFrameData's switch and the
     * status written into each frame.
     */
    public static final int StatusFirstFrame = 0;
    public static final int StatusContinueFrame = 1;
    public static final int StatusLastFrame = 2;

    private static final String TAG = "SimultaneousTranslation";

    /**
     * Kept for the singleton's lifetime and passed to BluetoothP2PManager, DaystarASRManager,
     * BaseAudioRecorder and broadcasts.
     */
    private Context mContext;
    private static SimultaneousTranslation mInstance;

    /**
     * The client and request are reused for every new socket, so every session connects with the
     * signed URL built in the constructor, or the one rebuilt in onFailure after a 403.
     */
    private OkHttpClient client;
    private WebSocket webSocket;
    private Request request;


    /**
     * A single object is reused for every forwarded result; each put overwrites the same three
     * keys rather than adding entries.
     */
    private JSONObject transferJSON;
    /**
     * Forwarded unchanged as translateType in the Bluetooth payload.
     */
    private int mTranslateType;

    // 传输的数据帧数
    private int count = 0;

    // 解析好接收的数据
    private static BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    // 解析完毕
    private static boolean overFlag = false;
    /**
     * Holds the player started on a first frame; a new player starts only once the previous one
     * has finished, so queued audio is never played by two threads.
     */
    private Thread thread;


    /**
     * These constants are written into the first frame's ist and tts parameter blocks.
     */
    private static final String accent = "mandarin"; //中文普通话方言
    private static final String vcn = "x2_catherine"; //合成发音人
    private static final String domain = "ist_ed_open";


    //实时翻译流程接入方只需要将下面的参数替换成自己从讯飞开放平台控制台申请的参数值即可。
    public static final String APPID = "YOUR_APP_ID"; //appid
    public static final String API_SECRET = "YOUR_API_SECRET"; //secret
    public static final String API_KEY = "YOUR_API_KEY"; //apikey

    // The debug.voice.url system property, when set, points the client at another server.
    private static String requestUrl = TextUtils.isEmpty(Config.getSystemProperty("debug.voice.url")) ? "wss://ws-api.xf-yun.com/v1/private/simult_interpretation" : Config.getSystemProperty("debug.voice.url");
    /**
     * Static, so they are shared by any instance and sent in each first frame's ist and
     * streamtrans blocks.
     */
    private static String language = "zh_cn"; //实时语音源语言，zh_cn，en_us
    private static String from = "cn"; //翻译的源语言
    private static String to = "en"; //翻译的目标语言

    /**
     * The same value labels the uploaded audio and requests the encoding of the returned tts
     * audio.
     */
    private static final String encoding = "raw"; //音频的编码方式

    public static final Gson gson = new Gson();

    /**
     * Sent as ist.language_type in each first frame.
     */
    private int language_type = 1;


    /**
     * Signs the URL with the key and secret through AuthUtils and opens a socket at once. The
     * first status 0 frame closes that socket before any audio is sent.
     */
    private SimultaneousTranslation(Context context) {
        this.mContext = context;

        transferJSON = new JSONObject();
        String url = AuthUtils.assembleRequestUrl(requestUrl, API_KEY, API_SECRET);

        //构建请求
        client = new OkHttpClient.Builder()
                .build();
        request = new Request.Builder().url(url).build();

        Log.d(TAG, "url===>" + requestUrl);
        webSocket = client.newWebSocket(request,this);
    }

    /**
     * Nothing waits for this callback. OkHttp's WebSocket.send queues messages until the
     * connection is open, so frames can be sent right after newWebSocket returns.
     */
    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
    }


    /**
     * Creates the instance lazily on the first call. Once it exists, the context passed to later
     * calls is ignored.
     */
    public static SimultaneousTranslation getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SimultaneousTranslation(context);
        }
        return mInstance;
    }

    /**
     * Stored until a final translation is forwarded over Bluetooth.
     */
    public void setTranslateType(int translateType) {
        mTranslateType = translateType;
    }



    /**
     * 传输音频数据
     */
    public void sendAudioFrameData(int status, byte[] buffer, int len) {

        // The status picks the frame shape: only status 0 carries the parameter block and resets
        // the session. Any other status value sends nothing but still advances count.
        switch (status) {
            case 0://第一帧音频
                overFlag = false;
                // In state 0 one player plays the session's synthesized audio, then restarts
                // recording. In connected modes onMessage restarts it, so no player is started.
                if (BluetoothP2PManager.getInstance(mContext).getBLEState() == 0 && (thread == null || !thread.isAlive())) {
                    thread = new Thread(new videoPlayer());
                    thread.start();
                }
                // Each utterance gets its own socket, so seq restarts at 0 and overFlag is cleared
                // for the new session.
                // The previous socket, the constructor's one included, is closed before it is replaced.
                webSocket.close(1000, "");
                // The replacement socket reuses the stored request and this instance as listener,
                // which is why count is reset just below.
                webSocket = client.newWebSocket(request,this);
                // 每次重新搞一个socket,重置count
                count = 0;
                // The first frame nests header (app_id, status), parameter (ist, streamtrans, tts)
                // and payload.data with the audio chunk.
                JsonObject frame = new JsonObject();
                JsonObject header = new JsonObject();
                JsonObject parameter = new JsonObject();
                JsonObject ist = new JsonObject();
                JsonObject streamtrans = new JsonObject();
                JsonObject tts = new JsonObject();

                JsonObject tts_results = new JsonObject();

                JsonObject payload = new JsonObject();
                JsonObject data = new JsonObject();

                header.addProperty("app_id", APPID);
                header.addProperty("status", 0);

                // Config.endTime is read again for every session, so a change takes effect on the
                // next first frame.
                int endtime = Config.endTime;
                Log.d(TAG, "endtime : " + endtime);

                ist.addProperty("eos", endtime); //断句静音门限，单位ms
                ist.addProperty("vto", 15000);
                ist.addProperty("accent", accent); //中文方言(当前只支持普通话)
                ist.addProperty("language", language); //实时语音源语言，zh_cn，en_us，zh_tw（中文-中国台湾话）
                ist.addProperty("language_type",language_type);
                ist.addProperty("domain", domain); //领域个性化参数:ist_ed_open

                streamtrans.addProperty("from", from); //翻译的源语言
                streamtrans.addProperty("to", to); //翻译的目标语言

                tts.addProperty("vcn", vcn); //合成发音人

                tts_results.addProperty("encoding", encoding); //音频的编码方式
                // The tts audio later queued and handed to videoPlay is requested as raw 16000 Hz,
                // mono, 16-bit samples.
                tts_results.addProperty("sample_rate", 16000); //音频采样率

                tts_results.addProperty("channels",1); //音频的通道数
                tts_results.addProperty("bit_depth",16); //音频的位深
                tts.add("tts_results", tts_results);

                parameter.add("ist", ist);
                parameter.add("streamtrans", streamtrans);
                parameter.add("tts", tts);

                // Arrays.copyOf trims the buffer to len bytes. For example, a 1280-byte read
                // becomes 1708 base64 characters. A negative len makes copyOf throw
                // NegativeArraySizeException.
                data.addProperty("audio", Base64.getEncoder().encodeToString(Arrays.copyOf(buffer, len)));
                data.addProperty("encoding", encoding);
                data.addProperty("sample_rate", 16000);
                data.addProperty("status", status);
                // seq follows count: 0 for the first frame, then 1, 2 and so on for the same
                // socket.
                data.addProperty("seq", count);

                payload.add("data", data);

                frame.add("header", header);
                frame.add("parameter", parameter);
                frame.add("payload", payload);

                webSocket.send(frame.toString());
                Log.d(TAG, "send first");
                break;
            case 1://中间帧音频
                // Middle and last frames carry only header and payload; the parameters from the
                // first frame apply to the whole session.
                JsonObject continueFrame = new JsonObject();
                JsonObject continueHeader = new JsonObject();
                JsonObject continuePayload = new JsonObject();
                JsonObject continueData = new JsonObject();

                continueHeader.addProperty("status", 1);
                continueHeader.addProperty("app_id", APPID);

                continueData.addProperty("audio", Base64.getEncoder().encodeToString(Arrays.copyOf(buffer, len)));
                continueData.addProperty("encoding", encoding);
                continueData.addProperty("sample_rate", 16000);
                continueData.addProperty("status", status);
                continueData.addProperty("seq", count);

                continuePayload.add("data", continueData);

                continueFrame.add("header", continueHeader);
                continueFrame.add("payload", continuePayload);

                webSocket.send(continueFrame.toString());

                break;
            case 2://最后一帧音频
                String text_last = "";
                // With len 0 or a read's negative error code the buffer is never read, so the
                // closing frame may pass a null or stale buffer and send empty audio.
                if (len > 0) {
                    text_last = Base64.getEncoder().encodeToString(Arrays.copyOf(buffer, len));
                }

                JsonObject lastFrame = new JsonObject();
                JsonObject lastHeader = new JsonObject();
                JsonObject lastPayload = new JsonObject();
                JsonObject lastData = new JsonObject();

                lastHeader.addProperty("status", 2);
                lastHeader.addProperty("app_id", APPID);

                lastData.addProperty("audio", text_last);
                lastData.addProperty("encoding", encoding);
                lastData.addProperty("sample_rate", 16000);
                lastData.addProperty("status", status);
                lastData.addProperty("seq", count);

                lastPayload.add("data", lastData);

                lastFrame.add("header", lastHeader);
                lastFrame.add("payload", lastPayload);

                webSocket.send(lastFrame.toString());
                Log.d(TAG, "send last");

                break;
        }
        // Incremented after every call, so the next frame's seq is one higher.
        count++;
    }



    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);

        // Gson maps the JSON keys onto the nested classes by field name and ignores unknown keys.
        // A null result skips all handling.
        ResponseData resp = gson.fromJson(text, ResponseData.class);
        if(resp != null){
            // Because this returns early, an error message that also carries status 2 never sets
            // overFlag or closes the socket.
            if (resp.header.code != 0) {
                System.out.println("error=>" + resp.header.message + " sid=" + resp.header.sid+" 错误码=" + resp.header.code);
                return;
            }

            //处理返回的消息
            if (resp.header != null) {
                if (resp.header.code == 0 && resp.payload != null) {
                    // 只处理这三种结果
                    // 1.recognition_results，asr的结果，解析后就可以知道是否动态修正
                    if (resp.payload.recognition_results != null) {

                        String text_base64 = resp.payload.recognition_results.text;
                        // The text field is base64 of a JSON string; new String uses the platform
                        // default charset, which is UTF-8 on Android.
                        byte[] decode = Base64.getDecoder().decode(text_base64);

                        String asrResult = new String(decode);
                        Log.d(TAG,"asr result : " + asrResult);

                        // 在这里处理asr的结果
                        dealWithASRResult(asrResult);

                    }
                    // 2.streamtrans_results，实时语音翻译结果，与正式翻译结果互相替换
                    if (resp.payload.streamtrans_results != null) {
                        String text_base64 = resp.payload.streamtrans_results.text;
                        byte[] decode = Base64.getDecoder().decode(text_base64);
                        String translateResult = new String(decode);
                        Log.d(TAG,"translate result : " + translateResult);

                        if(!TextUtils.isEmpty(translateResult)) {
                            // Only results with is_final 1 are forwarded; interim results are only
                            // logged.
                            TranslateLastBean translateLastBean = gson.fromJson(translateResult, TranslateLastBean.class);
                            // 0：实时结果，1：最终结果，可替换上个结果)
                            int is_final = translateLastBean.getIs_final();

                            if(is_final == 1){

                                String src = translateLastBean.getSrc();
                                String dst = translateLastBean.getDst();
                                Log.d(TAG,"translate src result : " + src);
                                Log.d(TAG,"translate dst result : " + dst);

                                speechOrSendTranslateResult(src,dst,true);

                            }
                        }
                    }
                    // 3.本次合成返回的音频数据
                    if (resp.payload.tts_results != null) {
                        String audio = resp.payload.tts_results.audio;

                        // Chunks are appended in arrival order. videoPlayer decodes and plays them
                        // only while the Bluetooth state is 0.
                        queue.add(audio);

                    }
                }
                // Status 2 ends the session. overFlag lets the player exit once the queue drains.
                // In connected states no player runs, so recognition is restarted here after a 300
                // ms pause.
                if (resp.header.status == 2) {
                    Log.d(TAG, "session end ");
                    System.out.println("本次请求的sid==》 " + resp.header.sid);
                    Log.d(TAG,"数据处理完毕，等待实时转译结束！");
                    overFlag = true;
                    webSocket.close(1000,"");
                    if(BluetoothP2PManager.getInstance(mContext).getBLEState() != 0){
                        try {
                            Thread.sleep(300);
                            // 话说完了，开始录制下一串音频
                            DaystarASRManager.getInstance(mContext).resetASR();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }


            }
        }


    }


    /**
     * A null response means no HTTP reply arrived; only a "Broken pipe" message then restarts
     * recognition. Other failures are only logged.
     */
    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        Log.d(TAG, String.valueOf(t.getMessage()));
        try {
            Log.d(TAG,"错误信息：" + response);
            if (response == null) {
                if("Broken pipe".equals(t.getMessage())) {
                    // 连接断开，重启识别
                    DaystarASRManager.getInstance(mContext).stopASR();
                    Thread.sleep(300);
                    DaystarASRManager.getInstance(mContext).resetASR();
                }
            } else {
                Log.d(TAG, "错误信息" + response.code());
                // string() reads and consumes the whole response body.
                Log.d(TAG, response.body().string());
                // On 403 a freshly signed URL replaces the stored client and request. The current
                // socket is left as is, so the next first frame connects with the new signature.
                if (response.code() == 403) {
                    //如果您的http状态码以4开头，基本上都是客户端异常，常见的错误原因如下
                    //401 unauthorized 服务端鉴权失败。
                    //403 forbidden 重点关注，账号可能被冻结。
                    String authUrl= AuthUtils.assembleRequestUrl(requestUrl, API_KEY,API_SECRET);

                    //构建请求
                    client = new OkHttpClient.Builder()
                            .build();
                    request = new Request.Builder().url(authUrl).build();

                    Log.d(TAG, "url===>" + requestUrl);

                    // 先暂停再重启识别
                    DaystarASRManager.getInstance(mContext).stopASR();
                    Thread.sleep(300);
                    DaystarASRManager.getInstance(mContext).resetASR();

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Appends the text bytes, encoded in the platform default charset, to the file, opening and
     * closing it on every call.
     */
    public static void writeStringToFile(String text, String path) throws IOException {
        FileOutputStream fout = new FileOutputStream(path, true);//true可以不用每次add重新打开这个文件
        // FileOutputStream的参数
        // 表示以是否在文件末尾追加的方式来构造FileOutputStream方法
        byte b[] = text.getBytes();
        fout.write(b);
        fout.close();
    }





    /**
     * Parses the decoded recognition JSON and joins every w of every cw of every ws into one
     * string. For example, ws [{cw:[{w:"ab"}]},{cw:[{w:"c"}]}] gives "abc". The text is only
     * logged. A missing "pgs" key throws JSONException, which is caught.
     */
    private void dealWithASRResult(String line){

        try {
            JSONObject resultJson = new JSONObject(line);
            // 解析好json之后，根据json的参数，判断当前asr结果是否可动态修正
            if(resultJson.getString("pgs").equals("apd")){
                // 不可动态修正
                Log.d(TAG,"asr start .......");

                SimultaneousApdBean simultaneousApdBean =
                        gson.fromJson(line,SimultaneousApdBean.class);

                StringBuilder asrResult = new StringBuilder();

                // 拼接每个词的结果
                for(int i = 0; i < simultaneousApdBean.getWs().size();i++){
                    for(int j = 0; j< simultaneousApdBean.getWs().get(i).getCw().size();j++)
                        asrResult.append(simultaneousApdBean.getWs().get(i).getCw().get(j).getW());
                }

                Log.d(TAG,"asr start apd text : " + asrResult.toString());


            }else if(resultJson.getString("pgs").equals("rpl")){

                // getBoolean throws when sub_end is absent; the catch then skips the rest of the
                // rpl handling.
                boolean isASREnd = resultJson.getBoolean("sub_end");
                Log.d(TAG,"asr isASREnd " + isASREnd);
                SimultaneousApdBean simultaneousRplBean =
                        gson.fromJson(line,SimultaneousApdBean.class);

                StringBuilder asrResult = new StringBuilder();

                // 拼接每个词的结果
                for(int i = 0; i < simultaneousRplBean.getWs().size();i++){
                    for(int j = 0; j< simultaneousRplBean.getWs().get(i).getCw().size();j++)
                        asrResult.append(simultaneousRplBean.getWs().get(i).getCw().get(j).getW());
                }

                if(isASREnd){
                    Log.d(TAG,"asr end rpl text : " + asrResult.toString());

                }else{
                    Log.d(TAG,"asr start rpl text : " + asrResult.toString());

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  最终翻译结果
     */
    private void speechOrSendTranslateResult(String src, String dst , boolean isEnd){
        // Results with an empty source or translation are dropped before recognition is stopped.
        if(TextUtils.isEmpty(src) || TextUtils.isEmpty(dst)){
            return;
        }

        Log.d(TAG, "speechOrSendTranslateResult : " + isEnd);

        try {
            //开始播放了，先暂停
            if(isEnd){
                DaystarASRManager.getInstance(mContext).stopASR();
            }

            // 播放前，过滤部分翻译结果
            if (src != null && !TextUtils.isEmpty(src) &&
                    !src.equals("嗯") &&
                    !src.equals("嗯嗯") &&
                    !src.equals("嗯嗯。") &&
                    !src.equals("嗯。") &&
                    !src.equals("Um") &&
                    !src.equals("Um, um") &&
                    !src.equals("Um, um.") &&
                    !src.equals("Yeah") &&
                    !src.equals("Yeah.") &&
                    !src.equals("うん") &&
                    !src.equals("うん。") &&
                    !src.equals("。") &&
                    !src.equals("？")) {

                if (dst != null && !TextUtils.isEmpty(dst) &&
                        !dst.equals("嗯") &&
                        !dst.equals("嗯嗯") &&
                        !dst.equals("嗯嗯。") &&
                        !dst.equals("嗯。") &&
                        !dst.equals("Um") &&
                        !dst.equals("Um, um") &&
                        !dst.equals("Um, um.") &&
                        !dst.equals("Yeah") &&
                        !dst.equals("Yeah.") &&
                        !dst.equals("うん") &&
                        !dst.equals("うん。") &&
                        !dst.equals("。") &&
                        !dst.equals("？")) {


                    // 播放或发送给其他设备
                    int BLEState = BluetoothP2PManager.getInstance(mContext).getBLEState();
                    // 未连接状态，在本地显示
                    if (BLEState == 0) {
                        UnityPlayer.UnitySendMessage("Canvas","callbackASRResult",src + "/" + isEnd);

                    } else if (BLEState == 1) {
                        // For example,
                        // {"translateType":1,"isFinalResult":true,"translateResult":"Hello"} goes
                        // to the Bluetooth server. A JSONException from put is caught by the outer
                        // Exception handler.
                        transferJSON.put("translateType", mTranslateType);
                        transferJSON.put("isFinalResult", isEnd);
                        transferJSON.put("translateResult", dst);
                        BluetoothP2PManager.getInstance(mContext).sendToBLEServer(transferJSON.toString());

                    } else if (BLEState == 2) {
                        transferJSON.put("translateType", mTranslateType);
                        transferJSON.put("isFinalResult", isEnd);
                        transferJSON.put("translateResult", dst);
                        BluetoothP2PManager.getInstance(mContext).sendToBLEClient(transferJSON.toString());

                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Broadcasts the command as the ar_voice_command extra under a fixed action, using the
     * singleton's context.
     */
    private void sendBroadCastToRobot(String command){
        Intent intent = new Intent();
        intent.setAction("saturn.voice.command.action");
        intent.putExtra("ar_voice_command", command);
        mContext.sendBroadcast(intent);
        Log.d(TAG, "sendBroadCastToRobot command : " + command);
    }



    /**
     * Plays synthesized audio for one session, started from a status 0 frame while the Bluetooth
     * state is 0.
     */
    class videoPlayer implements Runnable {
        @Override
        public void run () {

            // 持续播放队列中的音频，直到会话结束且队列为空
            while (true) {
                // The exit check runs before each poll, so audio queued before the status 2
                // message is still played before recording restarts.
                if (overFlag && queue.isEmpty()) {
                    Log.d(TAG,"实时转译结束！！！");
                    // 说完一句话，开始录制
                    BaseAudioRecorder.getInstance(mContext).startRecord();
                    break;
                }
                if (queue.size() != 0) {
                    String poll = queue.poll();
                    // The state is read again for each chunk. If it changes mid-session, chunks
                    // are still dequeued but not played.
                    int BLEState = BluetoothP2PManager.getInstance(mContext).getBLEState();
                    if (BLEState == 0) {
                        byte[] data = Base64.getDecoder().decode(poll);
                        VideoPlayerService.getInstance().videoPlay(data);
                    }

                }




            }

        }
    }

    /**
     * Gson target for every server message; the lowercase class and field names match the JSON
     * keys exactly.
     */
    public static class ResponseData {
        SimultaneousTranslation.header header;
        SimultaneousTranslation.payload payload;
    }

    /**
     * code 0 means success, and onMessage treats status 2 as the end of the session.
     */
    public static class header {
        int code;
        String message;
        String sid;
        int status;
    }



    /**
     * Any of the three result blocks may be absent, and onMessage handles each one that is
     * present.
     */
    public static class payload {
        SimultaneousTranslation.recognition_results recognition_results;
        SimultaneousTranslation.streamtrans_results streamtrans_results;
        SimultaneousTranslation.tts_results tts_results;

        @Override
        public String toString() {
            return "payload{" +
                    "streamtrans_results=" + streamtrans_results +
                    ", recognition_results=" + recognition_results +
                    ", tts_results=" + tts_results +
                    '}';
        }
    }

    /**
     * text holds base64-encoded recognition JSON in the "pgs"/"ws" shape that dealWithASRResult
     * reads.
     */
    public static class recognition_results{
        String encoding;
        String format;
        String text;
        int status;

        @Override
        public String toString() {
            return "recognition_results{" +
                    "encoding='" + encoding + '\'' +
                    ", format='" + format + '\'' +
                    ", text='" + text + '\'' +
                    ", status=" + status +
                    '}';
        }
    }

    /**
     * text holds base64-encoded JSON that onMessage parses into TranslateLastBean (is_final, src,
     * dst).
     */
    public static class streamtrans_results{
        String encoding;
        String format;
        String text;
        int status;

        @Override
        public String toString() {
            return "streamtrans_results{" +
                    "encoding='" + encoding + '\'' +
                    ", format='" + format + '\'' +
                    ", text='" + text + '\'' +
                    ", status=" + status +
                    '}';
        }
    }

    /**
     * Only audio is read, as a base64 chunk queued for playback; the other fields are printed only
     * by toString.
     */
    public static class tts_results{
        String encoding;
        String audio;
        int sample_rate;
        int channels;
        int bit_depth;
        int status;
        int seq;
        int frame_size;

        @Override
        public String toString() {
            return "tts_results{" +
                    "encoding='" + encoding + '\'' +
                    ", audio='" + audio + '\'' +
                    ", sample_rate=" + sample_rate +
                    ", channels=" + channels +
                    ", bit_depth=" + bit_depth +
                    ", status=" + status +
                    ", seq=" + seq +
                    ", frame_size=" + frame_size +
                    '}';
        }
    }
}
