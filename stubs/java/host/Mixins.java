// The host's report of the mod's mixins: loads the target of every mixin in choso_additions.mixins.json and lists those merged into it.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

public final class Mixins {
    private static final String PACKAGE = "com.evtenor.chosoadditions.mixin.";

    private Mixins() {
    }

    /** Each mixin of the config with whether it was found merged into its target. */
    public static Map<String, Boolean> report() {
        ClassLoader loader = Mixins.class.getClassLoader();
        Map<String, Boolean> report = new TreeMap<>();
        try (InputStream in = loader.getResourceAsStream("choso_additions.mixins.json")) {
            String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher names = Pattern.compile("\"(\\w+(?:Mixin|Accessor))\"").matcher(config);
            while (names.find()) {
                String mixin = PACKAGE + names.group(1);
                report.put(names.group(1), targets(loader, mixin).stream().allMatch(target -> merged(loader, target, mixin)));
            }
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        return report;
    }

    /** The target classes named by the mixin's @Mixin annotation, read from its bytes without loading it. */
    private static List<String> targets(ClassLoader loader, String mixin) throws IOException {
        List<String> targets = new ArrayList<>();
        try (InputStream in = loader.getResourceAsStream(mixin.replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            List<AnnotationNode> annotations = node.invisibleAnnotations == null ? List.of() : node.invisibleAnnotations;
            for (AnnotationNode annotation : annotations) {
                for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
                    if ("value".equals(annotation.values.get(i))) {
                        for (Object type : (List<?>) annotation.values.get(i + 1)) {
                            targets.add(((Type) type).getClassName());
                        }
                    }
                }
            }
        }
        return targets;
    }

    private static boolean merged(ClassLoader loader, String target, String mixin) {
        try {
            Class<?> type = Class.forName(target, true, loader);
            for (Class<?> implemented : type.getInterfaces()) {
                if (implemented.getName().equals(mixin)) {
                    return true;
                }
            }
            for (Method method : type.getDeclaredMethods()) {
                MixinMerged merged = method.getAnnotation(MixinMerged.class);
                if (merged != null && merged.mixin().equals(mixin)) {
                    return true;
                }
            }
            return false;
        } catch (ClassNotFoundException | LinkageError exception) {
            return false;
        }
    }
}
