package vtb.weapon;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import vtb.Log;

/** Profile values registered for a weapon or an ammo type, keyed by {@link BallisticProfile} field name. */
public final class ProfileOverride {

    private final Map<Field, Object> values = new HashMap<>();

    private ProfileOverride() {
    }

    /**
     * Takes the raw Lua values; a key that names no profile field, or a value of the wrong type
     * (a string for a number, say), is skipped with a warning.
     */
    public static ProfileOverride fromMap(Map<String, Object> values) {
        ProfileOverride o = new ProfileOverride();
        values.forEach((key, v) -> {
            Field f;
            try {
                f = BallisticProfile.class.getField(key);
            } catch (NoSuchFieldException e) {
                Log.warn("profile key '" + key + "' unknown; skipped");
                return;
            }
            Class<?> t = f.getType();
            if (t == String.class ? v instanceof String : t == boolean.class ? v instanceof Boolean : v instanceof Number) {
                o.values.put(f, v);
            } else {
                Log.warn("profile key '" + key + "' wants a " + t.getSimpleName() + ", got " + v + "; skipped");
            }
        });
        return o;
    }

    /** This override with {@code later}'s values on top. */
    ProfileOverride extend(ProfileOverride later) {
        ProfileOverride o = new ProfileOverride();
        o.values.putAll(values);
        o.values.putAll(later.values);
        return o;
    }

    void applyTo(BallisticProfile p) {
        values.forEach((f, v) -> {
            try {
                if (f.getType() == double.class) f.setDouble(p, ((Number) v).doubleValue());
                else if (f.getType() == int.class) f.setInt(p, ((Number) v).intValue());
                else f.set(p, v);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
