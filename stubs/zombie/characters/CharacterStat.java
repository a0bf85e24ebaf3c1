// Stand-in for the game's character stat keys.
package zombie.characters;

public enum CharacterStat { STRESS, PANIC, ENDURANCE }
