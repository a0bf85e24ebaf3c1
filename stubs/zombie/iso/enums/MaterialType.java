// Stand-in for the game's impact material enum.
package zombie.iso.enums;

public enum MaterialType {
    Concrete, Plaster, Stone, Wood, Wood_Solid, Brick, Metal, Metal_Large, Metal_Light, Metal_Solid, Glass,
    Glass_Light, Glass_Solid, Cinderblock, Plastic, Ceramic, Rubber, Fabric, Carpet, Dirt, Grass, Gravel, Sand, Snow
}
