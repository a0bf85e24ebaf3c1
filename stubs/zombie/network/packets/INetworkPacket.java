// Stand-in for the game's packet sender; SENT keeps {type, args...} per send (lists copied).
package zombie.network.packets;

import java.util.*;
import zombie.network.PacketTypes;

public interface INetworkPacket {
    List<Object[]> SENT = new ArrayList<>();

    static void send(PacketTypes.PacketType type, Object... args) {
        Object[] packet = new Object[args.length + 1];
        packet[0] = type;
        for (int i = 0; i < args.length; i++) packet[i + 1] = args[i] instanceof List<?> l ? new ArrayList<>(l) : args[i];
        SENT.add(packet);
    }
}
