// The start command: a singleplayer world where each line on standard input is what the player types into chat.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Singleplayer world = new Singleplayer(System.out::println);
        Map<String, Boolean> mixins = Mixins.report();
        System.out.println("Loaded choso_additions: " + mixins.values().stream().filter(applied -> applied).count() + " of "
                + mixins.size() + " mixins applied" + (mixins.containsValue(false) ? ", not applied: " + mixins : ""));
        world.join("Player", 4, true, true);
        world.tick(5);
        System.out.println("Player joined the singleplayer world (operator). Type a chat line or a command, e.g. /chosoadditions");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            world.type(line.trim());
            world.tick(5);
            List<String> screen = world.client.screenText();
            if (!screen.isEmpty()) {
                System.out.println("[screen]");
                screen.forEach(text -> System.out.println("  " + text));
            }
        }
        world.stop();
    }
}
