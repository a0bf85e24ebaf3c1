// Stand-in for the game's living-character layer between characters and players.
package zombie.characters;

public class IsoLivingCharacter extends IsoGameCharacter {
}
