package com.galbedex.rcsdk;

import com.galbedex.rcsdk.common.Uart;
import com.galbedex.rcsdk.common.error.SkyException;
import com.galbedex.rcsdk.common.pipeline.Pipeline;

/** Stand-in for the RC vendor's SDK, which is not served (see README). */
public enum PipelineManager {
    INSTANCE;

    public Pipeline createPipeline(Uart uart) {
        return new Pipeline(uart);
    }

    public void connectPipeline(Pipeline pipeline) {
        if (RCSDKManager.INSTANCE.getDeviceType() != null) {
            pipeline.getListener().onConnectSuccess();
        } else {
            pipeline.getListener().onConnectFail(new SkyException("Remote controller not connected"));
        }
    }

    public void disconnectPipeline(Pipeline pipeline) {
        pipeline.getListener().onDisconnect();
    }
}
