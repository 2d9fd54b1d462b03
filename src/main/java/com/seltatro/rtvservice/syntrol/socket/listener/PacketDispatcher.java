package com.seltatro.rtvservice.syntrol.socket.listener;

import com.seltatro.rtvservice.syntrol.socket.Packet;
import com.seltatro.rtvservice.syntrol.socket.PacketWriter;

/**
 * Queues a writer's bytes for the packet's channel.
 */
public interface PacketDispatcher {
    void dispatch(Packet packet, PacketWriter packetWriter);
}
