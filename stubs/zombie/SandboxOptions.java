// Stand-in for the game's sandbox options, read from every classpath media/sandbox-options.txt.
package zombie;

import java.io.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class SandboxOptions {
    public static final SandboxOptions instance = new SandboxOptions();

    public static class SandboxOption {
        private Object value;

        public SandboxOption(Object value) { this.value = value; }

        public Object getValue() { return value; }
        public void setValue(Object v) { value = v; }
    }

    private final Map<String, SandboxOption> options = new LinkedHashMap<>();

    public SandboxOptions() {
        try {
            Enumeration<URL> files = SandboxOptions.class.getClassLoader().getResources("media/sandbox-options.txt");
            while (files.hasMoreElements())
                try (InputStream in = files.nextElement().openStream()) {
                    load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Registers each "option Name { type = ..., default = ..., }" block.
    public void load(String text) {
        String name = null, type = null, def = "0";
        for (String part : text.split("[,{\\r\\n]")) {
            String s = part.trim();
            int eq = s.indexOf('=');
            if (s.startsWith("option ")) {
                name = s.substring(7).trim();
                type = null;
                def = "0";
            } else if (s.startsWith("}") && name != null) {
                Object v = "boolean".equals(type) ? (Object) Boolean.valueOf(def) : "double".equals(type) ? (Object) Double.valueOf(def)
                        : "integer".equals(type) ? (Object) Integer.valueOf(def) : null;
                if (v != null) options.put(name, new SandboxOption(v));
                name = null;
            } else if (name != null && eq > 0) {
                String key = s.substring(0, eq).trim();
                if (key.equals("type")) type = s.substring(eq + 1).trim();
                if (key.equals("default")) def = s.substring(eq + 1).trim();
            }
        }
    }

    public SandboxOption getOptionByName(String name) { return options.get(name); }
}
