/*
 * Feeds the decoder one buffer with stray bytes around a frame and prints the raw and framed
 * parts. It then counts how often the registry's thread ticks one listener in half a second. The
 * buffer holds two stray bytes, the header, function 0x10, length 3, three data bytes, the 0x5A
 * byte that RcSdkTest's frame helper also ends with, and one more stray byte.
 */
import com.galbedex.rcsdk.command.CommandDecoder;
import com.galbedex.rcsdk.command.ListenerRegistry;
import com.galbedex.rcsdk.command.Tickable;
import com.galbedex.rcsdk.hex.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/** An app's use of the RC SDK's frame decoder, listener registry and hex utilities. */
@RunWith(RobolectricTestRunner.class)
public class RcSdkExample {
    @Test
    public void run() throws Exception {
        CommandDecoder decoder = new CommandDecoder();
        decoder.setListener(new CommandDecoder.DecodeCallback() {
            public void onRawData(byte[] data, int length) {
                System.out.println("raw:    " + HexUtils.toHexString(data, 0, length));
            }

            public void onPacket(byte[] data, int length) {
                System.out.println("packet:\n" + HexUtils.hexDump(data, 0, length));
            }
        });
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.writeBytes(HexUtils.hexToBytes("01 02"));
        stream.writeBytes(decoder.HEADER);
        stream.writeBytes(HexUtils.hexToBytes("10 03 AA BB CC 5A 03"));
        decoder.feed(stream.toByteArray());

        AtomicInteger ticks = new AtomicInteger();
        Tickable tickable = ticks::incrementAndGet;
        ListenerRegistry.getInstance().register(tickable);
        // A real sleep, because ticks come from the registry's own thread and not from a looper.
        Thread.sleep(500);
        ListenerRegistry.getInstance().unregister(tickable);
        System.out.println("ticks in 500 ms: " + ticks.get());
        System.out.println("0x12345678 big-endian: " + HexUtils.toHexString(0x12345678));
    }
}
