// Stand-in for the game's packet type list; only the types the mod sends.
package zombie.network;

public class PacketTypes {
    public enum PacketType { PlaySound, PlayerHit }
}
