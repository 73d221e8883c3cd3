// Stand-in for the base mod's animation procedure and its network message (the client keeps the last animation per entity id).
package cursedfate.procedures;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

public class SetupAnimationsProcedure {
    /** Entity id to the animation the client last started for it. */
    public static final Map<Integer, String> CLIENT_ANIMATIONS = new ConcurrentHashMap<>();

    public static void register(SimpleChannel channel) {
        channel.registerMessage(0, CursedfateModAnimationMessage.class, CursedfateModAnimationMessage::encode,
                CursedfateModAnimationMessage::new, CursedfateModAnimationMessage::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static class CursedfateModAnimationMessage {
        private final Component animation;
        private final int target;
        private final boolean override;

        public CursedfateModAnimationMessage(Component animation, int target, boolean override) {
            this.animation = animation;
            this.target = target;
            this.override = override;
        }

        public CursedfateModAnimationMessage(FriendlyByteBuf buffer) {
            this(Component.m_237113_(buffer.m_130277_()), buffer.readInt(), buffer.readBoolean());
        }

        public static void encode(CursedfateModAnimationMessage message, FriendlyByteBuf buffer) {
            buffer.m_130070_(message.animation.getString());
            buffer.writeInt(message.target);
            buffer.writeBoolean(message.override);
        }

        public static void handle(CursedfateModAnimationMessage message, Supplier<NetworkEvent.Context> context) {
            context.get().enqueueWork(() -> CLIENT_ANIMATIONS.put(message.target, message.animation.getString()));
            context.get().setPacketHandled(true);
        }
    }
}
