// The host's singleplayer world: loads the mods as Forge would, runs an integrated server with one level, the player who joins and the client.
package host;

import com.evtenor.chosoadditions.ChosoAdditionsMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import cursedfate.CursedfateMod;
import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import org.joml.Matrix4f;

public final class Singleplayer {
    public static final ResourceLocation MOD_CHANNEL = new ResourceLocation("choso_additions", "main");
    private static boolean modsLoaded;

    public final MinecraftServer server;
    public final ServerLevel level;
    public final Minecraft client = Minecraft.m_91087_();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private final Consumer<String> out;
    private ServerPlayer player;

    /** Loads the mods once per game, then starts an integrated server with a stone floor at y 63. */
    public Singleplayer(Consumer<String> out) {
        this.out = out;
        loadMods();
        server = new MinecraftServer(message -> out.accept("[server] " + plain(message)));
        level = server.m_129783_();
        for (int x = -24; x < 24; x++) {
            for (int z = -24; z < 24; z++) {
                level.m_7731_(new BlockPos(x, 63, z), BlockState.STONE, 3);
            }
        }
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        client.m_91152_(null);
        client.f_91074_ = null;
        client.f_91073_ = null;
        client.f_91065_.m_93076_().setListener(message -> out.accept("[chat] " + plain(message)));
        client.f_91065_.setOverlayListener(message -> out.accept("[action bar] " + plain(message)));
    }

    /**
     * Loads the base mod and this mod as Forge does: constructs each @Mod class, registers the
     * mod's @Mod.EventBusSubscriber classes (client-only ones on the client only), then posts the
     * registry events on the mod bus.
     */
    public static synchronized void loadMods() {
        if (modsLoaded) {
            return;
        }
        ModList.set(List.of(new ModInfo("forge", "Forge", Map.of()), new ModInfo("cursedfate", "Cursed Fate", Map.of()),
                new ModInfo(ChosoAdditionsMod.MODID, "Choso Additions", Map.of())));
        new CursedfateMod();
        new ChosoAdditionsMod();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (Class<?> type : modClasses()) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && List.of(subscriber.value()).contains(FMLEnvironment.dist)) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
            }
        }
        modBus.post(new RegisterEvent(ForgeRegistries.ITEMS));
        modBus.post(new RegisterEvent(ForgeRegistries.ENTITY_TYPES));
        modBus.post(new RegisterEvent(ForgeRegistries.MOB_EFFECTS));
        modsLoaded = true;
    }

    /** The mod's classes outside its mixin package, found where ChosoAdditionsMod was loaded from. */
    private static List<Class<?>> modClasses() {
        List<Class<?>> classes = new ArrayList<>();
        try {
            Path root = Path.of(ChosoAdditionsMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (Stream<Path> files = Files.walk(root.resolve("com/evtenor/chosoadditions"))) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                    String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    if (!name.contains(".mixin.")) {
                        classes.add(Class.forName(name, false, Singleplayer.class.getClassLoader()));
                    }
                }
            }
        } catch (URISyntaxException | java.io.IOException | ClassNotFoundException exception) {
            throw new IllegalStateException("Cannot list the mod's classes", exception);
        }
        return classes;
    }

    /**
     * A player joins at (0.5, 64, 0.5): local players are this game's client (its chat and screens
     * are printed); withMod says whether their client has the mod's network channel.
     */
    public ServerPlayer join(String name, int permission, boolean local, boolean withMod) {
        return join(name, UUID.randomUUID(), permission, local, withMod);
    }

    private ServerPlayer join(String name, UUID id, int permission, boolean local, boolean withMod) {
        Set<ResourceLocation> channels = withMod ? Set.of(MOD_CHANNEL, CursedfateMod.PACKET_HANDLER.getName()) : Set.of();
        List<Component> remoteChat = new ArrayList<>();
        Connection connection = local
                ? new Connection(channels, client::execute, server::execute, message -> client.f_91065_.m_93076_().m_93785_(message))
                : new Connection(channels, Runnable::run, server::execute, remoteChat::add);
        ServerPlayer joined = new ServerPlayer(server, level, name);
        joined.m_20084_(id);
        joined.m_7678_(0.5, 64.0, 0.5, 0.0F, 0.0F);
        connection.setPlayer(joined);
        if (local) {
            connection.setActionBar(message -> client.f_91065_.m_93063_(message, false));
        }
        joined.f_8906_ = new ServerGamePacketListenerImpl(connection, joined);
        server.setPermissionLevel(joined, permission);
        server.m_6846_().m_11314_().add(joined);
        level.m_7967_(joined);
        if (local) {
            player = joined;
            ClientPacketListener listener = new ClientPacketListener(connection);
            listener.setPacketSink(packet -> serverbound(joined, packet));
            client.f_91073_ = new ClientLevel(level);
            client.f_91074_ = new LocalPlayer(client.f_91073_, name, listener);
            client.f_91074_.m_108648_(permission);
            followPlayer();
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(client.f_91074_));
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined));
        return joined;
    }

    /** The player leaves: the server and, for the local player, the client log out. */
    public void leave(ServerPlayer leaving) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(leaving));
        server.m_6846_().m_11314_().remove(leaving);
        leaving.m_146870_();
        leaving.f_8906_.f_9742_.m_129507_(Component.m_237113_("Disconnected"));
        if (leaving == player) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.f_91074_));
            client.m_91152_(null);
            client.f_91074_ = null;
            client.f_91073_ = null;
            player = null;
        }
    }

    /** A player who left joins again under the same profile (name, UUID, permission), from a remote client with the mod. */
    public ServerPlayer rejoin(ServerPlayer left) {
        return join(left.getScoreboardName(), left.m_20148_(), server.getProfilePermissions(left), false, true);
    }

    /**
     * The player respawns as the game does it: the old entity leaves its level, a new ServerPlayer
     * with the same profile and connection takes its place (PlayerEvent.Clone), then joins the level.
     */
    public ServerPlayer respawn(ServerPlayer dead) {
        ServerLevel home = dead.m_284548_();
        ServerPlayer born = new ServerPlayer(server, home, dead.getScoreboardName());
        born.m_20084_(dead.m_20148_());
        born.m_7678_(0.5, 64.0, 0.5, 0.0F, 0.0F);
        born.f_8906_ = new ServerGamePacketListenerImpl(dead.f_8906_.f_9742_, born);
        dead.f_8906_.f_9742_.setPlayer(born);
        home.removeEntity(dead);
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        players.set(players.indexOf(dead), born);
        if (dead == player) {
            player = born;
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(born, dead, true));
        home.m_7967_(born);
        return born;
    }

    /** The player goes to another dimension of the server (its level is made when first needed). */
    public ServerLevel changeDimension(ServerPlayer traveller, ResourceKey<Level> to) {
        ServerLevel from = traveller.m_284548_();
        ServerLevel target = server.addLevel(to);
        from.removeEntity(traveller);
        target.m_7967_(traveller);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(traveller, from.m_46472_(), to));
        return target;
    }

    /** Packets the client sends reach the server's thread; a chat command runs as the player. */
    private void serverbound(ServerPlayer sender, Object packet) {
        if (packet instanceof ServerboundChatCommandPacket command) {
            server.execute(() -> server.m_129892_().m_230957_(sender.m_20203_(), command.command()));
        }
    }

    /** One game tick: the server's, then the client's. */
    public void tick() {
        server.tickServer();
        followPlayer();
        client.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /**
     * One frame for the local player, as the game renders it: the main camera is placed at the
     * player's eyes, each RenderLevelStageEvent stage is posted in order, then the fog colour is
     * computed (plains: water fog 0x050533 under water, sky fog 0xC0D8FF otherwise). Returns the
     * fog event as the listeners left it; null without a local player.
     */
    public ViewportEvent.ComputeFogColor renderFrame(float partialTick) {
        if (client.f_91074_ == null || client.f_91073_ == null) {
            return null;
        }
        Camera camera = client.f_91063_.m_109153_();
        camera.m_90575_(client.f_91073_, client.f_91074_, false, false, partialTick);
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, client.f_91060_,
                    new PoseStack(), new Matrix4f(), (int) client.f_91073_.m_46467_(), partialTick, camera));
        }
        int fog = camera.m_167685_() == FogType.WATER ? 0x050533 : 0xC0D8FF;
        ViewportEvent.ComputeFogColor fogColor = new ViewportEvent.ComputeFogColor(
                client.f_91063_, camera, partialTick, (fog >> 16 & 0xFF) / 255.0F, (fog >> 8 & 0xFF) / 255.0F, (fog & 0xFF) / 255.0F);
        MinecraftForge.EVENT_BUS.post(fogColor);
        return fogColor;
    }

    private void followPlayer() {
        if (player != null && client.f_91074_ != null) {
            client.f_91074_.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        }
    }

    /**
     * What the local player types into chat: a command runs on the client when the client knows
     * it, otherwise it goes to the server, as in the game; other text is said in chat.
     */
    public void type(String line) {
        if (player == null) {
            return;
        }
        if (!line.startsWith("/")) {
            String said = "<" + player.getScoreboardName() + "> " + line;
            server.execute(() -> server.m_6846_().m_11314_().forEach(each -> each.m_213846_(Component.m_237113_(said))));
            return;
        }
        String command = line.substring(1);
        CommandSourceStack source = new CommandSourceStack(message -> client.f_91065_.m_93076_().m_93785_(message),
                client.f_91074_.m_20182_(), new Vec2(0, 0), null, 0, player.getScoreboardName(), null, null);
        try {
            clientCommands.execute(command, source);
        } catch (CommandSyntaxException exception) {
            if (exception.isUnknown()) {
                client.f_91074_.f_108617_.sendCommand(command);
            } else {
                client.f_91065_.m_93076_().m_93785_(Component.m_237113_("\u00a7c" + exception.getMessage()));
            }
        }
    }

    /** The server stops: ServerStoppingEvent, then the players leave. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer each : List.copyOf(server.m_6846_().m_11314_())) {
            leave(each);
        }
    }

    public ServerPlayer player() {
        return player;
    }

    /** Text without its colour and format codes. */
    public static String plain(Component component) {
        return component.getString().replaceAll("\u00a7.", "");
    }
}
