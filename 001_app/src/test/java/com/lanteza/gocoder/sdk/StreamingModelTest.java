/*
 * Checks small streaming models one by one: which broadcast state changes the state machine
 * accepts, how the audio/video buffer queue tracks duration and bytes, how packet fragments join,
 * and that codec info survives serialize and deserialize.
 */
package com.lanteza.gocoder.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatus.BroadcastState;
import com.lanteza.gocoder.sdk.support.broadcast.BroadcastStateMachine;
import com.lanteza.gocoder.sdk.support.player.AVBufferQueue;
import com.lanteza.gocoder.sdk.support.wmstransport.util.PacketFragment;
import com.lanteza.gocoder.sdk.support.wmstransport.util.PacketFragmentList;
import com.lanteza.gocoder.sdk.support.wmstransport.wms.media.model.MediaCodecInfoBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamingModelTest {

    @Test
    public void broadcastStatesMoveOnlyAlongAllowedTransitions() {
        BroadcastStateMachine machine = new BroadcastStateMachine();
        // BROADCASTING straight from idle is refused and the machine stays idle; going through
        // READY is accepted, READY is then refused while broadcasting, and IDLE is accepted from
        // there.
        machine.setState(BroadcastState.BROADCASTING);
        assertTrue(machine.isIdle());
        machine.setState(BroadcastState.READY);
        machine.setState(BroadcastState.BROADCASTING);
        assertTrue(machine.isBroadcasting());
        machine.setState(BroadcastState.READY);
        assertTrue(machine.isBroadcasting());
        machine.setState(BroadcastState.IDLE);
        assertTrue(machine.isIdle());
    }

    @Test
    public void bufferQueueKeepsItsDurationAndSize() {
        AVBufferQueue queue = new AVBufferQueue();
        queue.push(AVBufferQueue.AVBuffer.TYPE_VIDEO_IFRAME, 1000, new byte[10], 0);
        queue.push(AVBufferQueue.AVBuffer.TYPE_AUDIO_SAMPLE, 1040, new byte[4], 0);
        queue.push(AVBufferQueue.AVBuffer.TYPE_VIDEO_PFRAME, 1080, new byte[6], 0);
        // Duration is the span from first to last timecode, 1080 - 1000 = 80, and bytes add up to
        // 10 + 4 + 6 = 20; popping the 1000 entry leaves 1080 - 1040 = 40 and 4 + 6 = 10.
        assertEquals(80, queue.getBufferDuration());
        assertEquals(3, queue.size());
        assertEquals(20, queue.sizeInBytes());
        assertEquals(1000, queue.pop().getTimecode());
        assertEquals(40, queue.getBufferDuration());
        assertEquals(10, queue.sizeInBytes());
    }

    @Test
    public void fragmentsJoinIntoOneArray() {
        PacketFragmentList list = new PacketFragmentList();
        // The first fragment covers offset 1, length 2 of its array, so only {1, 2} counts; size
        // is in bytes, 2 + 2 = 4.
        list.addPacketFragment(new PacketFragment(new byte[] {9, 1, 2, 9}, 1, 2));
        list.addPacketFragment(new PacketFragment(new byte[] {3, 4}));
        assertEquals(4, list.size());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, list.toByteArray());
    }

    @Test
    public void codecInfoSurvivesSerialization() {
        MediaCodecInfoBase info = new MediaCodecInfoBase() { };
        info.setType(2);
        info.setCodecId(7);
        info.setCodecConfig(new byte[] {0x17, 0, 0, 0, 1});
        byte[] data = new byte[info.getSerializeSize()];
        // serialize returns the number of bytes written, which must fill exactly the buffer sized
        // by getSerializeSize; the copy, of type 2, is not reported as audio.
        assertEquals(data.length, info.serialize(data, 0));
        MediaCodecInfoBase copy = new MediaCodecInfoBase() { };
        copy.deserialize(data, 0, data.length);
        assertTrue(info.equals(copy));
        assertArrayEquals(info.getCodecConfig(), copy.getCodecConfig());
        assertFalse(copy.isAudio());
    }
}
