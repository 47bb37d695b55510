/*
 * Runs one race. The constructor picks the competing racer types, loads their map section and
 * assets, and positions the racers. Each frame update() steers racers, advances obstacles,
 * projectiles and effects, moves the camera and runs the clock. paint() draws the world, HUD,
 * timer and effects. All objects live in world.spriteGroups: group 3 holds the racers, with slot 0
 * taking player input; group 4 holds obstacles, group 5 projectiles, group 2 other moving objects
 * and group 9 short-lived effects. Per-racer state sits in each sprite's extraData and extraInts
 * slots, which the helpers read and write in the fixed order update() calls them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene that owns the TileMap for one race; enter() does nothing, so set-up happens in the
 * constructor.
 */
public final class Level implements Scene {
  public TileMap world;
  /**
   * Racer type the player controls. Racers whose spriteGroup equals it are treated as the player's
   * in checkFinish, updateActor and the HUD hearts, and it also selects the footer image.
   */
  public static byte stage;
  /**
   * Race clock, advanced by GameUtil.framePeriod from the end of the countdown until the finish or
   * until it passes 59000; drawTimer splits it by 1000 into seconds and hundredths.
   */
  public static int elapsedTime;
  private int frameCount;
  /**
   * Index in group 3 of the racer that a type-0 skill chases; set by fireSkill and read every
   * frame by updateSkill.
   */
  private byte leadIndex;
  /**
   * World width minus view width. While the player's racer is left of it the camera follows and
   * new placements stream in; past it the view eases to the end of the course.
   */
  private int scrollX;
  /**
   * Shake state: shakeValue alternates between 12 and -12 pixels, shakeTimer counts frames up to
   * shakeDuration, and shaking gates the call to updateShake.
   */
  private int shakeValue;
  private int shakeTimer;
  private int shakeDuration;
  private boolean shaking;
  /**
   * raceFinished is set once, by the first racer past finishLineX; playerWon records whether that
   * racer was the player's type; exitReached is set when the player's racer reaches courseEndX.
   */
  private boolean raceFinished;
  private boolean playerWon;
  private boolean exitReached;
  /**
   * finishLineX (128 px before the right edge) decides the winner, while courseEndX (16 px before
   * it) is where racers stop moving.
   */
  private int finishLineX;
  private int courseEndX;
  /**
   * Sequence the swap partner had when a type-4 swap began; the swapping racer resumes it when the
   * swap ends.
   */
  private byte lastBossState;
  /**
   * Height of a type-1 racer seen on the previous falling frame; an unchanged height ends its
   * skill early.
   */
  private int lastSpawnKey;
  /**
   * Countdown digit, counting from 3 down to -1. countFont becomes null when it passes 0, and that
   * null is the signal everywhere that the race has started.
   */
  private byte countDown;
  /**
   * Per celebration image: [0] x, [1] y, [2] x step and [3] y step in view pixels. It is kept
   * index-aligned with effectImages, and the two arrays shrink together.
   */
  private int[][] effectPositions;
  private int hudRightX;
  private Image hudLeftImage;
  private Image hudRightImage;
  private Image hudMidImage;
  private Image hudTopImage;
  private Image heartFull;
  private Image heartEmpty;
  private Image hudBar;
  private Image hudBarFill;
  private Image footerImage;
  private Image[] effectImages;
  private Image menuImage;
  private ImageList digitFont;
  private ImageList countFont;
  /**
   * World-to-screen offset captured each frame by setCamera and added by drawEffects to streak
   * coordinates.
   */
  private int cameraX;
  private int cameraY;
  /**
   * Speed-streak lines, each an int[5]: [0] frames left, [1] x, [2] y, [3] x step, [4] y step, in
   * world pixels.
   */
  private int[][] effects = new int[0][];
  /**
   * One and a half view widths; used as the despawn distance around the player's racer and as the
   * AI's look-ahead range.
   */
  public static final int spawnDistance = Game.viewWidth + (Game.viewWidth >> 1);
  public static final int hudPadding = Game.viewWidth / 5;
  /**
   * Built with MathUtil.toFixed, so these are on the same scale as sprite velocities, to which
   * they are assigned directly; unitStats gathers them by type.
   */
  public static final int slimeSpeed = MathUtil.toFixed(5, 300);
  public static final int ghostSpeed = MathUtil.toFixed(4, 900);
  public static final int wolfSpeed = MathUtil.toFixed(4, 700);
  public static final int batSpeed = MathUtil.toFixed(5, 500);
  public static final int rockSpeed = MathUtil.toFixed(5, 100);
  public static final int slimeRange = MathUtil.toFixed(2, 450);
  public static final int ghostRange = MathUtil.toFixed(3, 0);
  public static final int wolfRange = MathUtil.toFixed(3, 500);
  public static final int batRange = MathUtil.toFixed(2, 200);
  public static final int rockRange = MathUtil.toFixed(2, 800);
  public static final int slimeDamage = MathUtil.toFixed(3, 0);
  public static final int ghostDamage = MathUtil.toFixed(3, 100);
  public static final int wolfDamage = MathUtil.toFixed(4, 0);
  public static final int batDamage = MathUtil.toFixed(2, 500);
  public static final int rockDamage = MathUtil.toFixed(2, 700);
  public static final int slimeHealth = MathUtil.toFixed(11, 500);
  public static final int ghostHealth = MathUtil.toFixed(20, 0);
  public static final int wolfHealth = MathUtil.toFixed(14, 500);
  public static final int batHealth = MathUtil.toFixed(8, 500);
  public static final int rockHealth = MathUtil.toFixed(10, 0);
  public static final int slimeCost = MathUtil.toFixed(1, 600);
  public static final int ghostCost = MathUtil.toFixed(1, 800);
  public static final int wolfCost = MathUtil.toFixed(1, 700);
  public static final int batCost = MathUtil.toFixed(1, 400);
  public static final int rockCost = MathUtil.toFixed(1, 500);
  /**
   * One row per racer type (row = spriteGroup 0..4). By the code's use of each column: [0] base
   * forward speed; [1] sideways speed for lane changes; [2] speed on kind-2 cells and while
   * crawling; [3] speed given to a thrown or shaken-off object, also what each wiggle removes from
   * a hold; [4] gravity per frame and the forward speed set when hit.
   */
  public static final int[][] unitStats = {
          {slimeSpeed, slimeRange, slimeDamage, slimeHealth, slimeCost},
          {ghostSpeed, ghostRange, ghostDamage, ghostHealth, ghostCost},
          {wolfSpeed, wolfRange, wolfDamage, wolfHealth, wolfCost},
          {batSpeed, batRange, batDamage, batHealth, batCost},
          {rockSpeed, rockRange, rockDamage, rockHealth, rockCost}};
  /**
   * Per racer type: [0] maximum health, [1] meter gain per 10 frames, [2] percent chance used by
   * planRoute to search more lanes.
   */
  public static final byte[][] unitLimits = {{3, 2, 70}, {5, 2, 50}, {6, 5, 80}, {2, 3, 60}, {4, 4, 90}};
  /**
   * Half a view width plus hudPadding; how far ahead a type-4 racer may reach with its swap.
   */
  public static final int attackRange = (Game.viewWidth >> 1) + hudPadding;
  /**
   * Speed offsets added in updateTile: the negative one on kind-3 cells, the positive one on
   * kind-9 cells.
   */
  public static final int launchVelocityX = -MathUtil.toFixed(1, 500);
  public static final int launchVelocityY = MathUtil.toFixed(1, 500);
  /**
   * Forward speed at or above which updateRacers emits speed streaks behind a racer.
   */
  private static final int fastSpeed = wolfSpeed + launchVelocityY;
  /**
   * Left end of the 230 px progress bar, centred in the view; a 240 px wide view gives (240 - 230)
   * >> 1 = 5.
   */
  public static final int hudLeftX = Game.viewWidth - 230 >> 1;
  /**
   * The meter bar sits 63 px above the bottom of the view, its fill starts 3 px lower, and the
   * hearts sit 22 px above the bottom.
   */
  public static final int hudTopY = Game.viewHeight - 57 - 6;
  public static final int hudBarY = hudTopY + 3;
  public static final int hudHeartsY = Game.viewHeight - 22;
  /**
   * Number of racers on the course for each stage slot (indexed by pickedSlot - 1), the player's
   * racer included.
   */
  public static final byte[] stageWaves = {1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3};
  /**
   * View height shifted into sprite coordinates; used as the drop height of the result banner.
   */
  private static final int mapBottomY = Game.viewHeight << 6;

  /**
   * Builds the race: picks the racer types, loads the map section for the picked slot, adds one
   * racer per type, then sets up the renderer, HUD assets and countdown before unsuspending the
   * game.
   */
  public Level() {
    this.world = new TileMap();
    // The player's type goes in first, and the AI types are appended after it.
    byte[] stageBytes;
    (stageBytes = new byte[1])[0] = stage;
    // seed ends up holding the type ids 0 to 4.
    byte[] seed = new byte[5];
    byte i = 0;
    while (true) {
      byte current = i;
      if (i >= seed.length) {
        // Removes the player's type so it cannot be picked twice. For a stage below 4, the pool's
        // entry at index 3 is then type 4, and it is removed as well while menu setting 12 is
        // zero. For example, stage 2 gives {0,1,3,4}, then {0,1,3}.
        byte[] pool = GameUtil.insertGap(seed, stage, -1);
        int extraSlots = 4;
        if (stage < 4) {
          extraSlots = 3;
        }
        if (extraSlots != 4 && Game.getMenuInt(12) == 0) {
          pool = GameUtil.insertGap(pool, extraSlots, -1);
        }
        byte step = 0;
        while (true) {
          byte stepCopy = step;
          // Adds stageWaves - 1 AI racers. Each pick is removed from the pool, so no type repeats;
          // pickedSlot 4 has 3 racers, so two distinct types are drawn.
          if (step >= stageWaves[StageSelectScreen.pickedSlot - 1] - 1) {
            // Loads the map section for the picked slot with the chosen types and returns its
            // object placements.
            short[][] placements = this.world.loadMapSection(StageSelectScreen.pickedSlot - 1, stageBytes, 0, 100);
            byte pos = 0;
            while (true) {
              byte posCopy = pos;
              if (pos >= stageBytes.length) {
                this.world.sortSpritesByAxis(placements, 2);
                this.world.createRenderer();
                this.world.renderer.setPosition(Game.viewX, Game.viewY);
                this.world.renderer.setViewSize(Game.viewWidth, Game.viewHeight);
                this.finishLineX = this.world.pixelWidth - 128;
                this.courseEndX = this.world.pixelWidth - 16;
                this.scrollX = this.world.pixelWidth - Game.viewWidth;
                loadAssets();
                initLevel();
                Game.setSuspended(false);
                return;
              }
              // Only the player's racer skips planRoute, since it is steered by input rather than
              // by a lane plan.
              if (stageBytes[posCopy] == stage) {
                addEntity(stageBytes[posCopy], false);
              } else {
                addEntity(stageBytes[posCopy], true);
              }
              pos = (byte) (posCopy + 1);
            }
          }
          byte pick = (byte) GameUtil.randomInt(0, pool.length - 1);
          (stageBytes = GameUtil.insertGap(stageBytes, stageBytes.length, 1))[stageBytes.length - 1] = pool[pick];
          pool = GameUtil.insertGap(pool, pick, -1);
          step = (byte) (stepCopy + 1);
        }
      }
      seed[current] = current;
      i = (byte) (current + 1);
    }
  }

  /**
   * Creates a racer of the given type from its animation template at full health. It gets five
   * child slots ([0] ground child, [1] held or linked object, [4] swap partner) and a ground
   * child; AI racers also get a first lane plan. Returns the type.
   */
  private byte addEntity(byte type, boolean spawn) {
    Sprite entity;
    (entity = this.world.animations[type].copy()).extraData[0] = unitLimits[entity.spriteGroup][0];
    this.world.addSprite(entity.groupIndex, entity);
    entity.subSprites = new Sprite[5];
    attachChild(entity);
    if (spawn) {
      planRoute(entity, false);
    }
    return entity.spriteGroup;
  }

  /**
   * Lines the racers up at the start. It scans grid column 1 row by row for the first open span,
   * from the first row whose kind is not 1 up to the next row of kind 1, and centres the racers in
   * it. A span from row 2 to 8 with 3 racers gives 2 + ((6 - 3) >> 1) = 3, so the racers take rows
   * 3, 4 and 5.
   */
  private void centerPlatforms() {
    int startIndex = -1;
    int endIndex = -1;
    int columns = this.world.pixelHeight / 16;
    for (int col = 0; col < columns; col++) {
      if (startIndex == -1 && tileAt(1, col) != 1) {
        startIndex = col;
      }
      if (startIndex != -1 && endIndex == -1 && col > startIndex && tileAt(1, col) == 1) {
        endIndex = col;
      }
    }
    int centerCol = startIndex + (endIndex - startIndex - stageWaves[StageSelectScreen.pickedSlot - 1] >> 1);
    for (int p = 0; p < this.world.spriteGroups[3].length; p++) {
      // 512 is pixel 8 shifted left by six, the scale setPositionXY takes; y is the row's centre
      // shifted the same way.
      this.world.spriteGroups[3][p].setPositionXY(512, (centerCol + p) * 16 + 8 << 6);
    }
  }

  /**
   * Turns placements drained from the map into sprites; each entry is [template, column, row,
   * transform]. A sprite is centred in its cell. Groups 8 and 10 start at height 0 unless their
   * cell is kind 2, and every other sprite starts 64 units (1 px) up. Entries are consumed from
   * last to first.
   */
  private void placeEntities(short[][] placements) {
    int idx = placements.length - 1;
    while (idx >= 0) {
      Sprite entity;
      Sprite entity1;int posX;int posY;int posZ;
      if ((entity = this.world.animations[placements[idx][0]].copy()).spriteGroup != 8 && entity.spriteGroup != 10 || tileAt(placements[idx][1], placements[idx][2]) == 2) {
        entity1 = entity;
        posX = placements[idx][1] * this.world.gridWidth + (this.world.gridWidth >> 1) << 6;
        posY = placements[idx][2] * this.world.gridHeight + (this.world.gridHeight >> 1) << 6;
        posZ = 64;
      } else {
        entity1 = entity;
        posX = placements[idx][1] * this.world.gridWidth + (this.world.gridWidth >> 1) << 6;
        posY = placements[idx][2] * this.world.gridHeight + (this.world.gridHeight >> 1) << 6;
        posZ = 0;
      }
      entity1.setPositionXYZ(posX, posY, posZ);
      byte sIdx = 0;
      while (true) {
        byte sCopy = sIdx;
        if (sIdx >= this.world.spriteGroups[3].length) {
          entity.flags = 2;
          if (placements[idx][3] == 3) {
            entity.applyTransform(2);
          }
          // Per-type value in extraData[0]. scoreLane uses it as the value of a cell holding this
          // obstacle, so a higher value makes a lane containing it more attractive to AI racers.
          switch (entity.spriteGroup) {case 8:byte[] extra = entity.extraData;int slot = 0;byte value = 17;extra[slot] = value;break;case 9:extra = entity.extraData;
            slot = 0;
            value = 19;
            extra[slot] = value;break;case 11:extra = entity.extraData;
            slot = 0;
            value = 18;
            extra[slot] = value;break;default:break;}
          this.world.addSprite(entity.groupIndex, entity);idx--;break;
        }
        // A racer already standing where the sprite appears is raised to the sprite's top so it is
        // not left inside it.
        if (TileMap.overlaps(this.world.spriteGroups[3][sCopy], 0, entity, 0, false)) {
          this.world.spriteGroups[3][sCopy].setPositionXYZ(this.world.spriteGroups[3][sCopy].fixedX, this.world.spriteGroups[3][sCopy].fixedY, this.world.spriteGroups[3][sCopy].currentBoxes.getDepth(0) + entity.currentBoxes.getDepth(0) << 6);
        }
        sIdx = (byte) (sCopy + 1);
      }
    }
  }

  /**
   * Nothing to do on entry; the constructor has already prepared the level.
   */
  public final void enter() {}

  /**
   * Resets the per-race counters and positions the racers. hudRightX sizes the finish marker so
   * its share of the 230 px bar matches the last 128 map pixels: a 2560 px map gives 2560 / 128 =
   * 20 and 230 / 20 = 11, so the marker starts 219 px into the bar.
   */
  private void initLevel() {
    this.hudRightX = (hudLeftX + 230) - (230 / (this.world.pixelWidth / 128));
    this.countDown = 3;
    elapsedTime = 0;
    this.shakeValue = 0;
    centerPlatforms();
  }

  /**
   * Reads the HUD images from else.pak and then the pause image from menu.pak; each pak is loaded,
   * read by index and unloaded before the next one. effectImages gets 80 random picks from images
   * numbered from 9 up. digitFont takes eleven images (32 to 42), countFont one per countdown
   * value 3 to 0, and footerImage depends on the player's type.
   */
  private void loadAssets() {
    this.effectImages = new Image[80];
    this.effectPositions = new int[80][4];
    this.digitFont = new ImageList();
    this.countFont = new ImageList();
    GameUtil.loadPak("/else.pak");
    this.heartFull = GameUtil.getPakImage(0);
    this.heartEmpty = GameUtil.getPakImage(1);
    this.hudBar = GameUtil.getPakImage(6);
    this.hudBarFill = GameUtil.getPakImage(7);
    this.hudRightImage = GameUtil.getPakImage(8);
    this.hudLeftImage = GameUtil.getPakImage(29);
    this.hudMidImage = GameUtil.getPakImage(30);
    this.hudTopImage = GameUtil.getPakImage(31);
    for (int i = 0; i < this.effectImages.length; i++) {
      this.effectImages[i] = GameUtil.getPakImage(9 + GameUtil.randomInt(0, 14));
    }
    for (int i = 32; i <= 42; i++) {
      this.digitFont.addImage(GameUtil.getPakImage(i));
    }
    for (int i = 2; i <= 5; i++) {
      this.countFont.addImage(GameUtil.getPakImage(i));
    }
    this.footerImage = GameUtil.getPakImage(24 + stage);
    GameUtil.unloadPak();
    GameUtil.loadPak("/menu.pak");
    this.menuImage = GameUtil.getPakImage(17);
    GameUtil.unloadPak();
  }

  /**
   * Creates a child from template 13 in the parent's slot 0. updateParent keeps it at ground level
   * under the parent, and updateFalling deletes it once its parent link is cleared. The parent
   * must already have a subSprites array.
   */
  private void attachChild(Sprite parent) {
    Sprite child = this.world.animations[13].copy();
    parent.subSprites[0] = child;
    child.parent = parent;
    this.world.addSprite(child.groupIndex, child);
  }

  /**
   * Links two sprites without adding the child to the world, for objects that already exist there.
   */
  private static void linkChild(Sprite parent, Sprite child, int slot) {
    parent.subSprites[slot] = child;
    child.parent = parent;
  }

  /**
   * Unlink that tolerates a missing array or slot. Clearing child.parent lets updateFalling remove
   * a group-13 child and lets a group-10 obstacle move on its own again.
   */
  private static void detachChild(Sprite entity, byte slot) {
    if (entity.subSprites != null && entity.subSprites[slot] != null) {
      entity.subSprites[slot].parent = null;
      entity.subSprites[slot] = null;
    }
  }

  /**
   * After frame 3, every 10th frame lowers countDown, so it shows 3, 2, 1 and 0. On the step to -1
   * (frame 40) countFont is dropped, which starts the racers and the clock.
   */
  private void tickCountdown() {
    if (this.countFont != null && this.frameCount > 3 && this.frameCount % 10 == 0 &&--this.countDown == -1) {
      this.countFont = null;
    }
  }

  /**
   * Subtracts damage from health (extraData[0]) and picks the racer's reaction; a held object
   * other than a group-12 captor is dropped first. At zero health a racer in sequence 3, 17 or 18
   * goes to 19, and any other goes to 8. With health left the racer's speed is set to
   * unitStats[4], and it goes to 18 from 3, 17 or 18, or to 7 otherwise. A caught racer (sequence
   * 5) instead goes to 8 and flings its captor back. Needs subSprites with at least two slots.
   */
  private void damageEntity(Sprite entity, int damage) {
    entity.extraData[0] -= damage;
    if (entity.subSprites[1] != null && entity.subSprites[1].spriteGroup != 12) {
      detachChild(entity, (byte) 1);
    }
    Sprite target;
    int nextState;
    if (entity.extraData[0] <= 0) {
      if (entity.sequenceIndex != 3 && entity.sequenceIndex != 17 && entity.sequenceIndex != 18) {
        entity.setSequence(8);
        if (entity.sequenceIndex == 5) {
          entity.subSprites[1].setSequence(1);
          entity.subSprites[1].velocityX = -unitStats[entity.spriteGroup][3];
          entity.subSprites[1].velocityZ = 768;
          detachChild(entity, (byte) 1);
        }
        return;
      }
      target = entity;
      nextState = 19;
    } else {
      entity.velocityX = unitStats[entity.spriteGroup][4];
      if (entity.sequenceIndex != 3 && entity.sequenceIndex != 17 && entity.sequenceIndex != 18) {
        if (entity.sequenceIndex == 5) {
          entity.setSequence(8);
          entity.subSprites[1].setSequence(1);
          entity.subSprites[1].velocityX = -unitStats[entity.spriteGroup][3];
          entity.subSprites[1].velocityZ = 768;
          detachChild(entity, (byte) 1);
          return;
        }
        target = entity;
        nextState = 7;
      } else {
        target = entity;
        nextState = 18;
      }
    }
    target.setSequence(nextState);
  }

  /**
   * Runs the finish once, for the first racer past finishLineX. If it is the player's type and
   * beat the time stored for the slot, the new time is stored, a next slot still holding 0 (below
   * slot 12) gets 59000, and everything is saved. The celebration images are then scattered above
   * the view.
   */
  private void checkFinish(Sprite entity) {
    if (entity.pixelX > this.finishLineX && !this.raceFinished) {
      this.raceFinished = true;
      Sprite trigger = this.world.animations[17].copy();
      if (entity.spriteGroup == stage) {
        this.playerWon = true;
        if (elapsedTime < Game.getMenuInt(StageSelectScreen.pickedSlot)) {
          Game.setMenuInt(StageSelectScreen.pickedSlot, elapsedTime);
          if (StageSelectScreen.pickedSlot != 12 && Game.getMenuInt(StageSelectScreen.pickedSlot + 1) == 0) {
            Game.setMenuInt(StageSelectScreen.pickedSlot + 1, 59000);
          }
          Game.saveSlots(0);
        }
        for (int i = 0; i < this.effectImages.length; i++) {
          this.effectPositions[i][0] = GameUtil.randomInt(0, Game.viewWidth);
          this.effectPositions[i][1] = -GameUtil.randomInt(0, Game.viewHeight);
          this.effectPositions[i][3] = GameUtil.randomInt(8, 15);
        }
      }
      Sprite triggerTarget;
      int state;
      if (this.playerWon && elapsedTime < 59000) {
        triggerTarget = trigger;
        state = 0;
      } else {
        triggerTarget = trigger;
        state = 1;
      }
      triggerTarget.setSequence(state);
      trigger.setPositionXYZ(this.scrollX + hudPadding << 6, this.world.renderer.getCenterY() << 6, mapBottomY);
      // A non-zero fall speed marks the banner as still falling for updateFalling.
      trigger.velocityZ = -1;
      this.world.addSprite(trigger.groupIndex, trigger);
    }
  }

  /**
   * After a player win, moves the celebration images and deletes those that leave the sides or
   * bottom. Walking backwards keeps the indices valid while both parallel arrays shrink.
   */
  private void updateEffects() {
    if (this.exitReached && this.playerWon) {
      for (int i = this.effectPositions.length - 1; i >= 0; i--) {
        int[] effectPositions = this.effectPositions[i];
        effectPositions[0] += this.effectPositions[i][2];
        this.effectPositions[i][1] += this.effectPositions[i][3];
        if (this.effectPositions[i][0] < 0 || this.effectPositions[i][0] > Game.viewWidth || this.effectPositions[i][1] > Game.viewHeight) {
          this.effectPositions = GameUtil.insertGap(this.effectPositions, i, -1);
          Image[] images = this.effectImages;
          this.effectImages = new Image[images.length - 1];
          System.arraycopy(images, 0, this.effectImages, 0, i);
          System.arraycopy(images, i + 1, this.effectImages, i, images.length - 1 - i);
        }
      }
    }
  }

  /**
   * Stores the cell kind under the sprite in extraData[2] and sets its forward speed to
   * unitStats[0] plus a per-kind delta. With check set and the kind unchanged (and not 14) it
   * returns at once. Kind 2 makes the speed unitStats[2], except in sequence 9; kind 3 adds
   * launchVelocityX; kind 9 adds launchVelocityY; kind 14 adds 2 to the meter and throws a spark.
   * The speed is kept in sequence 14 and quartered in sequence 5.
   */
  private byte updateTile(Sprite entity, boolean check) {
    byte tile;
    if ((tile = tileAt(entity.pixelX / 16, entity.pixelY / 16)) != 14 && tile == entity.extraData[2] && check) {
      return entity.extraData[2];
    }
    entity.extraData[2] = tile;
    int speedDelta = 0;
    switch (entity.extraData[2]) {
      case 2:
        if (entity.sequenceIndex != 9) {
          speedDelta = unitStats[entity.spriteGroup][2] - unitStats[entity.spriteGroup][0];
          break;
        }
        return entity.extraData[2];
      case 3:
        speedDelta = launchVelocityX;
        break;
      case 8:
        speedDelta = 0;
        break;
      case 9:
        speedDelta = launchVelocityY;
        break;
      case 10:
      case 11:
      case 12:
        speedDelta = 0;
        break;
      case 14:
        // Meter capped at 52: 51 + 2 = 53 is cut back to 52.
        if (entity.sequenceIndex != 10 && entity.extraData[1] < 52 && (entity.extraData[1] += 2) > 52) {
          entity.extraData[1] = 52;
        }
        spawnSpark(entity);
        break;
      default:
        break;
    }
    if (entity.sequenceIndex != 14) {
      entity.velocityX = unitStats[entity.spriteGroup][0] + speedDelta;
      if (entity.sequenceIndex == 5) {
        entity.velocityX >>= 2;
      }
    }
    return entity.extraData[2];
  }

  /**
   * Applies cell effects to a racer each frame except in sequence 1. Outside sequence 10 (group 1
   * is checked even then), cells that findCellsHit reports in layer 0 for values 2 and 4 become
   * items 1 and 0 and cost 1 health. A layer-1 hit for value 8 bounces the racer: upward speed 640
   * and forward speed doubled. Outside sequence 9 it also switches to sequence 1 and drops a held
   * object, going to 8 if that object was a group-12 captor.
   */
  private void chaseTarget(Sprite entity) {
    if (entity.sequenceIndex != 1) {
      Object unused = null;
      if (entity.sequenceIndex != 10 || entity.spriteGroup == 1 && entity.sequenceIndex == 10) {
        short[][] hits;
        if ((hits = this.world.findCellsHit(entity, 0, 2, false, true)).length != 0) {
          spawnItem(hits[0][0] * 16, hits[0][1] * 16, (byte) 1);
          damageEntity(entity, 1);
        }
        short[][] hits1;
        if ((hits1 = this.world.findCellsHit(entity, 0, 4, false, true)).length != 0) {
          spawnItem(hits1[0][0] * 16, hits1[0][1] * 16, (byte) 0);
          damageEntity(entity, 1);
        }
      }
      short[][] hits2;
      if ((hits2 = this.world.findCellsHit(entity, 1, 8, false, true)).length != 0) {
        if (entity.spriteGroup == 1 && entity.sequenceIndex == 10) {
          entity.velocityX = ghostSpeed + ghostCost;
        }
        entity.velocityZ = 640;
        entity.velocityX <<= 1;
        if (entity.sequenceIndex != 9) {
          entity.setSequence(1);
          if (entity.subSprites[1] != null) {
            if (entity.subSprites[1].spriteGroup == 12) {
              entity.setSequence(8);
            }
            detachChild(entity, (byte) 1);
          }
        }
      }
    }
  }

  /**
   * Clears the map cell at pixel (x, y), and for type 0 places object 24 there. It then shows a
   * template-14 sprite playing sequence type, which updateFalling removes when its animation ends.
   */
  private void spawnItem(int x, int y, byte type) {
    this.world.placeObject(x / 16, y / 16, -1, 0);
    if (type == 0) {
      this.world.placeObject(x / 16, y / 16, 24, 0);
    }
    Sprite item;
    (item = this.world.animations[14].copy()).setSequence(type);
    item.setPositionXY(x << 6, y << 6);
    this.world.addSprite(item.groupIndex, item);
  }

  /**
   * Adds a template-15 spark with a random upward speed; updateFalling moves it and removes it
   * when its animation ends.
   */
  private void spawnSpark(Sprite entity) {
    Sprite spark = this.world.animations[15].copy();
    this.world.addSprite(spark.groupIndex, spark);
    spark.setPositionXY(entity.fixedX, entity.fixedY);
    spark.velocityZ = GameUtil.randomInt(64, 320);
  }

  /**
   * Grabs something to hold. Standing on kind 10, 11 or 13 creates an object from template 5, 7 or
   * 6; kind 13 also starts a 20-frame cooldown in extraData[5], which the AI waits on before
   * throwing. A group-10 obstacle overlapping the racer replaces that object as the target. The
   * racer then enters sequence 22 on kind 2 or 12 elsewhere, with the target in slot 1.
   */
  private void attackNearby(Sprite entity) {
    Sprite target = null;
    if (entity.extraData[2] >= 10 && entity.extraData[2] <= 13) {
      Sprite[] anims;int animIndex;
      switch (entity.extraData[2]) {
        case 10:
          anims = this.world.animations;
          animIndex = 5;
          target = anims[animIndex].copy();
          break;
        case 11:
          anims = this.world.animations;
          animIndex = 7;
          target = anims[animIndex].copy();
          break;
        case 13:
          target = this.world.animations[6].copy();
          entity.extraData[5] = 20;
          break;
        default: break;
      }
      this.world.addSprite(target.groupIndex, target);
    }
    for (int i = 0; i < this.world.spriteGroups[4].length; i++) {
      if (this.world.spriteGroups[4][i].spriteGroup == 10 && TileMap.overlaps(entity, 0, this.world.spriteGroups[4][i], 1, false)) {
        target = this.world.spriteGroups[4][i];
      }
    }
    if (target != null) {
      Sprite actor;int anim;
      if (entity.extraData[2] == 2) {
        actor = entity;anim = 22;
      } else {
        actor = entity;anim = 12;
      }
      actor.setSequence(anim);
      linkChild(entity, target, 1);
    }
  }

  /**
   * Lets go of the held object. The racer plays 13 (from 4) or 23 (from 17); the object gets a
   * ground child, a backward speed of half unitStats[3] and an upward speed of 640, and is then
   * unlinked.
   */
  private void startCharge(Sprite entity) {
    Sprite chargeTarget;int seq;
    if (entity.sequenceIndex == 4) {
      chargeTarget = entity;seq = 13;
    } else {
      chargeTarget = entity;
      seq = 23;
    }
    chargeTarget.setSequence(seq);
    entity.subSprites[1].subSprites = new Sprite[1];
    attachChild(entity.subSprites[1]);
    entity.subSprites[1].velocityX = -unitStats[entity.spriteGroup][3] >> 1;
    entity.subSprites[1].velocityZ = 640;
    detachChild(entity, (byte) 1);
  }

  /**
   * Classifies the pointer against the screen box of racer slot 0: 0 inside, 1 at or above its
   * top, 2 at or below its bottom, 3 left of it between those, -1 right of it. Above and below are
   * tested before left, so a point up and to the left counts as 1.
   */
  private byte playerRegion() {
    int left = this.world.renderer.toScreenX(this.world.spriteGroups[3][0].pixelX + this.world.spriteGroups[3][0].boundLeft);
    int top = this.world.renderer.toScreenY(this.world.spriteGroups[3][0].pixelY + this.world.spriteGroups[3][0].boundTop);
    int right = this.world.renderer.toScreenX(this.world.spriteGroups[3][0].pixelX + this.world.spriteGroups[3][0].boundLeft + this.world.spriteGroups[3][0].getBoundsWidth());
    int bottom = this.world.renderer.toScreenY(this.world.spriteGroups[3][0].pixelY + this.world.spriteGroups[3][0].boundTop + this.world.spriteGroups[3][0].getBoundsHeight());
    if (Game.getPointerLocalX() >= left && Game.getPointerLocalX() <= right && Game.getPointerLocalY() >= top && Game.getPointerLocalY() <= bottom) {
      return 0;
    }
    if (Game.getPointerLocalY() <= top) {
      return 1;
    }
    if (Game.getPointerLocalY() >= bottom) {
      return 2;
    }
    if (Game.getPointerLocalX() < left) {
      return 3;
    }
    return -1;
  }

  /**
   * True when the pointer state chosen by region (0 pressed, 1 released, 2 held or pressed, 3
   * held, all for the same input mask) matches, and the pointer lies in area dir as numbered by
   * playerRegion.
   */
  private boolean isInputRegion(byte region, byte dir) {
    switch (region) {case 0:if (Game.isPressed(134217728) && playerRegion() == dir) {return true;}break;case 1:if (Game.isReleased(134217728) && playerRegion() == dir) {return true;}break;case 2:if (Game.isHeldOrPressed(134217728) && playerRegion() == dir) {return true;}break;case 3:if (Game.isHeld(134217728) && playerRegion() == dir) {return true;}break;default:
    }
    return false;
  }

  /**
   * The player's action button. In the air (sequence 1) with a full meter of 52 it fires the
   * type's skill. Inside a launcher (sequence 15), holding pumps the launcher's power in
   * extraInts[1]: up by 500 per frame until past 20000, then down by 1000 per frame to 0, with the
   * direction kept in extraData[1]. Releasing with at least 2000 launches the racer.
   */
  private void handlePlayerFire(Sprite entity) {
    if (entity.sequenceIndex == 1 && entity.extraData[1] == 52 && (Game.isPressed(262176) || isInputRegion((byte) 0, (byte) 0))) {
      fireSkill(entity);
      if (Game.getMenuByte(1) == 10) {
        return;
      }
    } else if (entity.sequenceIndex == 15) {
      if (Game.isHeldOrPressed(262176) || isInputRegion((byte) 2, (byte) 0)) {
        entity.subSprites[1].setSequence(1);
        if (entity.subSprites[1].extraData[1] == 1) {
          entity.subSprites[1].extraInts[1] += 500;
          if (entity.subSprites[1].extraInts[1] > 20000) {
            entity.subSprites[1].extraData[1] = 2;
          }
        } else {
          entity.subSprites[1].extraInts[1] -= 1000;
          if (entity.subSprites[1].extraInts[1] <= 0) {
            entity.subSprites[1].extraData[1] = 1;
            entity.subSprites[1].extraInts[1] = 500;
          }
        }
        // Frame interval for the launcher animation in updateWalkerAt: (25000 - power) / 5000, at
        // least 1. Power 500 gives 4, so the launcher turns every 4th frame, and 20500 gives 0,
        // raised to 1.
        entity.subSprites[1].extraInts[0] = (25000 - entity.subSprites[1].extraInts[1]) / 5000;
        if (entity.subSprites[1].extraInts[0] < 1) {
          entity.subSprites[1].extraInts[0] = 1;
        }
        return;
      }
      if (Game.isReleased(262176) || isInputRegion((byte) 1, (byte) 0)) {
        if (entity.subSprites[1].extraInts[1] >= 2000) {
          entity.setSequence(11);
          // Launch speed from the power split as power / 1000 and power % 1000; 7500 becomes
          // MathUtil.toFixed(7, 500).
          entity.velocityX = MathUtil.toFixed(entity.subSprites[1].extraInts[1] / 1000, entity.subSprites[1].extraInts[1] % 1000);
          entity.visible = true;
          entity.velocityZ = 1024;
          entity.subSprites[1].setSequence(2);
          entity.subSprites[1].extraInts[1] = 0;
          // Places the racer on top of the launcher so the launch starts from its surface.
          entity.setPositionXYZ(entity.fixedX, entity.fixedY, entity.subSprites[1].fixedZ + (entity.subSprites[1].currentBoxes.getDepth(0) << 6));
          detachChild(entity, (byte) 1);
        }
      }
    }
  }

  /**
   * Ground controls for the player, called from updateActor after a move whose result carries flag
   * 32. The first input mask drops a held object from 4 or 17 when pressed, and grabs from 0 or 3
   * when held. The second mask, when held, switches between 3 and the half-speed sequence 20. When
   * pressed, it jumps from 0, throws forward from 4 or 17, wiggles against a captor in 5, or hops
   * in 9.
   */
  private void updatePlayerInput(Sprite entity) {
    if (!Game.isPressed(16400) && !isInputRegion((byte) 0, (byte) 3) || entity.sequenceIndex != 4 && entity.sequenceIndex != 17) {
      if ((Game.isHeld(16400) || isInputRegion((byte) 3, (byte) 3)) && (entity.sequenceIndex == 0 || entity.sequenceIndex == 3)) {
        attackNearby(entity);
      }
    } else {
      startCharge(entity);
      if (Game.getMenuByte(1) == 10) {

      }
    }
    if (!Game.isPressed(262176) && !isInputRegion((byte) 0, (byte) 0)) {
      if (Game.isHeld(262176) || isInputRegion((byte) 3, (byte) 0)) {
        if (entity.sequenceIndex == 3) {
          // Crawling (20) is refused while the racer overlaps an obstacle that is not on a kind-2
          // cell; the racer returns to 3 at the saved frame and full speed.
          byte savedFrame = entity.frameIndex;
          entity.setSequence(20);
          entity.drawLayer = 1;
          entity.velocityX = unitStats[entity.spriteGroup][2] >> 1;

          for (int i = 0; i < this.world.spriteGroups[4].length; i++) {
            if (tileAt(this.world.spriteGroups[4][i].pixelX / 16, this.world.spriteGroups[4][i].pixelY / 16) != 2 && TileMap.overlaps(entity, 0, this.world.spriteGroups[4][i], 1, false)) {
              entity.setSequenceFrame(3, savedFrame);
              entity.velocityX = unitStats[entity.spriteGroup][2];
              entity.drawLayer = 2;
            }
          }
        }
        if (entity.sequenceIndex == 20 && entity.extraData[2] != 2) {
          entity.setSequence(0);
          entity.drawLayer = 2;
        }
      } else if (entity.sequenceIndex == 20 && (Game.frameHeldKeys & 0x40020) == 0) {
        entity.setSequence(3);
        entity.velocityX = unitStats[entity.spriteGroup][2];
        entity.drawLayer = 2;
        for (int i = 0; i < this.world.spriteGroups[4].length; i++) {
          if (TileMap.overlaps(entity, 0, this.world.spriteGroups[4][i], 1, false)) {
            entity.setSequence(20);
            entity.drawLayer = 1;
          }
        }
      }
    } else {
      switch (entity.sequenceIndex) {case 0:entity.setSequence(1);entity.velocityZ = 640;
        if (Game.getMenuByte(1) == 10) {}break;case 4:
      case 17: {
      Sprite other;int anim;
      if (entity.sequenceIndex == 4) {
        other = entity;anim = 6;
      } else {
        other = entity;
        anim = 21;
      }
      other.setSequence(anim);
      entity.subSprites[1].subSprites = new Sprite[1];
      attachChild(entity.subSprites[1]);
      // The held object is placed just past the racer's front edge and 1280 units (20 px) above
      // it, then sent forward at unitStats[3].
      entity.subSprites[1].setPositionXYZ(entity.fixedX + (entity.currentBoxes.getX(0) + entity.currentBoxes.getWidth(0) + entity.subSprites[1].getBoundsWidth() << 6), entity.fixedY, entity.fixedZ + 1280);
      entity.subSprites[1].velocityX = unitStats[entity.spriteGroup][3];
      detachChild(entity, (byte) 1);
      if (Game.getMenuByte(1) == 10) {}

      break;
    }case 5:entity.loopFrame();entity.subSprites[1].loopFrame();entity.subSprites[1].extraInts[0] -= unitStats[entity.spriteGroup][3];
        if (entity.subSprites[1].extraInts[0] <= 0) {entity.setSequence(6);entity.subSprites[1].setSequence(1);entity.subSprites[1].velocityX = -unitStats[entity.spriteGroup][3];entity.subSprites[1].velocityZ = 768;detachChild(entity, (byte) 1);
          updateTile(entity, false);
        }
        break;case 9:entity.velocityZ = 640;
        break;}
    }
  }

  /**
   * Advances one group-4 obstacle's animation by type. Type 8 plays sequences 1 and 2 once and
   * then idles. Type 9 loops sequence 1 every extraInts[0] frames (the rate set by the launch
   * power) and plays 2 once. Type 11, once triggered, plays out and is replaced by a template-12
   * projectile with a ground child. Returns true only for that replacement, because removing the
   * obstacle shifts group 4's indices.
   */
  private boolean updateWalkerAt(int index){
    boolean moved = false;
    switch (this.world.spriteGroups[4][index].spriteGroup) {
      case 8:
        if (this.world.spriteGroups[4][index].sequenceIndex == 1 || this.world.spriteGroups[4][index].sequenceIndex == 2) {
          if (this.world.spriteGroups[4][index].nextFrame()) {
            this.world.spriteGroups[4][index].setSequence(0);
          }
          break;
        }
        break;
      case 9:
        if (this.world.spriteGroups[4][index].sequenceIndex == 1 && this.frameCount % this.world.spriteGroups[4][index].extraInts[0] == 0) {
          this.world.spriteGroups[4][index].loopFrame();
          break;
        }
        if (this.world.spriteGroups[4][index].sequenceIndex == 2 && this.world.spriteGroups[4][index].nextFrame()) {
          this.world.spriteGroups[4][index].setSequence(0);
        }
        break;
      case 11:
        if (this.world.spriteGroups[4][index].sequenceIndex == 0) {
          this.world.spriteGroups[4][index].loopFrame();
          break;
        }
        if (this.world.spriteGroups[4][index].nextFrame()) {
          Sprite shot;
          (shot = this.world.animations[12].copy()).subSprites = new Sprite[1];
          attachChild(shot);
          shot.setPositionXY(this.world.spriteGroups[4][index].fixedX, this.world.spriteGroups[4][index].fixedY);
          this.world.removeSprite(4, index);
          this.world.addSprite(shot.groupIndex, shot);
          moved = true;
        }
        break;
      default: break;
    }
    return moved;
  }
  /**
   * Ages group-9 sprites, walking backwards so removals skip nothing. Group-13 children go once
   * unlinked; 14 and 16 go after their animation; 15 moves and goes after its animation. The
   * result banner (17) falls only once the race is finished and the player's racer has left the
   * course. Also moves the celebration images.
   */
  private void updateFalling() {
    for (int i = this.world.spriteGroups[9].length - 1; i >= 0; i--) {
      switch (this.world.spriteGroups[9][i].spriteGroup) {case 13:if (this.world.spriteGroups[9][i].parent == null) {
        this.world.removeSprite(9, i);
      }break;case 14:
          if (this.world.spriteGroups[9][i].nextFrame()) {
            this.world.removeSprite(9, i);
          }break;case 15:
          this.world.spriteGroups[9][i].applyVelocity();
        if (this.world.spriteGroups[9][i].nextFrame()) {
          this.world.removeSprite(9, i);
        }break;case 16:
          if (this.world.spriteGroups[9][i].nextFrame()) {
            this.world.removeSprite(9, i);
          }break;case 17:
          if (this.raceFinished && this.exitReached) {
            if (this.world.spriteGroups[9][i].velocityZ == 0) {
              // Once the banner has settled and its animation ends, a press matched by mask -1
              // requests scene 10 with scene 1 queued behind it.
              if (this.world.spriteGroups[9][i].nextFrame() && Game.isPressed(-1)) {
                Game.requestScene(10);
                Game.pendingScene = 1;
                
              }
            } else {
              // Banner physics: gravity 1024 per frame. On reaching the ground it rebounds at half
              // its fall speed, capped at 2560 and stopped below 512, and starts a 7-frame shake
              // if none is running. Landing at -3000 rebounds at 1500.
              int newVelZ = this.world.spriteGroups[9][i].velocityZ - 1024;
              this.world.spriteGroups[9][i].velocityZ = newVelZ;
              this.world.spriteGroups[9][i].applyVelocity();
              if (this.world.spriteGroups[9][i].pixelZ < 0) {
                this.world.spriteGroups[9][i].setPositionXYZ(this.world.spriteGroups[9][i].fixedX, this.world.spriteGroups[9][i].fixedY, 0);
                this.world.spriteGroups[9][i].velocityZ = -newVelZ >> 1;
                if (this.world.spriteGroups[9][i].velocityZ > 2560) {
                  this.world.spriteGroups[9][i].velocityZ = 2560;
                }
                if (this.world.spriteGroups[9][i].velocityZ < 512) {
                  this.world.spriteGroups[9][i].velocityZ = 0;
                }
                if (this.shakeDuration == 0)
                {
                  this.shaking = true;
                  this.shakeDuration = 7;
                }
              }
            }
          }
          break;default: break;}
    }
    updateEffects();
  }
  /**
   * Moves group-5 projectiles. One that falls spawnDistance behind the player's racer is removed,
   * and the loop ends for this frame. Group-12 projectiles cycle through states: 0 waits for its
   * animation and then aims with scanTarget, 1 flies until it starts falling, and 2 drops straight
   * down. Landing resets it to 0, and touching the racer it aimed at makes it that racer's captor.
   */
  private void updateProjectiles() {
    for (int i = this.world.spriteGroups[5].length - 1; i >= 0; i--) {
      if (this.world.spriteGroups[5][i].pixelX < this.world.spriteGroups[3][0].pixelX - spawnDistance) {
        detachChild(this.world.spriteGroups[5][i], (byte) 0);
        this.world.removeSprite(5, i);
        return;
      }
      // Gravity of 128 per frame for every projectile.
      this.world.spriteGroups[5][i].velocityZ -= 128;
      if (this.world.spriteGroups[5][i].spriteGroup == 12) {
        switch (this.world.spriteGroups[5][i].sequenceIndex) {
          case 0:
            if (this.world.spriteGroups[5][i].nextFrame()) {
              this.world.spriteGroups[5][i].setSequence(1);
              scanTarget(this.world.spriteGroups[5][i]);
            }
            break;
          case 1:
            this.world.moveSpriteSimple(this.world.spriteGroups[5][i], null, false, true);
            if (this.world.spriteGroups[5][i].velocityZ < 0) {
              this.world.spriteGroups[5][i].setSequence(2);
            }
            break;
          case 2:
            this.world.spriteGroups[5][i].velocityX = 0;
            if (GameUtil.hasFlag(this.world.moveSpriteSimple(this.world.spriteGroups[5][i], null, false, true), 32)) {
              this.world.spriteGroups[5][i].setSequence(0);
              this.world.spriteGroups[5][i].velocityX = 0;
              this.world.spriteGroups[5][i].velocityY = 0;
              this.world.spriteGroups[5][i].velocityZ = 0;
              break;
            }
            if (this.world.spriteGroups[5][i].parent != null && Sprite.collidesWith(this.world.spriteGroups[5][i], 0, this.world.spriteGroups[5][i].parent, 0, false)) {
              this.world.spriteGroups[5][i].setSequence(3);
              detachChild(this.world.spriteGroups[5][i].parent, (byte) 1);
              // The captor takes the racer's slot 1, and the racer enters sequence 5 with a hold
              // of 7680 to be worked off by wiggling.
              this.world.spriteGroups[5][i].parent.subSprites[1] = this.world.spriteGroups[5][i];
              this.world.spriteGroups[5][i].parent.setSequence(5);
              this.world.spriteGroups[5][i].extraInts[0] = 7680;
              updateTile(this.world.spriteGroups[5][i].parent, false);
            }
            break;
          default:
            break;
        }
      }
    }
  }
  /**
   * Removes group-2 sprites that finished their sequence-1 animation, unlinking their slot-0 child
   * first.
   */
  private void updateMonsters() {
    for (int i = this.world.spriteGroups[2].length - 1; i >= 0; i--) {
      if (this.world.spriteGroups[2][i].sequenceIndex == 1 && this.world.spriteGroups[2][i].nextFrame()) {
        detachChild(this.world.spriteGroups[2][i], (byte) 0);
        this.world.removeSprite(2, i);
      }
    }
  }
  /**
   * Group-2 sprites fall at 128 per frame when resting free in sequence 0 or when moving backward.
   * After moving, those farther than spawnDistance ahead of or behind the player's racer are
   * removed.
   */
  private void updateEnemies() {
    updateMonsters();
    for (int i = this.world.spriteGroups[2].length - 1; i >= 0; i--) {
      if ((this.world.spriteGroups[2][i].velocityX == 0 && this.world.spriteGroups[2][i].parent == null && this.world.spriteGroups[2][i].sequenceIndex == 0) || this.world.spriteGroups[2][i].velocityX < 0) {
        this.world.spriteGroups[2][i].velocityZ -= 128;
      }
      // moveEntity returns false when it has already removed the sprite, so the same index is not
      // removed twice.
      if (moveEntity(this.world.spriteGroups[2][i], i) && (this.world.spriteGroups[2][i].pixelX > this.world.spriteGroups[3][0].pixelX + spawnDistance || this.world.spriteGroups[2][i].pixelX < this.world.spriteGroups[3][0].pixelX - spawnDistance)) {
        detachChild(this.world.spriteGroups[2][i], (byte) 0);
        this.world.removeSprite(2, i);
      }
    }
  }
  /**
   * For each group-4 obstacle: animate it; let a free, airborne group-10 one fly through
   * moveEntity, with gravity while it is not moving forward; and remove any farther than
   * spawnDistance from the player's racer. Returning early when the group changed avoids reading
   * shifted indices.
   */
  private void updateMovingEntities() {
    for (int i = this.world.spriteGroups[4].length - 1; i >= 0; i--) {
      if (updateWalkerAt(i)) return;
      if (this.world.spriteGroups[4][i].spriteGroup == 10 && this.world.spriteGroups[4][i].parent == null && this.world.spriteGroups[4][i].pixelZ > 1) {
        if (!moveEntity(this.world.spriteGroups[4][i], i)) return;
        if (this.world.spriteGroups[4][i].velocityX <= 0) {
          this.world.spriteGroups[4][i].velocityZ -= 128;
        }
      }
      if (this.world.spriteGroups[4][i].pixelX > this.world.spriteGroups[3][0].pixelX + spawnDistance || this.world.spriteGroups[4][i].pixelX < this.world.spriteGroups[3][0].pixelX - spawnDistance) {
        detachChild(this.world.spriteGroups[4][i], (byte) 0);
        this.world.removeSprite(4, i);
      }
    }
  }
  /**
   * Moves one object in its idle sequence 0 and resolves hits, returning false only when it
   * removed the sprite itself. A hit reported with flag 33 removes most types: types 6 and 10
   * leave a type-1 item, and type 7 explodes instead. If any racer is in 11 or 15, the scan
   * returns at once. Otherwise a free object hitting a racer damages it: type 5 by 1 and stops,
   * types 6 and 10 by 2, type 7 by 3 and explodes. Types 6, 7 and 10 also break kind 4 to 6 cells
   * and trigger type-11 obstacles.
   */
  private boolean moveEntity(Sprite entity, int index) {
    if (entity.sequenceIndex == 0) {
      int cellX = entity.pixelX / 16;
      int cellY = entity.pixelY / 16;
      // frontX is the leading edge of box 0 now and nextX its trailing edge after this step, so a
      // box passed entirely within one step still counts as hit. With frontX 100, width 10 and a
      // 30 px step, nextX is 120, which clears a 10 px box starting at 105.
      int frontX;int nextX = (frontX = entity.pixelX + entity.currentBoxes.getX(0) + entity.currentBoxes.getWidth(0)) - entity.currentBoxes.getWidth(0) + (entity.velocityX >> 6);
      byte tileA = tileAt(cellX, cellY);
      byte tileB = tileAt(cellX + 1, cellY);
      int moveFlag = 0;
      if (GameUtil.hasFlag(this.world.moveSpriteSimple(entity, new int[]{4}, false, true), 33)) {
        switch (entity.spriteGroup) {case 6:spawnItem(entity.pixelX, entity.pixelY, (byte) 1);detachChild(entity, (byte) 0);this.world.removeSprite(2, index);return false;case 7:
          moveFlag = 1;break;case 10:spawnItem(entity.pixelX, entity.pixelY, (byte) 1);detachChild(entity, (byte) 0);this.world.removeSprite(4, index);return false;default:detachChild(entity, (byte) 0);this.world.removeSprite(2, index);return false;}
      }
      byte scanIdx = 0;
      while (true) {
        byte scanCopy = scanIdx;
        if (scanIdx >= this.world.spriteGroups[3].length) {
          if (entity.spriteGroup == 7 || entity.spriteGroup == 10 || entity.spriteGroup == 6) {
            for (int j = 0; j < this.world.spriteGroups[4].length; j++) {
              int otherLeft = this.world.spriteGroups[4][j].pixelX + this.world.spriteGroups[4][j].currentBoxes.getX(0);
              if (TileMap.overlaps(entity, 0, this.world.spriteGroups[4][j], 1, false) || (frontX < otherLeft && nextX > otherLeft + this.world.spriteGroups[4][j].currentBoxes.getWidth(0))) {
                if (entity.spriteGroup == 7) {
                  moveFlag = 1;
                }
                if (this.world.spriteGroups[4][j].spriteGroup == 11) {
                  this.world.spriteGroups[4][j].setSequence(1);
                }
              }
            }
            if (tileA >= 4 && tileA <= 7) {
              if (entity.spriteGroup == 7) {
                moveFlag = 1;
              }

              Level level;short tx;short ty;byte sideFlag;if (tileA == 5) {level = this;tx = entity.pixelX;ty = entity.pixelY;sideFlag = 0;
                  level.spawnItem(tx, ty, sideFlag);
              } else if (tileA == 4 || tileA == 6) {
                level = this;tx = entity.pixelX;ty = entity.pixelY;sideFlag = 1;
                level.spawnItem(tx, ty, sideFlag);
              }
            }
            // The cell ahead only counts when this step carries the object into the cell beyond
            // it.
            if ((tileB == 1 || (tileB >= 4 && tileB <= 7)) && entity.pixelX + (entity.velocityX >> 6) >= (cellX + 2) * 16) {

              Level level;int tx;short ty;byte sideFlag;
              if (tileB == 5 || tileB == 15) {
                    level = this;
                    tx = (cellX + 1) * 16;
                    ty = entity.pixelY;
                    sideFlag = 0;
                    level.spawnItem(tx, ty, sideFlag);
              } else if (tileB == 4 || tileB == 6) {
                level = this;tx = (cellX + 1) * 16;ty = entity.pixelY;sideFlag = 1;
                  level.spawnItem(tx, ty, sideFlag);
              }
              if (entity.spriteGroup == 7) {
                moveFlag = 1;
              }
            }
          }
          if (moveFlag != 0) {
            clearTiles(entity, cellX, cellY);
          }
          return true;
        }
        switch (this.world.spriteGroups[3][scanCopy].sequenceIndex) {
          case 11:
          case 15:
            return true;
          default: {
            int otherX = this.world.spriteGroups[3][scanCopy].pixelX + this.world.spriteGroups[3][scanCopy].currentBoxes.getX(0);
            if (entity.parent == null && (TileMap.overlaps(entity, 0, this.world.spriteGroups[3][scanCopy], 0, false) || (frontX < otherX && nextX > otherX + this.world.spriteGroups[3][scanCopy].currentBoxes.getWidth(0) + (this.world.spriteGroups[3][scanCopy].velocityX >> 6)))) {
              Level level;Sprite other;int dir;
              switch (entity.spriteGroup) {
                case 5:
                    entity.setSequence(1);
                  entity.velocityX = 0;
                  level = this;
                  other = this.world.spriteGroups[3][scanCopy];
                  dir = 1;
                    level.damageEntity(other, dir);
                  break;
                case 6:
                case 10:
                  level = this;
                  other = this.world.spriteGroups[3][scanCopy];
                  dir = 2;
                    level.damageEntity(other, dir);
                  break;
                case 7:
                    moveFlag = 1;
                  level = this;
                  other = this.world.spriteGroups[3][scanCopy];
                  dir = 3;
                    level.damageEntity(other, dir);
                  break;
                default: break;}
            }
            scanIdx = (byte) (scanCopy + 1);
            continue;
          }
        }
      }
    }
    return true;
  }

  /**
   * Explosion of a type-7 object: it stops in sequence 1. For each cell of the 3x3 block around
   * (cellX, cellY), every racer whose position lies in that cell loses 3 health; kinds 5 and 15
   * become item 0, and kinds 4 and 6 become item 1.
   */
  private void clearTiles(Sprite entity, int cellX, int cellY) {
    entity.setSequence(1);

    entity.velocityX = 0;

    for (int dx = -1; dx < 2; dx++) {

      int dy = -1;
      while (dy < 2) {

        byte tile = tileAt(cellX + dx, cellY + dy);

        byte idx = 0;
        while (true) {
          byte idxCopy = idx;
          if (idx >= this.world.spriteGroups[3].length) {
            Level level;int px;int py;byte sideFlag;if (tile != 5 && tile != 15) {if (tile == 4 || tile == 6) {level = this;px = (cellX + dx) * 16;py = (cellY + dy) * 16;sideFlag = 1;level.spawnItem(px, py, sideFlag);}} else {level = this;px = (cellX + dx) * 16;py = (cellY + dy) * 16;sideFlag = 0;
              level.spawnItem(px, py, sideFlag);
            }dy++;break;
          }
          if (GameUtil.pointInSizedRect(this.world.spriteGroups[3][idxCopy].pixelX, this.world.spriteGroups[3][idxCopy].pixelY, (cellX + dx) * 16, (cellY + dy) * 16, 16, 16)) {
            damageEntity(this.world.spriteGroups[3][idxCopy], 3);
          }
          idx = (byte) (idxCopy + 1);
        }
      }
    }
  }

  /**
   * Aims a projectile at the nearest racer at a smaller x within 96 px across and 80 px up or
   * down. The racer's x nine frames ahead is predicted from its speed, and the flight is split
   * into nine equal steps; the throw is taken only if no step lands on a kind-1 cell. A racer at x
   * 100 moving at 320 is predicted at 100 + (320 * 9 >> 6) = 145. parent is set to the nearest
   * candidate even when its path is blocked. If nothing set a speed, the projectile lobs backwards
   * at -192.
   */
  private void scanTarget(Sprite entity) {
    int bestDist = Integer.MAX_VALUE;

    byte idx = 0;
    while (true) { byte idxCopy = idx;
      if (idx >= this.world.spriteGroups[3].length) {
        if (entity.velocityX == 0) {
          entity.velocityY = (this.world.spriteGroups[3][entity.extraData[0]].pixelY - entity.pixelY) / 9 << 6;
          entity.velocityX = -192;
          entity.velocityZ = 768;
        }
        return;
      }
      if (this.world.spriteGroups[3][idxCopy].pixelX < entity.pixelX) {
        int dxTarget = entity.pixelX - this.world.spriteGroups[3][idxCopy].pixelX;
        int dyTarget = this.world.spriteGroups[3][idxCopy].pixelY - entity.pixelY;
        int dist = MathUtil.sqrt(dxTarget * dxTarget + dyTarget * dyTarget << 6) >> 6;
        if (dxTarget < 96 && Math.abs(dyTarget) < 80 && dist < bestDist) {
          int targetX = this.world.spriteGroups[3][idxCopy].pixelX + (this.world.spriteGroups[3][idxCopy].velocityX * 9 >> 6);
          int stepY = dyTarget / 9 << 6;
          int stepX = (targetX - entity.pixelX) / 9 << 6;
          int blocked = 0;
          for (int s = 0; s < 9; s++) {
            if (blocked == 0 && tileAt((entity.fixedX + stepX * (s + 1) >> 6) / 16, (entity.fixedY + stepY * (s + 1) >> 6) / 16) == 1) {
              blocked = 1;
            }
          }
          if (blocked == 0) {
            entity.velocityX = stepX;
            entity.velocityY = stepY;
            entity.velocityZ = 768;
            }
          bestDist = dist;
          entity.parent = this.world.spriteGroups[3][idxCopy];
        }
      }
      idx = (byte) (idxCopy + 1);
    }
  }

  /**
   * Applies cell-kind changes after a move that carries flag 32. In 0, 2 or 3 the racer switches
   * to 3 on kind 2 (ground child hidden) and to 0 elsewhere. Sequence 9 off kinds 2 and 15 drops
   * its object as an item. Sequence 4 on kind 2 becomes 9 at triple unitStats[2] when holding a
   * type-6 object, and 17 otherwise; 17 off kind 2 returns to 4. Sequence 14 gains half of
   * unitStats[4] in speed each time until the speed is positive.
   */
  private void updateState(Sprite entity) {
    if (entity.sequenceIndex != 0 && entity.sequenceIndex != 3 && entity.sequenceIndex != 2) {
      if (entity.sequenceIndex == 9 && entity.extraData[2] != 2 && entity.extraData[2] != 15) {
        spawnItem(entity.subSprites[1].pixelX, entity.subSprites[1].pixelY, (byte) 1);
        detachChild(entity, (byte) 1);
        entity.setSequence(0);
        return;
      }
      if (entity.sequenceIndex == 4 && entity.extraData[2] == 2) {
        if (entity.subSprites[1].spriteGroup == 6) {
          entity.setSequence(9);
          entity.velocityX = unitStats[entity.spriteGroup][2] * 3;
          return;
        }
        entity.subSprites[0].visible = false;
        entity.setSequence(17);
        return;
      }
      if (entity.sequenceIndex == 17 && entity.extraData[2] != 2) {
        entity.subSprites[0].visible = true;
        entity.setSequence(4);
        return;
      }
      if (entity.sequenceIndex == 14 && (entity.velocityX += unitStats[entity.spriteGroup][4] >> 1) > 0) {
        entity.setSequence(0);
        updateTile(entity, false);
      }
    } else if (entity.extraData[2] == 2) {
      if (entity.sequenceIndex != 3) {
        entity.setSequence(3);
        entity.subSprites[0].visible = false;
      }
    } else if (entity.sequenceIndex != 0) {
      entity.setSequence(0);
      entity.subSprites[0].visible = true;
    }
  }
  /**
   * Moves a racer unless it is in 15 or 19, lying down (8 or 16) on the ground, or mid-swap (slot
   * 4 set). Past courseEndX it stops moving, and if it is the player's type the exit is marked and
   * the racer hidden. Sequence 11, and sequence 2 faster than batSpeed, use moveSprite; other
   * states use moveSpriteSimple. A result carrying flag 32 applies cell effects, state changes,
   * player controls and obstacle contacts; any other result goes to checkCollisions.
   */
  private boolean updateActor(Sprite entity) {
    if ((entity.sequenceIndex != 15 && entity.sequenceIndex != 19 && entity.sequenceIndex != 8 && entity.sequenceIndex != 16 && entity.subSprites[4] == null) || ((entity.sequenceIndex == 8 || entity.sequenceIndex == 16) && entity.pixelZ > 0)) {
      int moveResult = 0;
      if (entity.pixelX < courseEndX) {
        moveResult = (entity.sequenceIndex != 11 && (entity.sequenceIndex != 2 || entity.velocityX <= batSpeed)) ? this.world.moveSpriteSimple(entity, new int[]{4}, false, true) : this.world.moveSprite(entity, new int[]{4}, false);
        if (entity.fixedZ < 0) {
          entity.setPositionXYZ(entity.fixedX, entity.fixedY, 0);
        }
      } else if (entity.spriteGroup == stage) {
        this.exitReached = true;entity.visible = false;
      }
      if (GameUtil.hasFlag(moveResult, 32)) {
        if (entity.spriteGroup != 2 || entity.sequenceIndex != 10) {
          updateTile(entity,entity.sequenceIndex != 2);
        }
        updateState(entity);
        if (entity.spriteGroup == stage) {
          updatePlayerInput(entity);
        }
        for (int i = 0; i < this.world.spriteGroups[4].length; i++) {
          if (TileMap.overlaps(entity, 0, this.world.spriteGroups[4][i], 1, false)) {
            switch (this.world.spriteGroups[4][i].spriteGroup) {
              case 8:
                switch (entity.sequenceIndex) {case 0:case 4:case 6:case 7:case 12:case 13:detachChild(entity, (byte) 1);entity.setSequence(14);
                  // Knocked back off a type-8 obstacle: the speed becomes minus twice its excess
                  // over unitStats[4], so speed 300 with unitStats[4] 100 gives -400.
                  entity.velocityX = -(entity.velocityX - unitStats[entity.spriteGroup][4] << 1);
                  break;case 9:
                  entity.setPositionXYZ(entity.fixedX, entity.fixedY, this.world.spriteGroups[4][i].currentBoxes.getDepth(0));entity.velocityZ = 640;
                  damageEntity(entity, 2);
                  continue;default: continue;}
                break;
              // A type-11 obstacle is triggered into sequence 1 only while it is idle in 0; other
              // types are left alone.
              case 11:if (this.world.spriteGroups[4][i].sequenceIndex == 0) {break;}
              default:continue;
            }
            this.world.spriteGroups[4][i].setSequence(1);
          }
        }
        return false;
      }
        checkCollisions(entity);
        }
        return false;
        }
    /**
     * Contacts while airborne. Falling onto a type-8 obstacle bounces the racer at 960 and puts
     * the obstacle in sequence 2; a group-1 racer in its skill instead gets speed batSpeed and a
     * doubled bounce. Touching a free type-9 launcher puts the racer inside it: sequence 15, a
     * template-16 flash, the launcher linked in slot 1, and the racer placed on top and hidden.
     */
    private void checkCollisions(Sprite entity) {
    for (int i = 0; i < this.world.spriteGroups[4].length; i++) {
      if (TileMap.overlaps(entity, 0, this.world.spriteGroups[4][i], 1, false)) {
        if (this.world.spriteGroups[4][i].spriteGroup == 8 && entity.velocityZ < 0) {
          this.world.spriteGroups[4][i].setSequence(2);
          entity.velocityZ = 960;
          if (entity.spriteGroup == 1 && entity.sequenceIndex == 10) {
            entity.velocityX = batSpeed;
            entity.velocityZ <<= 1;
          }
        } else if (this.world.spriteGroups[4][i].spriteGroup == 9 && this.world.spriteGroups[4][i].parent == null) {
          entity.setSequence(15);
          Sprite shot;
          (shot = this.world.animations[16].copy()).setPositionXYZ(entity.fixedX, entity.fixedY, entity.fixedZ);
          this.world.addSprite(shot.groupIndex, shot);
          linkChild(entity, this.world.spriteGroups[4][i], 1);
          entity.setPositionXYZ(entity.subSprites[1].fixedX, entity.subSprites[1].fixedY, entity.subSprites[1].currentBoxes.getDepth(0) << 6);
          entity.visible = false;
        }
      }
    }
  }
  /**
   * Applies gravity of unitStats[4], then moves a copy one frame ahead and tests it against type-8
   * obstacles whose top is below the racer. On overlap, the fall speed is set to land exactly on
   * that top: a racer 30 px up over a 20 px top gets -(10 << 6) = -640.
   */
  private void applyGravity(Sprite entity){
    entity.velocityZ -= unitStats[entity.spriteGroup][4];

    Sprite probe;
    (probe = entity.copy()).setPositionXYZ(entity.fixedX + entity.velocityX, entity.fixedY + entity.velocityY, entity.fixedZ + entity.velocityZ);
    byte idx = 0;
    while (true) {
      byte idxCopy = idx;
      if (idx < this.world.spriteGroups[4].length) {
        if (this.world.spriteGroups[4][idxCopy].spriteGroup == 8 && entity.pixelZ > this.world.spriteGroups[4][idxCopy].currentBoxes.getDepth(0) && TileMap.overlaps(probe, 0, this.world.spriteGroups[4][idxCopy], 0, false)) {
          entity.velocityZ = -(entity.pixelZ - this.world.spriteGroups[4][idxCopy].currentBoxes.getDepth(0) << 6);
        }
        idx = (byte) (idxCopy + 1);
      }else return;
    }
  }
  /**
   * Per-sequence animation and follow-ups for a racer; cases that break apply state at the end,
   * the rest return. Carrying sequences keep slot 1 at an attach box (box 3 for 4 and 5, box 4 for
   * 17). One-shot moves return to 3 on kind 2 and to 0 elsewhere. A caught racer (5) loses 1
   * health every 12 frames until it drops and flings the captor.
   */
  private void updateAnimation(Sprite entity) {
    Sprite target;
    int state;
    switch (entity.sequenceIndex) {
      case 0:
        entity.loopFrame();
        if (entity.velocityX == 0) {
          updateTile(entity, false);
        }
        return;
      case 1:
        entity.nextFrame();
        if (entity.velocityZ < 0) {
          target = entity;
          state = 2;
          break;
        }
        return;
      case 2:
        entity.nextFrame();
        return;
      case 3:
        entity.loopFrame();
        return;
      case 4:
        entity.loopFrame();
        entity.subSprites[1].setPositionXYZ(entity.pixelX + entity.currentBoxes.getX(3) << 6, entity.pixelY + entity.currentBoxes.getY(3) << 6, entity.pixelZ + entity.currentBoxes.getDepth(3) + entity.subSprites[1].currentBoxes.getDepth(0) << 6);
        return;
      case 5:
        entity.subSprites[1].setPositionXYZ(entity.pixelX + entity.currentBoxes.getX(3) << 6, entity.pixelY + entity.currentBoxes.getY(3) << 6, entity.pixelZ + entity.currentBoxes.getDepth(3) + entity.subSprites[1].currentBoxes.getDepth(0) << 6);
        if (this.frameCount % 12 == 0 && --entity.extraData[0] <= 0) {
          entity.setSequence(8);
          entity.subSprites[1].setSequence(1);
          entity.subSprites[1].velocityX = -unitStats[entity.spriteGroup][3];
          entity.subSprites[1].velocityZ = 768;
          detachChild(entity, (byte) 1);
        }
        return;
      case 6:
      case 13:
      case 21:
      case 23:
        if (entity.nextFrame()) {
          if (entity.extraData[2] == 2) {
            target = entity;
            state = 3;
            break;
          }
          target = entity;
          state = 0;
          break;
        }
        return;
      case 7:
        if (entity.velocityZ < 0) {
          if (entity.nextFrame()) {
            target = entity;
            state = 2;
            break;
          }
          return;
        }
        // A grounded hit on kind 2 continues as sequence 18 from the same frame.
        if (updateTile(entity, false) == 2) {
          entity.setSequenceFrame(18, entity.frameIndex);
          return;
        }
        if (entity.nextFrame()) {
          target = entity;
          state = 0;
          break;
        }
        return;
      // Lying down (8): once the racer is grounded and the animation ends, regeneration starts
      // through extraData[3] and it stands up. Another racer that is not lying down or crawling
      // and whose box 1 meets this racer's box 2 is popped up at 384, and this racer switches to
      // 16.
      case 8:
        if (entity.pixelZ <= 1) {
          if (entity.nextFrame()) {
            entity.extraData[3] = 1;
            entity.setSequence(0);
            updateTile(entity, false);
          }
          for (byte i = 0; i < this.world.spriteGroups[3].length; i++) {
            if (this.world.spriteGroups[3][i].spriteGroup != entity.spriteGroup && this.world.spriteGroups[3][i].sequenceIndex != 8 && this.world.spriteGroups[3][i].sequenceIndex != 16
                    && this.world.spriteGroups[3][i].sequenceIndex != 20 && Sprite.collidesWith(entity, 2, this.world.spriteGroups[3][i], 1, false)) {
              entity.setSequence(16);
              this.world.spriteGroups[3][i].velocityZ = 384;
            }
          }
        }
        return;
      case 9:
        entity.subSprites[1].setPositionXYZ(entity.fixedX, entity.fixedY, entity.fixedZ);
        // Rising while the mask used for grab and drop is held turns sequence 9 into 12.
        if (entity.velocityZ > 0 && Game.isHeld(16400)) {
          target = entity;
          state = 12;
          break;
        }
        return;
      case 10:
        updateSkill(entity);
        return;
      case 11:
        if (entity.velocityZ < 0) {
          target = entity;
          state = 2;
          break;
        }
        return;
      case 12:
        entity.subSprites[1].setPositionXYZ(entity.fixedX + (entity.boundLeft + entity.getBoundsWidth() + 4 << 6), entity.fixedY, entity.subSprites[1].fixedZ + (entity.currentBoxes.getDepth(3) / 3 << 6));
        if (entity.nextFrame()) {
          target = entity;
          state = 4;
          break;
        }
        return;
      case 14:
        entity.loopFrame();
        return;
      case 15:
        entity.nextFrame();
        return;
      case 16:
        // Sequence 16 leads back into sequence 8 from frame 5.
        if (entity.nextFrame()) {
          entity.setSequenceFrame(8, 5);
        }
        return;
      case 17:
        entity.loopFrame();
        entity.subSprites[1].setPositionXYZ(entity.pixelX + entity.currentBoxes.getX(4) << 6, entity.pixelY + entity.currentBoxes.getY(4) << 6, entity.pixelZ + entity.currentBoxes.getDepth(4) + entity.subSprites[1].currentBoxes.getDepth(0) << 6);
        return;
      case 18:
        // Away from kind 2, sequence 18 switches to 7 at the same frame on kinds 3 and 8 to 14; on
        // kind 2 it plays out into 3.
        if (entity.extraData[2] != 2) {
          switch (entity.extraData[2]) {
            case 3:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
              entity.setSequenceFrame(7, entity.frameIndex);
              break;
            default:
              break;
          }
          return;
        }
        if (entity.nextFrame()) {
          entity.setSequence(3);
          updateTile(entity, false);
        }
        return;
      case 19:
        if (entity.nextFrame()) {
          entity.extraData[3] = 1;
          target = entity;
          state = 3;
          break;
        }
        return;
      case 20:
        entity.loopFrame();
        return;
      case 22:
        entity.subSprites[1].setPositionXYZ(entity.fixedX + (entity.boundLeft + entity.getBoundsWidth() + 4 << 6), entity.fixedY, entity.subSprites[1].fixedZ + (entity.currentBoxes.getDepth(4) / 3 << 6));
        if (entity.nextFrame()) {
          target = entity;
          state = 17;
          break;
        }
        return;
      default:
        return;
    }
    target.setSequence(state);
  }
  /**
   * Starts a racer's skill in sequence 10; the meter is drained later by updateSkill. Type 0
   * targets the foremost racer at index 1 or above that is ahead of it, and does nothing if there
   * is none. Type 1 jumps straight up, type 2 dashes at 1.5 times wolfSpeed, and type 3 gains
   * speed from its height. Type 4 swaps with the nearest racer ahead within attackRange that is
   * not in sequence 10, hiding both and linking them through slot 4.
   */
  private void fireSkill(Sprite entity) {
    switch (entity.spriteGroup) {
      case 0: {
        this.leadIndex = 0;
        short leadX = entity.pixelX;
        for (byte i = 1; i < this.world.spriteGroups[3].length; i++) {
          if (this.world.spriteGroups[3][i].pixelX > leadX) {
            this.leadIndex = i;
            leadX = this.world.spriteGroups[3][i].pixelX;
          }
        }
        if (this.leadIndex != 0) {
          entity.setSequence(10);
          entity.velocityZ = 0;
        }
        return;
      }
      case 1:
        entity.setSequence(10);
        entity.velocityX = 0;
        entity.velocityZ = 640;
        return;
      case 2:
        entity.setSequence(10);
        entity.velocityX = wolfSpeed + (wolfSpeed >> 1);
        entity.velocityY = 0;
        return;
      case 3:
        entity.setSequence(10);
        entity.velocityY = 0;
        entity.velocityX += entity.fixedZ >> 3;
        return;
      case 4: {
        int bestDist = Integer.MAX_VALUE;
        Sprite nearest = null;
        for (byte i = 0; i < this.world.spriteGroups[3].length; i++) {
          if (this.world.spriteGroups[3][i].pixelX > entity.pixelX && this.world.spriteGroups[3][i].sequenceIndex != 10) {
            int dx = this.world.spriteGroups[3][i].pixelX - entity.pixelX;
            int dy = this.world.spriteGroups[3][i].pixelY - entity.pixelY;
            int dist;
            if ((dist = MathUtil.sqrt(dx * dx + dy * dy << 6) >> 6) < bestDist) {
              bestDist = dist;
              nearest = this.world.spriteGroups[3][i];
            }
          }
        }
        if (nearest != null && nearest.pixelX - entity.pixelX <= attackRange) {
          Sprite flash = this.world.animations[16].copy();
          Sprite otherFlash = this.world.animations[16].copy();
          entity.setSequence(10);
          entity.subSprites[4] = nearest;
          nearest.subSprites[4] = entity;
          entity.visible = false;
          nearest.visible = false;
          // The partner's sequence is stored so the swapping racer can take it on when the swap
          // ends.
          this.lastBossState = nearest.sequenceIndex;
          flash.setPositionXYZ(entity.fixedX, entity.fixedY, entity.fixedZ);
          otherFlash.setPositionXYZ(nearest.fixedX, nearest.fixedY, nearest.fixedZ);
          this.world.addSprite(flash.groupIndex, flash);
          this.world.addSprite(otherFlash.groupIndex, otherFlash);
        }
        return;
      }
      default:
        break;
    }
  }
  /**
   * Runs the active skill each frame and, where a case breaks, applies the closing sequence.
   */
  private void updateSkill(Sprite entity) {
    Sprite target;
    byte state;
    switch (entity.spriteGroup) {
      // Type 0 drains the meter by 1 per frame while chasing the lead: x speed is dx / 4, or 640
      // when dx exceeds 640, and y speed is clamped to ±320. Reaching the lead's front edge, or a
      // press of the grab mask, hits the lead for 2 and ends in sequence 2.
      case 0: {
        Sprite lead = this.world.spriteGroups[3][this.leadIndex];
        if (entity.extraData[1] <= 0) {
          entity.extraData[1] = 0;
          entity.setSequence(2);
        }
        if (entity.pixelX + entity.currentBoxes.getX(0) + entity.currentBoxes.getWidth(0) > lead.pixelX + lead.currentBoxes.getX(0) || Game.isPressed(16400)) {
          entity.setSequence(2);
          damageEntity(lead, 2);
        }
        if (--entity.extraData[1] > 0) {
          entity.loopFrame();
          int dx = lead.fixedX - entity.fixedX;
          int dy = lead.fixedY - entity.fixedY;
          if (dx > 640) {
            entity.velocityX = 640;
          } else {
            entity.velocityX = dx >> 2;
          }
          if (dy > 320) {
            entity.velocityY = 320;
            return;
          }
          if (dy < -320) {
            entity.velocityY = -320;
            return;
          }
          entity.velocityY = dy;
        }
        return;
      }
      case 1:
        // Type 1 on landing shakes the screen for 5 frames, empties its meter, and puts every
        // racer in a listed running, carrying or hit state into 8, dropping what it held. While
        // falling, a height unchanged since the previous frame means it is resting on something,
        // and the skill ends.
        if (entity.pixelZ <= 1) {
          updateTile(entity, false);
          this.shaking = true;
          this.shakeDuration = 5;
          entity.extraData[1] = 0;
          for (byte i = 0; i < this.world.spriteGroups[3].length; i++) {
            switch (this.world.spriteGroups[3][i].sequenceIndex) {
              case 0:
              case 4:
              case 5:
              case 6:
              case 7:
              case 12:
              case 13:
              case 14:
                this.world.spriteGroups[3][i].setSequence(8);
                detachChild(this.world.spriteGroups[3][i], (byte) 1);
                break;
              default:
                break;
            }
          }
          target = entity;
          state = 0;
          break;
        }
        if (entity.velocityZ < 0) {
          if (this.lastSpawnKey != entity.pixelZ) {
            this.lastSpawnKey = entity.pixelZ;
            return;
          }
          entity.setSequence(0);
          updateTile(entity, false);
          return;
        }
        if (entity.velocityZ == 0) {
          entity.setSequence(0);
          updateTile(entity, false);
        }
        return;
      case 2:
        // Type 2 drains 2 per frame. It breaks kind 4 and 5 cells into items, hops on kind 15, and
        // hits every other racer it touches (not in 11 or 15) for 1 per frame.
        if ((entity.extraData[1] -= 2) > 0) {
          entity.loopFrame();
          switch (tileAt(entity.pixelX / 16, entity.pixelY / 16)) {
            case 4:
              spawnItem(entity.pixelX, entity.pixelY, (byte) 1);
              break;
            case 5:
              spawnItem(entity.pixelX, entity.pixelY, (byte) 0);
              break;
            case 15:
              entity.velocityZ = 640;
              break;
            default:
              break;
          }
          for (byte i = 0; i < this.world.spriteGroups[3].length; i++) {
            if (entity.spriteGroup != this.world.spriteGroups[3][i].spriteGroup && this.world.spriteGroups[3][i].sequenceIndex != 15 && this.world.spriteGroups[3][i].sequenceIndex != 11
                    && Sprite.collidesWith(entity, 0, this.world.spriteGroups[3][i], 0, false)) {
              damageEntity(this.world.spriteGroups[3][i], 1);
            }
          }
          return;
        }
        entity.extraData[1] = 0;
        entity.setSequence(0);
        updateTile(entity, false);
        return;
      case 3:
        // Type 3 drains 3 per frame, then goes to sequence 2.
        if ((entity.extraData[1] -= 3) > 0) {
          entity.loopFrame();
          return;
        }
        entity.extraData[1] = 0;
        target = entity;
        state = 2;
        break;
      case 4:
        if (entity.nextFrame()) {
          // swap places with the linked racer
          int ownX = entity.pixelX / 16 * 16 + 8 << 6;
          // The own position is snapped to a cell centre before the exchange, so pixel x 37
          // becomes 32 + 8 = 40.
          int ownY = entity.pixelY / 16 * 16 + 8 << 6;
          int ownZ = entity.fixedZ;
          int ownVelX = entity.velocityX;
          int ownVelY = entity.velocityY;
          int ownVelZ = entity.velocityZ;
          entity.setPositionXYZ(entity.subSprites[4].pixelX / 16 * 16 + 8 << 6, entity.subSprites[4].pixelY / 16 * 16 + 8 << 6, entity.subSprites[4].fixedZ);
          entity.velocityX = entity.subSprites[4].velocityX;
          entity.velocityY = entity.subSprites[4].velocityY;
          entity.extraData[1] = 0;
          if (entity.subSprites[4].subSprites[1] != null) {
            linkChild(entity, entity.subSprites[4].subSprites[1], 1);
            detachChild(entity.subSprites[1], (byte) 1);
          }
          entity.subSprites[4].setPositionXYZ(ownX, ownY, ownZ);
          entity.subSprites[4].velocityX = ownVelX;
          entity.subSprites[4].velocityY = ownVelY;
          entity.subSprites[4].velocityZ = ownVelZ;
          entity.subSprites[4].setSequence(2);
          entity.subSprites[4].visible = true;
          entity.visible = true;
          entity.subSprites[4].subSprites[4] = null;
          entity.subSprites[4] = null;
          target = entity;
          state = this.lastBossState;
          break;
        }
        return;
      default:
        return;
    }
    target.setSequence(state);
  }
  /**
   * Cell kind at grid (x, y); anything outside the grid reads as 0.
   */
  private byte tileAt(int x, int y) {
    if (x >= 0 && x < this.world.gridCountH && y >= 0 && y < this.world.gridCountV) {
      return (byte) this.world.getCellKind(x, y);
    }
    return 0;
  }
  /**
   * Percentage roll: 0 or less gives false, 100 or more gives true, and anything between is
   * compared with GameUtil.randomInt(0, 100).
   */
  public static boolean chance(int percent) {
    if (percent <= 0) {
      return false;
    }
    if (percent >= 100) {
      return true;
    }
    if (percent >= GameUtil.randomInt(0, 100)) {
      return true;
    }
    return false;
  }
  // returns 1048576 / 2097152 when the lane directly above / below is blocked
  private int scoreLane(Sprite entity, int laneOffset, int bestScore) {
    // Scores the lane laneOffset rows away over four cells starting at the racer's column. It
    // starts at 100, and lower is better. The method also records the most valuable obstacle seen
    // as the AI's target point.
    int row = (entity.pixelY + laneOffset * 16) / 16;
    int score = 100;
    for (byte step = 0; step < 4; step++) {
      int col = (entity.pixelX + step * 16) / 16;
      byte tile = tileAt(col, row);
      if (laneOffset == -1 && step == 0 && tile == 1) {
        return 1048576;
      }
      if (laneOffset == 1 && step == 0 && tile == 1) {
        return 2097152;
      }
      // Kinds 10 to 12 score like 8, and kind 2 scores like 9 while holding a type-6 object.
      if (tile >= 10 && tile < 13) {
        tile = 8;
      } else if (tile == 2 && entity.subSprites[1] != null && entity.subSprites[1].spriteGroup == 6) {
        tile = 9;
      }
      for (byte i = 0; i < this.world.spriteGroups[4].length; i++) {
        // An obstacle in the cell replaces the cell's value with its extraData[0], or with 1 when
        // the racer is on kind 2 and this cell is not. The highest such value seen becomes the
        // target point in extraInts[2] and extraInts[3], with the value kept in extraData[4].
        if (GameUtil.pointInSizedRect(this.world.spriteGroups[4][i].pixelX, this.world.spriteGroups[4][i].pixelY, col * 16, row * 16, 16, 16)
                && (tile = entity.extraData[2] == 2 && tile != 2 ? (byte) 1 : this.world.spriteGroups[4][i].extraData[0]) > entity.extraData[4]) {
          entity.extraInts[2] = col * 16 + 8;
          entity.extraInts[3] = row * 16 + 8;
          entity.extraData[4] = tile;
        }
      }
      // For lanes two or more rows away, a kind-1 cell in the adjacent row on that side blocks the
      // first step.
      if (step == 0 && (laneOffset < -1 || laneOffset > 1)) {
        int side = laneOffset < -1 ? -1 : 1;
        if (tileAt(col, (entity.pixelY + side * 16) / 16) == 1) {
          tile = 1;
        }
      }
      // Blocking cells add 30 minus twice their distance, so step 0 adds 30 and step 3 adds 24.
      // Other cells after the first subtract their value, plus 8 more on kind 2 while holding a
      // type-6 object.
      if (tile == 1) {
        score += 30 - (step << 1);
      } else if (step != 0) {
        score -= tile;
        if (entity.subSprites[1] != null && entity.subSprites[1].spriteGroup == 6 && tile == 2) {
          score -= 8;
        }
      }
    }
    // Keeps the old best unless this lane scores lower. On a tie lane 0 wins, and other lanes win
    // 30% of the time. A winning lane stores its row in extraInts[1].
    if (score >= bestScore && (score != bestScore || (laneOffset == 0 || !chance(30)) && laneOffset != 0)) {
      return bestScore;
    }
    entity.extraInts[1] = row;
    return score;
  }
  /**
   * Chooses the lane an AI racer heads for. The search covers (3 + extra) >> 1 - 1 rows each way:
   * 3 when blocked; otherwise 2 with chance unitLimits[2] / 2, 1 with chance unitLimits[2], and
   * only the current row if both rolls fail. Upward lanes are tried outward until the row just
   * above is solid, then downward ones likewise. The next plan happens 16 px ahead.
   */
  private void planRoute(Sprite entity, boolean blocked) {
    int bestScore = 100;
    int stopFlags = 0;
    int extraLanes = 0;
    if (blocked) {
      extraLanes = 6;
    } else if (chance(unitLimits[entity.spriteGroup][2] >> 1)) {
      extraLanes = 4;
    } else if (chance(unitLimits[entity.spriteGroup][2])) {
      extraLanes = 2;
    }
    int range = 3 + extraLanes >> 1;
    for (int lane = 0; lane > -range; lane--) {
      if ((stopFlags & 0x100000) == 0) {
        int score;
        if ((score = scoreLane(entity, lane, bestScore)) != 1048576) {
          bestScore = score;
        } else {
          stopFlags |= 0x100000;
        }
      }
    }
    for (int lane = 1; lane < range; lane++) {
      if ((stopFlags & 0x200000) == 0) {
        int score;
        if ((score = scoreLane(entity, lane, bestScore)) != 2097152) {
          bestScore = score;
        } else {
          stopFlags |= 0x200000;
        }
      }
    }
    entity.extraInts[0] = entity.pixelX + 16;
  }
  /**
   * AI steering. It runs the state logic, replans on passing extraInts[0] and checks obstacles. It
   * then returns -1, 0 or 1 to move toward the centre of row extraInts[1] (row 3 gives centre 56);
   * when one more step of unitStats[1] would pass that centre, it snaps onto it and returns 0.
   */
  private int moveCharacter(Sprite entity) {
    updateAi(entity);
    if (entity.pixelX >= entity.extraInts[0]) {
      planRoute(entity, false);
    }
    avoidObstacles(entity);
    int laneY = entity.extraInts[1] * 16 + 8;
    if (entity.pixelY < laneY) {
      if (entity.fixedY + unitStats[entity.spriteGroup][1] > laneY << 6) {
        entity.setPositionXYZ(entity.fixedX, laneY << 6, entity.fixedZ);
        return 0;
      }
      return 1;
    }
    if (entity.pixelY > laneY) {
      if (entity.fixedY - unitStats[entity.spriteGroup][1] < laneY << 6) {
        entity.setPositionXYZ(entity.fixedX, laneY << 6, entity.fixedZ);
        return 0;
      }
      return -1;
    }
    return 0;
  }
  /**
   * Per-state AI decisions for racers other than slot 0, run before their steering is applied.
   */
  private void updateAi(Sprite entity) {
    switch (entity.sequenceIndex) {
      case 0: {
        if (tryUseSkill(entity)) {
          return;
        }
        int cellX = entity.pixelX / 16;
        int cellY = entity.pixelY / 16;
        byte tile = tileAt(cellX, cellY);
        byte nextTile = tileAt(cellX + 1, cellY);
        // Estimated landing x of a jump: a jump starts at upward speed 640 and gravity removes
        // unitStats[4] per frame, so the racer rises 640 / unitStats[4] frames and falls as many
        // more.
        int lookX = entity.fixedX + entity.velocityX * (640 / unitStats[entity.spriteGroup][4] * 2) >> 6;
        int stepDown = 0;
        int lowerAhead = 0;
        if (entity.fixedX + entity.velocityX >> 6 > (cellX + 1) * 16 && nextTile < tile) {
          stepDown = 1;
        }
        for (byte ahead = 2; ahead <= 3; ahead++) {
          if (tileAt(cellX + ahead, cellY) < tile) {
            lowerAhead++;
          }
        }
        byte landingTile = tileAt((lookX - 32) / 16, cellY);
        Sprite probe;
        (probe = entity.copy()).setPositionXYZ(entity.fixedX + entity.velocityX, entity.fixedY + entity.velocityY, entity.fixedZ + entity.velocityZ);
        // Jumps when: the landing point is within 8 px past the target x; the cell 32 px before
        // the landing point is kind 4 to 6, unless both cells two and three ahead are lower kinds;
        // this step enters a lower next cell of kind 4 to 6; or a one-frame probe meets layer 6.
        // Type 3 with a full meter fires its skill on the jump.
        if (lookX >= entity.extraInts[2] && lookX < entity.extraInts[2] + 8 || lowerAhead != 2 && landingTile >= 4 && landingTile <= 6
                || stepDown != 0 && nextTile >= 4 && nextTile <= 6 || this.world.overlapsLayer(probe, 0, 6, false)) {
          entity.velocityZ = 640;
          entity.setSequence(1);
          if (entity.spriteGroup == 3 && entity.extraData[1] == 52) {
            fireSkill(entity);
          }
        }
        // Tries to grab when any racer is ahead in the same row within spawnDistance, or when the
        // racer stands on kind 11 or 13.
        for (byte i = 0; i < this.world.spriteGroups[3].length; i++) {
          if (this.world.spriteGroups[3][i].pixelX + this.world.spriteGroups[3][i].boundLeft > entity.pixelX + entity.boundLeft + entity.getBoundsWidth()
                  && this.world.spriteGroups[3][i].pixelX < entity.pixelX + spawnDistance && this.world.spriteGroups[3][i].pixelY / 16 == entity.pixelY / 16
                  || entity.extraData[2] == 13 || entity.extraData[2] == 11) {
            attackNearby(entity);
          }
        }
        return;
      }
      // Sequences 3 and 20 choose between full and half unitStats[2]. The racer is slowed when an
      // obstacle in the same row moves forward and reaches its front, when an obstacle sits in the
      // cell ahead and that cell is kind 2, or when it overlaps one. The frame index is carried
      // across the switch.
      case 3:
      case 20: {
        int slowed = 0;
        int onObject = 0;
        int frontCol = entity.pixelX / 16 + 1;
        int areaHeight = 16 + entity.currentBoxes.getHeight(0);
        int areaTop = entity.pixelY + 8 - (entity.currentBoxes.getHeight(0) >> 1);
        byte frontTile = tileAt(frontCol, entity.pixelY / 16);
        byte slowFrame = 0;
        byte walkFrame = 0;
        if (entity.sequenceIndex == 3) {
          walkFrame = entity.frameIndex;
        } else {
          slowFrame = entity.frameIndex;
        }
        for (int i = 0; i < this.world.spriteGroups[4].length; i++) {
          if (this.world.spriteGroups[4][i].pixelY / 16 == entity.pixelY / 16 && this.world.spriteGroups[4][i].velocityX > 0
                  && this.world.spriteGroups[4][i].pixelX + this.world.spriteGroups[4][i].boundLeft <= entity.pixelX + entity.getBoundsWidth()
                  || GameUtil.pointInSizedRect(this.world.spriteGroups[4][i].pixelX, this.world.spriteGroups[4][i].pixelY, frontCol * 16, areaTop, 16, areaHeight) && frontTile == 2) {
            slowed = 1;
          }
          entity.setSequence(3);
          if (TileMap.overlaps(entity, 0, this.world.spriteGroups[4][i], 0, false)) {
            onObject = 1;
            slowed = 1;
          }
          if (slowed != 0 && tileAt(this.world.spriteGroups[4][i].pixelX / 16, this.world.spriteGroups[4][i].pixelY / 16) != 2
                  && TileMap.overlaps(entity, 0, this.world.spriteGroups[4][i], 0, false)) {
            entity.setSequenceFrame(3, walkFrame);
          }
        }
        if (slowed != 0) {
          entity.setSequenceFrame(20, slowFrame);
          entity.drawLayer = 1;
          entity.velocityX = unitStats[entity.spriteGroup][2] >> 1;
        } else {
          entity.setSequenceFrame(3, walkFrame);
          entity.drawLayer = 2;
          entity.velocityX = unitStats[entity.spriteGroup][2];
        }
        for (byte i = 0; i < this.world.spriteGroups[3].length; i++) {
          if (this.world.spriteGroups[3][i].pixelX > entity.pixelX && this.world.spriteGroups[3][i].pixelX < entity.pixelX + spawnDistance
                  && this.world.spriteGroups[3][i].pixelY / 16 == entity.pixelY / 16) {
            attackNearby(entity);
          }
        }
        // Leaves for sequence 0 once it is off kind 2 and not on an obstacle.
        if (updateTile(entity, false) != 2 && onObject == 0) {
          entity.setSequence(0);
          entity.drawLayer = 2;
        }
        return;
      }
      case 4:
        // Holding an object, the AI waits for the extraData[5] cooldown to reach 0, then throws it
        // forward; it is unlinked after the switch.
        if (entity.extraData[5] == 0) {
          entity.setSequence(6);
          entity.subSprites[1].setPositionXYZ(entity.fixedX + (entity.currentBoxes.getX(0) + entity.currentBoxes.getWidth(0) + entity.subSprites[1].getBoundsWidth() << 6), entity.fixedY, entity.fixedZ + 1280);
          entity.subSprites[1].velocityX = unitStats[entity.spriteGroup][3];
          break;
        }
        return;
      case 5:
        // A caught AI racer wiggles every third frame, with the same effect as one player press.
        if (this.frameCount % 3 == 0) {
          entity.loopFrame();
          entity.subSprites[1].loopFrame();
          entity.subSprites[1].extraInts[0] -= unitStats[entity.spriteGroup][3];
          if (entity.subSprites[1].extraInts[0] <= 0) {
            entity.setSequence(6);
            entity.subSprites[1].setSequence(1);
            entity.subSprites[1].velocityX = -unitStats[entity.spriteGroup][3];
            entity.subSprites[1].velocityZ = 768;
            detachChild(entity, (byte) 1);
            updateTile(entity, false);
            return;
          }
        }
        return;
      case 15:
        // In a launcher the AI charges 500 per frame and launches at exactly 20000, which takes 40
        // frames from zero and gives speed MathUtil.toFixed(20, 0).
        entity.subSprites[1].setSequence(1);
        entity.subSprites[1].extraInts[1] += 500;
        entity.subSprites[1].extraInts[0] = (25000 - entity.subSprites[1].extraInts[1]) / 5000;
        if (entity.subSprites[1].extraInts[0] < 1) {
          entity.subSprites[1].extraInts[0] = 1;
        }
        if (entity.subSprites[1].extraInts[1] == 20000) {
          entity.setSequence(11);
          entity.velocityX = MathUtil.toFixed(entity.subSprites[1].extraInts[1] / 1000, entity.subSprites[1].extraInts[1] % 1000);
          entity.visible = true;
          entity.velocityZ = 1024;
          entity.subSprites[1].setSequence(2);
          entity.subSprites[1].extraInts[1] = 0;
          entity.setPositionXYZ(entity.fixedX, entity.fixedY, entity.subSprites[1].fixedZ + (entity.subSprites[1].currentBoxes.getDepth(0) << 6));
          break;
        }
        return;
      default:
        return;
    }
    // Reached only through break, so both the throw and the launch end with slot 1 unlinked.
    detachChild(entity, (byte) 1);
  }
  /**
   * Fires an AI skill when the meter is full and the type's condition holds. Types 0 and 1 need a
   * racer at least 16 px ahead and short of the finish line. Type 2 always fires. Type 4 needs
   * such a racer within attackRange that is in none of the listed states. Type 3 is not handled
   * here; it fires on a jump in updateAi.
   */
  private boolean tryUseSkill(Sprite entity) {
    if (entity.extraData[1] == 52) {
      int useSkill = 0;
      switch (entity.spriteGroup) {
        case 0:
        case 1:
          for (byte i = 0; i < this.world.spriteGroups[3].length; i++) {
            if (this.world.spriteGroups[3][i].pixelX >= entity.pixelX + 16 && this.world.spriteGroups[3][i].pixelX < this.finishLineX) {
              useSkill = 1;
            }
          }
          break;
        case 2:
          useSkill = 1;
          break;
        case 4:
          for (byte i = 0; i < this.world.spriteGroups[3].length; i++) {
            if (this.world.spriteGroups[3][i].pixelX >= entity.pixelX + 16 && this.world.spriteGroups[3][i].pixelX < entity.pixelX + attackRange
                    && this.world.spriteGroups[3][i].pixelX < this.finishLineX) {
              switch (this.world.spriteGroups[3][i].sequenceIndex) {
                case 5:
                case 7:
                case 8:
                case 10:
                case 15:
                case 16:
                case 18:
                case 19:
                  break;
                default:
                  useSkill = 1;
                  break;
              }
            }
          }
          break;
        default:
          break;
      }
      if (useSkill != 0) {
        fireSkill(entity);
        return true;
      }
    }
    return false;
  }
  /**
   * A group-4 obstacle touching the racer, or sitting in the next cell, makes a sequence-0 racer
   * jump and a sequence-3 racer replan. A solid cell ahead while not moving sideways forces a
   * wider replan.
   */
  private void avoidObstacles(Sprite entity) {
    byte frontTile = tileAt((entity.pixelX + 16) / 16, entity.pixelY / 16);
    if (entity.sequenceIndex == 0 || entity.sequenceIndex == 3) {
      for (byte i = 0; i < this.world.spriteGroups[4].length; i++) {
        if (TileMap.overlaps(entity, 0, this.world.spriteGroups[4][i], 1, false)
                || GameUtil.pointInSizedRect(this.world.spriteGroups[4][i].pixelX, this.world.spriteGroups[4][i].pixelY, entity.pixelX / 16 * 16 + 16, entity.pixelY / 16 * 16, 16, 16)) {
          if (entity.sequenceIndex == 0) {
            entity.velocityZ = 640;
            entity.setSequence(1);
          } else if (entity.sequenceIndex == 3) {
            planRoute(entity, false);
          }
        }
      }
    }
    if (entity.velocityY == 0 && frontTile == 1) {
      planRoute(entity, true);
    }
  }
  /**
   * Shifts the renderer vertically by 12 and -12 on alternating frames for shakeDuration - 1
   * frames, then clears the shake. A duration of 5 shifts on timer values 1 to 4 and resets on 5.
   */
  private void updateShake(){
    if (this.shakeDuration > 0) {
      this.shakeTimer++;
      if (this.shakeTimer < this.shakeDuration) {
        Level level;int value;
        if(this.shakeValue == 0 || this.shakeValue == -12){
          level = this;value = 12;
          level.shakeValue = value;
        }
        else if(this.shakeValue == 12){
          level = this;value = -12;
          level.shakeValue = value;
        }
        this.world.renderer.translate(0, this.shakeValue);
      } else {
        this.shaking = false;
        this.shakeTimer = 0;
        this.shakeDuration = 0;
        this.shakeValue = 0;
      }
    }
  }
  /**
   * Keeps a sprite's slot-0 child at ground level. The child plays sequence 1 while the sprite is
   * more than 20 px up and 0 otherwise. Its height is the surface of the map cell under the sprite
   * (z plus depth of the cell kind in its sprite set), or the top of a group-4 obstacle it
   * overlaps. Sprites outside the grid are skipped so the cell lookups stay in range.
   */
  private void updateParent(Sprite entity) {
    if (entity.subSprites != null) {
      int cellX = entity.pixelX / 16;
      int cellY = entity.pixelY / 16;
      if (cellX < 0 || cellX >= this.world.gridCountH || cellY < 0 || cellY >= this.world.gridCountV) {
        return;
      }
        Sprite parentSprite;int anim;
      if (entity.pixelZ > 20 && entity.subSprites[0].sequenceIndex != 1) {
        parentSprite = entity.subSprites[0];anim = 1;
        parentSprite.setSequence(anim);
      } else if (entity.pixelZ <= 20 && entity.subSprites[0].sequenceIndex != 0) {
        parentSprite = entity.subSprites[0];anim = 0;
        parentSprite.setSequence(anim);
      }
      entity.subSprites[0].setPositionXYZ(entity.fixedX, entity.fixedY, this.world.spriteSets[this.world.getCellVariant(cellX, cellY)].getZ(this.world.getCellKind(cellX, cellY)) +
              this.world.spriteSets[this.world.getCellVariant(cellX, cellY)].getDepth(this.world.getCellKind(cellX, cellY)) << 6);
      for (int i = 0; i < this.world.spriteGroups[4].length; i++) {
        if (TileMap.overlaps(entity.subSprites[0], 0, this.world.spriteGroups[4][i], 0, false)) {
          entity.subSprites[0].setPositionXYZ(entity.fixedX, entity.fixedY, this.world.spriteGroups[4][i].fixedZ + (this.world.spriteGroups[4][i].currentBoxes.getDepth(0) << 6));
        }
      }
    }
  }
  /**
   * Updates the ground children of racers, projectiles, obstacles and group-2 sprites, in that
   * order, after all have moved.
   */
  private void updateAllEntities() {
    byte idx = 0;
    while (true) {
      byte idxCopy = idx;
      if (idx >= this.world.spriteGroups[3].length) {
        byte i5 = 0;
        while (true) {
          byte i5Copy = i5;
          if (i5 >= this.world.spriteGroups[5].length) {
            byte i6 = 0;
            while (true) {
              byte i6Copy = i6;
              if (i6 >= this.world.spriteGroups[4].length) {
                byte i7 = 0;
                while (true) {
                  byte i7Copy = i7;
                  if (i7 >= this.world.spriteGroups[2].length) {
                    return;
                  }
                  updateParent(this.world.spriteGroups[2][i7Copy]);
                  i7 = (byte) (i7Copy + 1);
                }
              }
              updateParent(this.world.spriteGroups[4][i6Copy]);
              i6 = (byte) (i6Copy + 1);
            }
          }
          updateParent(this.world.spriteGroups[5][i5Copy]);
          i5 = (byte) (i5Copy + 1);
        }
      }
      updateParent(this.world.spriteGroups[3][idxCopy]);
      idx = (byte) (idxCopy + 1);
    }
  }
  /**
   * Per-frame racer update, frozen while countFont exists. Racers run from the last index down to
   * 0. Slot 0 steers from input (up -1, down +1, both 0); the others steer through moveCharacter.
   * Each then gets, in order: cooldown, meter and regeneration ticks, gravity, sideways speed,
   * cell effects, movement, speed streaks, animation and the finish check.
   */
  private void updateRacers(){
    if (this.countFont != null) return;
    for (int i = this.world.spriteGroups[3].length - 1; i >= 0; i--) {
      int moveDir;
      if (i == 0) {
        moveDir = ((Game.isHeld(4100) || isInputRegion((byte) 3, (byte) 1)) ? -1 : 0) + ((Game.isHeld(8448) || isInputRegion((byte) 3, (byte) 2)) ? 1 : 0);
        handlePlayerFire(this.world.spriteGroups[3][i]);
      }else{
        moveDir = moveCharacter(this.world.spriteGroups[3][i]);
      }
      if (this.world.spriteGroups[3][i].extraData[5] > 0) this.world.spriteGroups[3][i].extraData[5]--;
      switch (this.world.spriteGroups[3][i].sequenceIndex) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
        case 9:
        case 11:
        case 12:
        case 13:
        case 14:
        case 17:
        case 21:
        case 22:
        case 23:
          // The meter gains unitLimits[1] every 10th frame in these states, capped at 52.
          if (this.frameCount % 10 == 0 && this.world.spriteGroups[3][i].extraData[1] < 52 && (this.world.spriteGroups[3][i].extraData[1] += unitLimits[this.world.spriteGroups[3][i].spriteGroup][1]) > 52) {
            this.world.spriteGroups[3][i].extraData[1] = 52;
          }
        default: break;}
      // Regeneration after lying down: +1 health per frame until it exceeds unitLimits[0], then it
      // is clamped and stopped. With a maximum of 3, going from 0 takes 4 frames.
      if (this.world.spriteGroups[3][i].extraData[3] == 1 && ++this.world.spriteGroups[3][i].extraData[0] > unitLimits[this.world.spriteGroups[3][i].spriteGroup][0]) {
        this.world.spriteGroups[3][i].extraData[0] = unitLimits[this.world.spriteGroups[3][i].spriteGroup][0];
        this.world.spriteGroups[3][i].extraData[3] = 0;
      }
      boolean normal = true;
      // During a skill (10), normal gravity is replaced: group 1 falls at twice unitStats[4],
      // group 2 at once, group 3 at half, and groups 0 and 4 get none. Only group 3 keeps sideways
      // steering.
      if (this.world.spriteGroups[3][i].sequenceIndex != 10){
        applyGravity(this.world.spriteGroups[3][i]);
      }else{
        switch (this.world.spriteGroups[3][i].spriteGroup) {
          case 1: this.world.spriteGroups[3][i].velocityZ -= unitStats[this.world.spriteGroups[3][i].spriteGroup][4] << 1;normal = false;break;
          case 2: this.world.spriteGroups[3][i].velocityZ -= unitStats[this.world.spriteGroups[3][i].spriteGroup][4];normal = false;break;
          case 3: this.world.spriteGroups[3][i].velocityZ -= unitStats[this.world.spriteGroups[3][i].spriteGroup][4] >> 1;break;
          default: normal = false;break;}
      }
      if (normal) this.world.spriteGroups[3][i].velocityY = moveDir * unitStats[this.world.spriteGroups[3][i].spriteGroup][1];
      chaseTarget(this.world.spriteGroups[3][i]);
      if (updateActor(this.world.spriteGroups[3][i])) return;
      if (this.world.spriteGroups[3][i].velocityX >= fastSpeed && this.world.spriteGroups[3][i].pixelX < this.finishLineX && this.world.spriteGroups[3][i].sequenceIndex != 8 && this.world.spriteGroups[3][i].sequenceIndex != 16 && this.world.spriteGroups[3][i].sequenceIndex != 19 && this.world.spriteGroups[3][i].sequenceIndex != 11 && this.world.spriteGroups[3][i].visible) {
        // Three streaks per frame behind a fast racer. Each starts at a random point across its
        // box, shifted forward by -shakeX pixels, and moves by shakeX each frame for 2 frames.
        for (int j = 0; j < 3; j++) {
          int shakeX = GameUtil.randomInt(-25, -10);
          int left = this.world.spriteGroups[3][i].pixelX - shakeX + this.world.spriteGroups[3][i].currentBoxes.getX(0);
          int top = (this.world.spriteGroups[3][i].pixelY - this.world.spriteGroups[3][i].pixelZ) + this.world.spriteGroups[3][i].currentBoxes.getY(0) - this.world.spriteGroups[3][i].getBoundsHeight();
          int[] effect = new int[5];effect[0] = 2;effect[1] = GameUtil.randomInt(left, left + this.world.spriteGroups[3][i].currentBoxes.getWidth(0));effect[2] = GameUtil.randomInt(top, top + this.world.spriteGroups[3][i].getBoundsHeight());effect[3] = shakeX;
          addEffect(effect);
        }
      }
      updateAnimation(this.world.spriteGroups[3][i]);checkFinish(this.world.spriteGroups[3][i]);
    }
  }
  /**
   * Frame step. An open menu runs alone and closes on -2. While paused, only the resume mask is
   * checked. Otherwise one mask pauses, another opens menu 2, and the race updates in a fixed
   * order: racers, countdown, camera offset, effects, obstacles, group-2 sprites, projectiles,
   * ground children, shake, camera follow and clock.
   */
  public final void update() {
    if (Game.menuItems != null) { if (Game.updateMenu() == -2) { Game.unloadMenu();}Game.setSuspended(false);return;}
    if (GameUtil.paused) {
      if (Game.isPressed(134348800)) {
        Game.setSuspended(false);
        return;
      }
    } else {
      if (Game.isPressed(131072)) {
        Game.setSuspended(true);
        return;
      }
      if (Game.isPressed(65536)) {
        Game.loadMenu(2, Game.loading ? GameUtil.loadTarget : 100, 100);
        return;
      }
      updateRacers();
      tickCountdown();
      // Stores the screen offset for drawEffects before the camera follows its target this frame.
      setCamera(this.world.renderer.screenX - this.world.renderer.cameraX, this.world.renderer.screenY - this.world.renderer.cameraY);
      updateFalling();
      updateMovingEntities();
      updateEnemies();
      updateProjectiles();
      updateAllEntities();
      if (this.shaking) {
        updateShake();
      }
      // While the exit is not reached and the player's racer is left of scrollX, the camera
      // follows it hudPadding ahead, and placements within the visible width plus 16 px become
      // sprites. Otherwise the camera eases to the end of the course.
      if (!this.exitReached && this.world.spriteGroups[3][0].pixelX < this.scrollX) {
        this.world.renderer.followTarget(this.world.spriteGroups[3][0].pixelX + hudPadding, this.world.spriteGroups[3][0].pixelY, 100, 100);
        placeEntities(this.world.drainSpritesInRect(this.world.renderer.cameraX, this.world.renderer.cameraY, this.world.renderer.visibleWidth + 16, this.world.pixelHeight));
      } else {
        this.world.renderer.followTarget(this.scrollX + hudPadding, this.world.renderer.getCenterY(), 20, 100);
      }
      this.frameCount++;
      // The clock runs from the end of the countdown until the race finishes, stopping once it
      // passes 59000.
      if (this.countFont == null && !this.raceFinished && elapsedTime <= 59000) {
        elapsedTime += GameUtil.framePeriod;
      }
    }
  }

  /**
   * Draws the bar images, the finish marker and the footer, then a marker per racer at hudLeftX +
   * pixelX * 230 / pixelWidth (1280 of 2560 gives +115). For slot 0 it adds the meter, showing the
   * bottom extraData[1] rows of the fill image. It also draws one heart per point of the player
   * type's maximum health, full up to current health. Anchor 20 is Graphics.TOP | Graphics.LEFT.
   */
  private void drawHud(Graphics graphics) {
    graphics.drawImage(this.hudLeftImage, hudLeftX + Game.viewX, this.hudTopImage.getHeight() + Game.viewY, 20);
    graphics.drawImage(this.hudRightImage, this.hudRightX + Game.viewX, Game.viewY, 20);
    graphics.drawImage(this.footerImage, Game.viewX, (Game.viewHeight - this.footerImage.getHeight()) + Game.viewY, 20);
    byte idx = 0;
    while (true) {
      byte idxCopy = idx;
      if (idx >= this.world.spriteGroups[3].length) {
        return;
      }
      int barX = hudLeftX + ((this.world.spriteGroups[3][idxCopy].pixelX * 230) / this.world.pixelWidth);
      if (idxCopy == 0) {
        graphics.drawImage(this.hudTopImage, barX + Game.viewX, 3 + Game.viewY, 20);
        graphics.drawImage(this.hudBar, 51 + Game.viewX, hudTopY + Game.viewY, 20);
        GameUtil.drawImageRegion(graphics, this.hudBarFill, 0, this.hudBarFill.getHeight() - this.world.spriteGroups[3][idxCopy].extraData[1], this.hudBarFill.getWidth(), this.world.spriteGroups[3][idxCopy].extraData[1], 53 + Game.viewX, (hudBarY + this.hudBarFill.getHeight()) - this.world.spriteGroups[3][idxCopy].extraData[1] + Game.viewY);
        for (int h = 0; h < unitLimits[stage][0]; h++) {
            Graphics heartGraphics; Image heartImage; int heartX; int heartIndex; Image heartWidthImage;
            if (h < this.world.spriteGroups[3][idxCopy].extraData[0]) {
              heartGraphics = graphics;heartImage = this.heartFull;heartX = 78;heartIndex = h;heartWidthImage = this.heartFull;
            } else {
              heartGraphics = graphics;heartImage = this.heartEmpty;heartX = 78;heartIndex = h;heartWidthImage = this.heartEmpty;
            }
            heartGraphics.drawImage(heartImage, heartX + (heartIndex * (heartWidthImage.getWidth() + 1)) + Game.viewX, hudHeartsY + Game.viewY, 20);
          }
      }else{
        graphics.drawImage(this.hudMidImage, barX + Game.viewX, this.hudTopImage.getHeight() + 3 + Game.viewY, 20);
      }
      idx = (byte) (idxCopy + 1);
    }
  }

  /**
   * Shows the clock as seconds and hundredths, each zero-padded to two digits, so 7340 becomes
   * 07:34. The font maps characters from '0', and ':' follows '9' in ASCII, so the colon uses the
   * eleventh image.
   */
  private void drawTimer(Graphics graphics) {
    int centis = (elapsedTime % 1000) / 10;
    int secs = elapsedTime / 1000;
    GameUtil.drawSpriteText(graphics, this.digitFont, '0', 1,
            new StringBuffer().append((secs > 9 ? new StringBuffer() : new StringBuffer("0")).append(secs).toString()).append(":").append((centis > 9 ? new StringBuffer() : new StringBuffer("0")).append(centis).toString()).toString(), 10 + Game.viewX, 15 + Game.viewY);
  }

  /**
   * Draw order: world, HUD, clock, celebration images after a player win, the countdown digit
   * centred in the view, then the menu or pause image, with the speed streaks last on top.
   */
  public final void paint(Graphics graphics) {
    this.world.paint(graphics);
    drawHud(graphics);
    drawTimer(graphics);
    if (this.exitReached && this.playerWon) {
      for (int i = this.effectImages.length - 1; i >= 0; i--) {
        GameUtil.drawImageFlipped(graphics, this.effectImages[i], this.effectPositions[i][0] + Game.viewX, this.effectPositions[i][1] + Game.viewY, 0);
      }
    }
    if (this.countFont != null && this.frameCount > 3 && this.frameCount % 5 < 5) {
      GameUtil.drawSpriteText(graphics, this.countFont, '0', 1, new StringBuffer().append(this.countDown).toString(), (Game.viewWidth - this.countFont.getImageWidth(this.countDown) >> 1) + Game.viewX, (Game.viewHeight - this.countFont.getImageHeight(this.countDown) >> 1) + Game.viewY);
    }
    if (Game.menuItems != null) {
      Game.drawMenu(graphics);
    } else if (GameUtil.paused) {
      GameUtil.drawImageAligned(graphics, this.menuImage, Game.viewX, Game.viewY, Game.viewWidth, Game.viewHeight, 0, 40);
    }
    drawEffects(graphics, this.world.renderer);
  }
    private void setCamera(int x, int y) {
    this.cameraX = x;
    this.cameraY = y;
  }
  /**
   * Appends by growing the array by one slot at the end.
   */
  private void addEffect(int[] effect) {
    int length = this.effects.length;
    this.effects = GameUtil.insertGap(this.effects, length, 1);
    this.effects[length] = effect;
  }
  /**
   * Moves each streak by its step and draws it. The trail equals the x step when that step is
   * below -15, and the colour depends on whether the step is above -5. A streak is removed once it
   * passes the view edge in its direction of travel or its frames run out. While paused it is
   * drawn whatever its frame count. Walks backwards so removals keep the indices valid.
   */
  private void drawEffects(Graphics graphics, MapView view) {
    for (int i = this.effects.length - 1; i >= 0; i--) {
      int[] effect = this.effects[i];
      if (GameUtil.paused || effect[0] > 0) {
        GameUtil.drawLine(graphics, this.cameraX + (effect[1] += effect[3]), this.cameraY + (effect[2] += effect[4]), this.cameraX + effect[1] + (effect[3] < -15 ? effect[3] : 0), this.cameraY + effect[2], effect[3] > -5 ? -10066330 : -1);
        if ((effect[3] < 0 && effect[1] < view.cameraX) || ((effect[3] > 0 && effect[1] > view.scrollX + view.visibleWidth) || (effect[4] < 0 && effect[2] < view.scrollY) || (effect[4] > 0 && effect[2] > view.scrollY + view.visibleHeight))) {
          this.effects = GameUtil.insertGap(this.effects, i, -1);
        }
        effect[0] = effect[0] - 1;
      } else {
        this.effects = GameUtil.insertGap(this.effects, i, -1);
      }
    }
  }
}
