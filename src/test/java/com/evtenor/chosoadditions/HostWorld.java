package com.evtenor.chosoadditions;

import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;

import cursedfate.init.CursedfateModItems;
import cursedfate.network.CursedfateModVariables;
import cursedfate.procedures.CastAbilityProcedure;

import host.Singleplayer;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

/**
 * The tests' world: the host's singleplayer game with the default balance, what it printed, and
 * players and mobs set up as the base mod would have them.
 */
public final class HostWorld {
    public static final EntityType<Mob> ZOMBIE = new EntityType<>("minecraft:zombie", Mob::new, 0.6F, 1.95F);
    public final List<String> printed = new ArrayList<>();
    public final Singleplayer game;

    public HostWorld() {
        ChosoAdditionsBalance.resetAll();
        game = new Singleplayer(printed::add);
    }

    /** The operator at the keyboard, whose client has the mod. */
    public ServerPlayer localPlayer() {
        return game.join("Player", 4, true, true);
    }

    /** Another player on the server, with or without Blood Manipulation and the Death Painting. */
    public ServerPlayer otherPlayer(String name, boolean bloodManipulation, boolean painting) {
        ServerPlayer player = game.join(name, 0, false, true);
        return bloodManipulation ? bloodUser(player, painting) : player;
    }

    /** Blood Manipulation with mastery 50, full CE (1000), output 50, and the painting when asked. */
    public static ServerPlayer bloodUser(ServerPlayer player, boolean painting) {
        CursedfateModVariables.PlayerVariables vars = vars(player);
        vars.Technique = "Blood Manipulation";
        vars.CursedAccessories = painting ? new ItemStack(CursedfateModItems.DEATH_PAINTING.get()) : ItemStack.f_41583_;
        vars.InnateMastery = 50;
        vars.CursedEnegry = 1000;
        vars.CursedEnegryMax = 1000;
        vars.Output = 50;
        vars.AbilityNumHeld = 1;
        return player;
    }

    /** A melee hit, as the game deals it when the player attacks. */
    public static boolean melee(ServerPlayer attacker, LivingEntity target, float damage) {
        return target.m_6469_(target.m_269291_().m_269075_(attacker), damage);
    }

    /** The base mod casting the ability in AbilityToCast, as it does on a key press. */
    public static void cast(ServerPlayer player, int ability) {
        vars(player).AbilityToCast = ability;
        CastAbilityProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
    }

    public static CursedfateModVariables.PlayerVariables vars(ServerPlayer player) {
        return player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    public Mob mob(double x, double z) {
        Mob mob = ZOMBIE.m_20615_(game.level);
        mob.m_7678_(x, 64.0, z, 0.0F, 0.0F);
        game.level.m_7967_(mob);
        return mob;
    }

    /** A class loaded anew from the build output, as after a restart of the game. */
    public static Class<?> afterRestart(Class<?> type) throws Exception {
        URL classes = type.getProtectionDomain().getCodeSource().getLocation();
        return new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader()).loadClass(type.getName());
    }
}
