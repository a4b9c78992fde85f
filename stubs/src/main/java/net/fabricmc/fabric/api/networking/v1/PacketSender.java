// Stand-in for the API's packet sender; this mod never sends through it.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
