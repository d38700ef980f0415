/*
 * Checks the RC SDK's frame decoder, listener registry and hex utilities. Each test gets its own
 * packets and raw buffers, filled by the listener that decoder() installs. raw collects every byte
 * outside a frame in arrival order, and packets holds each frame as hex from the function byte on.
 * frame() builds input in the layout the decoder expects, so the expected strings can be written
 * by hand.
 */
package com.galbedex.rcsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galbedex.rcsdk.command.CommandDecoder;
import com.galbedex.rcsdk.command.ListenerRegistry;
import com.galbedex.rcsdk.command.Tickable;
import com.galbedex.rcsdk.hex.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RcSdkTest {
    private final List<String> packets = new ArrayList<>();
    private final ByteArrayOutputStream raw = new ByteArrayOutputStream();

    private CommandDecoder decoder() {
        CommandDecoder decoder = new CommandDecoder();
        decoder.setListener(new CommandDecoder.DecodeCallback() {
            public void onRawData(byte[] data, int length) {
                raw.write(data, 0, length);
            }

            public void onPacket(byte[] data, int length) {
                // The first 15 bytes of each packet are skipped; the tests expect what remains to
                // start at the function byte and stop before the 0x5A byte, e.g. frame(0x10, AA,
                // BB) is recorded as "10 02 AA BB".
                packets.add(HexUtils.toHexString(data, 15, length - 15));
            }
        });
        return decoder;
    }

    /** Header, function, length, data, checksum. */
    private static byte[] frame(int function, byte... data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new CommandDecoder().HEADER);
        out.write(function);
        // ByteArrayOutputStream.write keeps only the low 8 bits, so this helper suits at most 255
        // data bytes; a length of 0x80 is stored as the byte -128.
        out.write(data.length);
        out.writeBytes(data);
        out.write(0x5A);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    @Test
    public void feedSplitsFramesFromRawBytes() {
        // Two stray bytes before the frame and one after must reach raw as 1, 2, 3, with the frame
        // taken out.
        decoder().feed(concat(new byte[]{1, 2}, frame(0x10, (byte) 0xAA, (byte) 0xBB), new byte[]{3}));
        assertEquals(List.of("10 02 AA BB"), packets);
        assertArrayEquals(new byte[]{1, 2, 3}, raw.toByteArray());
    }

    @Test
    public void brokenHeaderGoesBackToRawInOrder() {
        // No frame forms from these six bytes, so all six must come back through raw in the same
        // order; copyOf checks only the first six raw bytes.
        decoder().feed(new byte[]{0x66, 0x65, 0x6e, 0x01, 0x66, 0x02});
        assertEquals(List.of(), packets);
        assertArrayEquals(new byte[]{0x66, 0x65, 0x6e, 0x01, 0x66, 0x02}, Arrays.copyOf(raw.toByteArray(), 6));
    }

    @Test
    public void lengthZeroAndLengthOver127AreRead() {
        // 0x80 is the smallest length that is negative as a signed byte, so the decoder has to
        // read the length unsigned to take all 128 data bytes.
        byte[] big = new byte[0x80];
        Arrays.fill(big, (byte) 7);
        decoder().feed(concat(frame(0x01), frame(0x02, big)));
        assertEquals(2, packets.size());
        assertEquals("01 00", packets.get(0));
        // One function byte and one length byte plus 128 data bytes.
        assertEquals(2 + 0x80, HexUtils.hexToBytes(packets.get(1)).length);
        assertEquals(0, raw.size());
    }

    @Test
    public void frameSplitAcrossTwoFeeds() {
        CommandDecoder decoder = decoder();
        byte[] whole = frame(0x20, (byte) 1, (byte) 2, (byte) 3);
        // The first cut falls inside the 15 bytes the listener skips, so the decoder must keep
        // partial input between feeds.
        decoder.feed(Arrays.copyOfRange(whole, 0, 9));
        decoder.feed(Arrays.copyOfRange(whole, 9, 18));
        decoder.feed(Arrays.copyOfRange(whole, 18, whole.length));
        assertEquals(List.of("20 03 01 02 03"), packets);
        assertEquals(0, raw.size());
    }

    @Test
    public void registryTicksOnceEachRegisteredUntilUnregistered() throws Exception {
        ListenerRegistry registry = ListenerRegistry.getInstance();
        AtomicInteger ticks = new AtomicInteger();
        Tickable tickable = ticks::incrementAndGet;
        registry.register(tickable);
        registry.register(tickable);
        // Registering the same object twice must leave exactly one entry.
        assertEquals(1, registry.listeners.stream().filter(ref -> ref.get() == tickable).count());
        Thread.sleep(350);
        registry.unregister(tickable);
        int seen = ticks.get();
        assertTrue(seen > 0);
        // Once unregistered, a further 300 ms must add no ticks.
        Thread.sleep(300);
        assertEquals(seen, ticks.get());
    }

    @Test
    public void hexUtilsRoundTripAndRejectBadDigit() {
        assertEquals("12 34 56 78", HexUtils.toHexString(0x12345678));
        assertArrayEquals(new byte[]{0x1F, (byte) 0xA0}, HexUtils.hexToBytes(HexUtils.toHexString(new byte[]{0x1F, (byte) 0xA0})));
        // A three-byte line pads the hex part with 15 spaces before the text part, where 0x41
        // shows as A and 0x7E and 0x00 show as dots.
        assertEquals("41 7E 00 " + " ".repeat(15) + "A..", HexUtils.hexDump(new byte[]{0x41, 0x7E, 0}));
        assertThrows(InvalidParameterException.class, () -> HexUtils.hexToBytes("1G"));
    }
}
