// Stand-in for the player-animation library's IAnimation: an animation layer on a player.
package dev.kosmx.playerAnim.api.layered;

public interface IAnimation {
    boolean isActive();
}
