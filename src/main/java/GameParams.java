/**
 * Mutable record of game values (type and side, health and mana, motion, animation, combat,
 * position, size, items and trail) that other code reads and writes directly through its fields.
 */
final class GameParams {
   protected byte kind;
   protected byte side;
   protected int health;
   protected int maxHealth;
   protected int mana;
   protected int maxMana;
   protected byte strength;
   protected byte velocityX;
   protected byte velocityY;
   protected byte velocityZ;
   protected int experience;
   protected byte direction;
   protected byte directionStep;
   protected byte moving;
   protected byte acceleration;
   protected byte friction;
   protected byte gravity;
   protected byte maxSpeed;
   protected byte frameCount;
   protected byte frameStep;
   protected byte attackTimer;
   protected byte attacking;
   protected byte activeSpell;
   protected byte aggression;
   protected byte canMoveX;
   protected int animTick;
   protected int posX;
   protected int posY;
   protected int height;
   protected int width;
   protected int depth;
   protected byte canMoveY;
   protected byte projectileBonus;
   protected byte defense;
   protected byte heroClass;
   protected int spellTimer;
   protected byte[][] items;
   protected int[][] trail;

   /**
    * Sets kind and side both to the given byte, strength to 1, and health and experience to 0;
    * every other field keeps Java's default of zero or null, so items and trail must be allocated
    * before use.
    */
   GameParams(byte initial) {
      this.kind = initial;
      this.side = initial;
      this.health = 0;
      this.strength = 1;
      this.experience = 0;
   }
}
