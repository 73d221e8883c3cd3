/*
 * Registers a chosoadditions server command that sends the calling player a message to open the
 * balance GUI, filled with the current ChosoAdditionsBalance entries. The bare command only opens
 * the screen with an empty status. The reset subcommand first restores the balance values with
 * resetAll and resyncs the blood rain fields across the server, then opens the screen with a
 * status line.
 */
package com.evtenor.chosoadditions.command;

import com.mojang.brigadier.CommandDispatcher;
import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;
import com.evtenor.chosoadditions.network.ChosoAdditionsNetwork;
import com.evtenor.chosoadditions.network.OpenChosoAdditionsBalanceMessage;
import com.evtenor.chosoadditions.runtime.BloodOrbManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "choso_additions")
public final class ChosoAdditionsBalanceCommand {
	private ChosoAdditionsBalanceCommand() {
	}

	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
		// The requires predicate sits on the root node, so it also gates the reset child, which
		// can only be reached through that node.
		dispatcher.register(Commands.m_82127_("chosoadditions").requires(source -> source.m_6761_(2))
				.executes(ctx -> open(ctx.getSource(), ""))
				.then(Commands.m_82127_("reset")
						.executes(ctx -> {
							// Resetting before the resync pushes rain fields built from the
							// default values, and calling open last means the entries sent already
							// reflect the reset.
							ChosoAdditionsBalance.resetAll();
							BloodOrbManager.resyncAllRainFields(ctx.getSource().m_81377_());
							return open(ctx.getSource(), "reset to defaults");
						})));
	}

	/**
	 * Returns 1 when the open message was handed to the player, and 0 when the source is not a
	 * player or sendToPlayer reports false.
	 */
	private static int open(CommandSourceStack source, String status) {
		ServerPlayer player;
		try {
			player = source.m_81375_();
		} catch (Exception ignored) {
			source.m_81352_(Component.m_237113_("This command must be run by a player."));
			return 0;
		}
		if (!ChosoAdditionsNetwork.sendToPlayer(player,
				new OpenChosoAdditionsBalanceMessage(ChosoAdditionsBalance.entries(), status))) {
			source.m_81352_(Component.m_237113_("Choso Additions balance GUI requires the client addon."));
			return 0;
		}
		return 1;
	}
}
