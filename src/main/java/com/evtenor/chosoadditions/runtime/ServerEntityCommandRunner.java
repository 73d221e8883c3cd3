/*
 * Runs a command on the server on behalf of an entity, after replacing each @s selector in it with
 * the string form of a value taken from the entity. Blank commands or ones without @s are skipped,
 * as are entities with no server or outside a ServerLevel. A RuntimeException during execution is
 * discarded.
 */
package com.evtenor.chosoadditions.runtime;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

final class ServerEntityCommandRunner {

    private static final String SELF_SELECTOR = "@s";

    private ServerEntityCommandRunner() {
    }

    static void run(Entity target, String command) {
        if (target == null || command == null || command.isBlank() || !command.contains(SELF_SELECTOR)) {
            return;
        }

        MinecraftServer server = target.m_20194_();
        if (server == null || !(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Starts from the server's command source, binds it to the target's ServerLevel, and
        // applies values taken from the target and the constant 4 before the final call in the
        // chain.
        CommandSourceStack source = server.m_129893_().m_81327_(level)
            .m_81348_(target.m_20182_())
            .m_81346_(target.m_20155_())
            .m_81325_(4)
            .m_81324_();
        // String.replace swaps every occurrence, so an @s inside quoted text is replaced as well.
        String targetedCommand = command.replace(SELF_SELECTOR, target.m_20148_().toString());

        try {
            server.m_129892_().m_230957_(source, targetedCommand);
        } catch (RuntimeException ignored) {
        }
    }
}
