package vtb.combat;

import java.lang.reflect.Field;

import vtb.Log;

import zombie.characters.BodyDamage.BodyDamage;
import zombie.characters.IsoGameCharacter;
import zombie.network.fields.hit.Hit;

/**
 * Routes a ballistic hit on a character to the body part that was struck.
 *
 * While a hit is applied, the pending body part type replaces an unspecified (-1) type for
 * the victim's body damage. In multiplayer the type is carried in the hit's head byte.
 */
public final class TargetedWound {

    private TargetedWound() {
    }

    /**
     * Per-thread pending wound: the character being hit and the body part type to apply.
     */
    private static final ThreadLocal<Pending> PENDING =
            ThreadLocal.withInitial(Pending::new);

    private static final class Pending {
        IsoGameCharacter victim;
        int type = -1;
    }

    /**
     * Arms the targeted wound for {@code character}. Types outside 0..16 arm nothing.
     * Paired with end() in a try/finally around the damage call site.
     */
    public static void begin(IsoGameCharacter character, int bodyPartType) {
        Pending pending = PENDING.get();
        // Out-of-range types store a null victim, so pendingType and resolve return -1 while the
        // raw type is still kept.
        pending.victim = (bodyPartType >= 0) && (bodyPartType <= 16)
                ? character : null;
        pending.type = bodyPartType;
    }

    /**
     * The pending body part type when a ballistic hit is in progress on {@code character},
     * else -1.
     */
    public static int pendingType(Object character) {
        Pending pending = PENDING.get();
        // Matched by identity, not equals.
        return (pending.victim != null) && (pending.victim == character) ? pending.type : -1;
    }

    /**
     * The ragdoll part a body part type belongs to, or -1 when there is none.
     */
    public static int ragdollOf(int bodyPartType) {
        // Several body part types share one ragdoll part; unlisted types map to -1.
        return switch (bodyPartType) {
            case 0, 2 -> 8;
            case 1, 3 -> 10;
            case 4 -> 7;
            case 5 -> 9;
            case 6 -> 1;
            case 7, 10 -> 0;
            case 8, 9 -> 2;
            case 11 -> 3;
            case 12 -> 5;
            case 13, 15 -> 4;
            case 14, 16 -> 6;
            default -> -1;
        };
    }

    /** Disarms the pending wound. Must run in a finally wrapping the damage call. */
    public static void end() {
        Pending pending = PENDING.get();
        pending.victim = null;
        pending.type = -1;
    }

    /**
     * An explicit type always wins; -1 is replaced by the pending ballistic wound only for
     * the body damage of the character being hit, otherwise -1 passes through.
     */
    public static int resolve(Object bodyDamage, int explicitType) {
        // Only -1 is ever replaced; any other value, valid or not, is returned as given.
        if (explicitType != -1) {
            return explicitType;
        }

        Pending pending = PENDING.get();

        if ((pending.victim == null) || !(bodyDamage instanceof BodyDamage damage)) {
            return explicitType;
        }

        // The wound applies only when this body damage belongs to the armed victim.
        return (damage.getParentChar() == pending.victim) ? pending.type : explicitType;
    }

    /**
     * Stores {@code bodyPartType} + 1 above the low three flag bits of the hit's head byte,
     * keeping those bits. No-op when the field is missing or for types outside 0..16.
     */
    public static void encode(Hit hit, int bodyPartType) {
        if ((hit == null) || (bodyPartType < 0) || (bodyPartType > 16)) {
            return;
        }

        Field field = field();

        if (field == null) {
            return;
        }

        try {
            int data = field.getByte(hit) & 0xFF;
            // Example: type 5 with flags 0b101 stores (6 << 3) | 5 = 53. Type 16 stores 17 << 3 =
            // 136, which wraps negative as a signed byte, hence the & 0xFF on read.
            field.setByte(hit, (byte) ((data & FLAG_MASK) | ((bodyPartType + 1) << INDEX_SHIFT)));
        } catch (IllegalAccessException | RuntimeException e) {
            Log.errorOnce("writing the hit body part", e);
        }
    }

    /**
     * The decoded body part type, or -1 when the field is missing or unreadable or the byte
     * carries no type.
     */
    public static int decode(Object hit) {
        Field field = field();

        if ((field == null) || !(hit instanceof Hit)) {
            return -1;
        }

        try {
            // Masking before the unsigned shift keeps a wrapped byte from sign-extending; index 0
            // means no type was stored.
            int index = (field.getByte(hit) & 0xFF) >>> INDEX_SHIFT;
            return ((index >= 1) && (index <= 17)) ? (index - 1) : -1;
        } catch (IllegalAccessException | RuntimeException e) {
            Log.errorOnce("reading the hit body part", e);
            return -1;
        }
    }

    /**
     * Whether the low three flag bits of the hit's head byte equal {@code flags}; returns
     * {@code fallback} when the field is missing or unreadable.
     */
    public static boolean flag(Object hit, int flags, boolean fallback) {
        Field field = field();

        if ((field == null) || !(hit instanceof Hit)) {
            return fallback;
        }

        try {
            int data = field.getByte(hit) & 0xFF;
            // Only the low three bits are compared; the stored type is ignored.
            return (data & FLAG_MASK) == flags;
        } catch (IllegalAccessException | RuntimeException e) {
            return fallback;
        }
    }

    /**
     * The head byte keeps its flags in the low three bits; the body part type is stored
     * above them as type + 1.
     */
    private static final int INDEX_SHIFT = 3;
    private static final int FLAG_MASK = (1 << INDEX_SHIFT) - 1;

    /** Resolved Hit body-part field; null until first use, or when the field is absent. */
    private static Field hitPartField;
    private static boolean fieldResolved;

    private static synchronized Field field() {
        if (!fieldResolved) {
            // Marked resolved before the lookup so a missing field is looked up and warned about
            // only once.
            fieldResolved = true;

            try {
                Field field = Hit.class.getDeclaredField("hitHead");
                field.setAccessible(true);
                hitPartField = field;
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.warn("Hit.hitHead not found (" + e + "); player wounds use vanilla's "
                        + "random body part in multiplayer");
            }
        }

        return hitPartField;
    }
}
