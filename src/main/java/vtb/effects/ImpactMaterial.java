/*
 * Works out which surface material a bullet impact struck, as an index into NAMES, and groups
 * materials into broader families. resolve picks the square and object to inspect for each impact
 * kind, then asks ofObject, which reads an object's MaterialType property and falls back to
 * guessing from its sprite name. ofSquareObjects scans a square's other objects the same way
 * before using the square's own property. Each lookup helper returns -1 for "not found", so
 * resolve can try sources in order and end on a fixed default for the impact kind.
 */
package vtb.effects;

import java.util.List;
import java.util.Locale;

import zombie.core.properties.PropertyContainer;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;

public final class ImpactMaterial {

    /**
     * Material indices; each value is also the position of its name in NAMES, so NAMES[WOOD] is
     * "Wood". Indices 1 and 2 hold flesh names and have no constant here.
     */
    public static final int DEFAULT = 0;
    public static final int CONCRETE = 3;
    public static final int PLASTER = 4;
    public static final int STONE = 5;
    public static final int WOOD = 6;
    public static final int WOOD_SOLID = 7;
    public static final int BRICK = 8;
    public static final int METAL = 9;
    public static final int METAL_LARGE = 10;
    public static final int METAL_LIGHT = 11;
    public static final int METAL_SOLID = 12;
    public static final int GLASS = 13;
    public static final int GLASS_LIGHT = 14;
    public static final int GLASS_SOLID = 15;
    public static final int CINDERBLOCK = 16;
    public static final int PLASTIC = 17;
    public static final int CERAMIC = 18;
    public static final int RUBBER = 19;
    public static final int FABRIC = 20;
    public static final int CARPET = 21;
    public static final int DIRT = 22;
    public static final int GRASS = 23;
    public static final int GRAVEL = 24;
    public static final int SAND = 25;
    public static final int SNOW = 26;

    /**
     * byName returns positions in this array, so its order must stay in step with the constants
     * above.
     */
    public static final String[] NAMES = {"Default", "Flesh", "Flesh_Hollow", "Concrete", "Plaster", "Stone", "Wood",
            "Wood_Solid", "Brick", "Metal", "Metal_Large", "Metal_Light", "Metal_Solid", "Glass", "Glass_Light",
            "Glass_Solid", "Cinderblock", "Plastic", "Ceramic", "Rubber", "Fabric", "Carpet", "Dirt", "Grass", "Gravel",
            "Sand", "Snow"};

    /**
     * Family codes returned by family; they are numbered separately from the material indices.
     */
    public static final int F_MASONRY = 0;
    public static final int F_WOOD = 1;
    public static final int F_METAL = 2;
    public static final int F_EARTH = 3;
    public static final int F_SOFT = 4;
    public static final int F_GLASS = 5;
    public static final int F_CERAMIC = 6;

    /**
     * Anything not listed, including DEFAULT, the flesh indices 1 and 2 and any out-of-range
     * value, reaches the default branch and counts as masonry.
     */
    public static int family(int materialType) {
        switch (materialType) {
            case WOOD:
            case WOOD_SOLID:
                return F_WOOD;
            case METAL:
            case METAL_LARGE:
            case METAL_LIGHT:
            case METAL_SOLID:
                return F_METAL;
            case GLASS:
            case GLASS_LIGHT:
            case GLASS_SOLID:
                return F_GLASS;
            case DIRT:
            case GRASS:
            case GRAVEL:
            case SAND:
            case SNOW:
                return F_EARTH;
            case PLASTIC:
            case RUBBER:
            case FABRIC:
            case CARPET:
                return F_SOFT;
            case CERAMIC:
                return F_CERAMIC;
            case DEFAULT:
            case CONCRETE:
            case PLASTER:
            case STONE:
            case BRICK:
            case CINDERBLOCK:
            default:
                return F_MASONRY;
        }
    }

    
    /**
     * Tries the most specific source first and ends each case on a fixed fallback, so the result
     * is never -1. Any RuntimeException from the world lookups is swallowed and gives DEFAULT
     * rather than failing the impact.
     */
    public static int resolve(int impactKind, IsoGridSquare impactSquare, IsoGridSquare targetSquare, int facingX,
                              int facingY) {
        try {
            switch (impactKind) {
                // Wall hits
                case 1:
                case 2: {
                    // A positive facing selects the target square, otherwise the impact square.
                    // For example, facingX = 1 and facingY = 0 reads the target square and,
                    // because facingY is zero, asks for its non-north wall.
                    IsoGridSquare square = (facingX > 0 || facingY > 0) ? targetSquare : impactSquare;
                    boolean north = facingY != 0;
                    if (square != null) {
                        int fromWall = ofObject(square.getWall(north));
                        if (fromWall >= 0) {
                            return fromWall;
                        }
                    }
                    // With no wall material, wall-like objects on the chosen square are tried,
                    // then those on the other square of the pair.
                    int fromSquare = ofSquareObjects(square, true);
                    if (fromSquare >= 0) {
                        return fromSquare;
                    }
                    int fromNeighbour = ofSquareObjects(square == impactSquare ? targetSquare : impactSquare, true);
                    if (fromNeighbour >= 0) {
                        return fromNeighbour;
                    }
                    // Kind 2 falls back to wood and kind 1 to plaster.
                    return impactKind == 2 ? WOOD : PLASTER;
                }

                // Floor (3) and ceiling (4) hits
                case 3:
                case 4: {
                    IsoGridSquare square = impactSquare;
                    // A ceiling hit reads the floor of the square one level up, at z + 1. If that
                    // square does not exist, square becomes null and the plaster fallback applies.
                    if (impactKind == 4 && impactSquare != null && impactSquare.getCell() != null) {
                        square = impactSquare.getCell()
                                .getGridSquare(impactSquare.getX(), impactSquare.getY(), impactSquare.getZ() + 1);
                    }
                    if (square != null) {
                        int fromFloor = ofObject(square.getFloor());
                        if (fromFloor >= 0) {
                            return fromFloor;
                        }
                    }
                    if (impactKind == 4) {
                        return PLASTER;
                    }
                    // An unresolved floor above ground level defaults to wood; one at z = 0, or
                    // with no square, defaults to dirt.
                    return square != null && square.getZ() > 0 ? WOOD : DIRT;
                }

                case 5:
                    return WOOD_SOLID;

                // Unlike wall hits, every non-floor object is considered here, not only wall-like
                // ones.
                case 6: {
                    int fromSquare = ofSquareObjects(impactSquare, false);
                    return fromSquare >= 0 ? fromSquare : WOOD;
                }

                default:
                    return DEFAULT;
            }
        } catch (RuntimeException oddTile) {
            return DEFAULT;
        }
    }

    /** First material found among the square's objects, honouring wall filters. */
    private static int ofSquareObjects(IsoGridSquare square, boolean wallLikeOnly) {
        if (square == null) {
            return -1;
        }
        List<IsoObject> objects = square.getObjects();
        if (objects != null) {
            // Objects are scanned from the last to the first, so later objects win over earlier
            // ones. The floor is skipped because floor hits read it separately.
            for (int index = objects.size() - 1; index >= 0; index--) {
                IsoObject object = objects.get(index);
                if (object == null || object == square.getFloor()) {
                    continue;
                }
                String sprite = object.getSpriteName();
                // With wallLikeOnly, an object counts only if its raw sprite name contains one of
                // these substrings. The test is case-sensitive, unlike fromSpriteName, which
                // lower-cases first.
                if (wallLikeOnly && (sprite == null
                        || !(sprite.contains("wall") || sprite.contains("door") || sprite.contains("fenc")
                                || sprite.contains("garage") || sprite.contains("window")))) {
                    continue;
                }
                int material = ofObject(object);
                if (material >= 0) {
                    return material;
                }
            }
        }
        // When no object gives a material, the square's own MaterialType property is the last
        // source.
        PropertyContainer properties = square.getProperties();
        return properties == null ? -1 : byName(properties.get("MaterialType"));
    }

    private static int ofObject(IsoObject object) {
        if (object == null) {
            return -1;
        }
        PropertyContainer properties = object.getProperties();
        // An explicit MaterialType property wins; the sprite-name guess applies only when the
        // property is absent or names nothing usable.
        int fromProperty = properties == null ? -1 : byName(properties.get("MaterialType"));
        return fromProperty >= 0 ? fromProperty : fromSpriteName(object.getSpriteName());
    }

    
    /**
     * Looks up a trimmed name in NAMES, ignoring case, and returns its index; for example "
     * metal_light " gives 11. Null, blank and unknown names give -1.
     */
    static int byName(String materialName) {
        if (materialName == null || materialName.isBlank()) {
            return -1;
        }
        String trimmed = materialName.trim();
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(trimmed)) {
                // Flesh materials are not world materials
                return i == 1 || i == 2 ? -1 : i;
            }
        }
        return -1;
    }

    
    /**
     * The first matching test wins, so order matters. "snow" beats everything, and the
     * tilesandwood and tilesandstone tests must run before the plain "sand" test because both
     * names contain "sand". Returns -1 when nothing matches.
     */
    public static int fromSpriteName(String sprite) {
        if (sprite == null || sprite.isEmpty()) {
            return -1;
        }
        String name = sprite.toLowerCase(Locale.ROOT);
        if (name.contains("snow")) {
            return SNOW;
        }
        if (name.contains("tilesandwood")) {
            // A tilesandwood sprite that is not a floor yields -1 instead of falling through to
            // the sand test.
            return name.contains("floor") ? WOOD : -1;
        }
        if (name.contains("tilesandstone")) {
            return STONE;
        }
        if (name.contains("sand") || name.contains("beach")) {
            return SAND;
        }
        if (name.contains("gravel")) {
            return GRAVEL;
        }
        if (name.contains("carpet") || name.contains("rug")) {
            return CARPET;
        }
        if (name.contains("glass")) {
            return GLASS;
        }
        if (name.contains("brick")) {
            return BRICK;
        }
        if (name.contains("cinder")) {
            return CINDERBLOCK;
        }
        if (name.contains("street") || name.contains("road") || name.contains("asphalt")
                || name.contains("sidewalk") || name.contains("parking") || name.contains("concrete")) {
            return CONCRETE;
        }
        // Tree and log sprites count as solid wood; this runs before the generic "wood" test
        // below.
        if (name.contains("trees") || name.contains("tree_") || name.startsWith("log") || name.contains("_log")) {
            return WOOD_SOLID;
        }
        if (name.contains("metal") || name.contains("chainlink") || name.contains("industry")
                || name.contains("industrial") || name.contains("garage") || name.contains("container")
                || name.contains("appliances")) {
            return METAL;
        }
        if (name.contains("wood") || name.contains("plank") || name.contains("barricade")) {
            return WOOD;
        }
        // Reached only when no test above matched, so a name with both "wood" and "floor" is
        // already wood and never ceramic.
        if (name.contains("tile") && name.contains("floor")) {
            return CERAMIC;
        }
        if (name.contains("stone") || name.contains("rock")) {
            return STONE;
        }
        if (name.contains("blends_natural") || name.contains("natural") || name.contains("dirt")
                || name.contains("farm")) {
            return DIRT;
        }
        if (name.contains("grass") || name.contains("vegetation")) {
            return GRASS;
        }
        // These wall and interior-floor prefixes are last-resort defaults for names that no
        // material keyword matched.
        if (name.contains("walls_interior")) {
            return PLASTER;
        }
        if (name.contains("walls_exterior")) {
            return WOOD;
        }
        if (name.startsWith("floors_interior")) {
            return WOOD;
        }
        return -1;
    }

    /**
     * Only static helpers; no instances are made.
     */
    private ImpactMaterial() {
    }
}
