/*
 * Models one pooled game entity held in GameState.actors. Positions are fixed-point with 8
 * fractional bits, and each action of the shared SpriteSheet profile supplies frames, body and
 * attack boxes, and a velocity and acceleration. loadFromData or changeType must set the profile
 * before setAction or update runs. flags[3] marks a slot as live; the per-type code and reset
 * clear it, which frees the slot for spawnActor. Each update moves mobile types through the tile
 * map in sub-steps, adds acceleration, then runs a per-type state machine keyed on action. Types
 * 12–18 look for live actors in slots 0–7, while types 5, 6, 7, 9, 11 and 19 scan slots 8–16, so
 * slot position decides who can interact.
 */
package main;

import app.game.TileMap;

/**
 * Instances are reused: reset clears one for reuse, and loadFromData or spawnActor fills it again.
 */
public final class Actor
{
    ///////////////////////////////// Sprite defs >>
    SpriteSheet profile;
    /**
     * Per-actor sheet used only to show damage numbers through addEffect; loadFromData creates a
     * fresh one, and death clears its effects.
     */
    SpriteSheet damageDisplay;
    /**
     * Entry index given to loadFromData. While it is non-negative and mode is not 1, update runs
     * only inside SceneView's update range. Type 10 copies it into lastActorIndex so the cursor
     * can return the camera here.
     */
    private int entryIndex;
    int typeId;
    /**
     * Type as read from the script entry; changeType alters typeId but leaves this value as
     * loaded.
     */
    private int rawType;
    /**
     * Set from flag bit 32. When true, update skips movement and the per-type code and runs only
     * the staged threshold machine at its end.
     */
    boolean stationary;
    /**
     * flags[0] mirrors horizontally and flags[1] vertically, flipping both boxes and motion.
     * spawnActor sets flags[2]. flags[3] means live: update returns false without it, and every
     * slot scan skips actors that lack it.
     */
    boolean[] flags = new boolean[4];
    ///////////////////////////////// hitbox {x1,y1,x2,y2}
    int[] hitbox = new int[4];
    /**
     * Scratch array that checkCollisions refills with the attack box for each target it tests.
     */
    private int[] collisionBox = new int[4];
    /**
     * Its sign follows flags[0]: it is set to plus or minus baseStep on load and negated by
     * setFacing.
     */
    private int faceStep = 32;
    private int baseStep = 32;
    /**
     * Fixed-point with 8 fractional bits: a pixel column of 40 is stored as 10240, and posX >> 8
     * gives the pixel back.
     */
    int posX;
    int posY;
    /**
     * Displacement per update in the same fixed-point units. setAction reloads it from animMotion,
     * negated when the matching mirror flag is set.
     */
    private int velX;
    private int velY;
    /**
     * Added to velX after each movement pass, so it changes the speed from the next update on.
     */
    private int accelX;
    private int accelY;
    private int chosenIndex;
    /**
     * While non-zero, checkCollisions skips this actor as a target. takeDamage sets it to 2, and
     * the actor's own update counts it down.
     */
    private int cooldown;
    private boolean hurtFlag;
    private boolean hitFlag;
    /**
     * Frame from profile.getFrame. At -1, update returns false and updateHitbox leaves the body
     * box at zero.
     */
    int frameIndex;
    byte frameTick;
    int action;
    int frameCounter;
    private boolean animStarted;
    /**
     * Cleared by setAction. Many per-type branches wait for it to become true before leaving an
     * action.
     */
    boolean actionDone;
    /**
     * Tile types recorded by the wall checks during movement. Each pass sets them to -1 first, and
     * type 12–18 action 6 reads leftTile.
     */
    private byte upTile;
    private byte downTile;
    private byte leftTile;
    private byte rightTile;
    private byte groundTile;
    private int[] bounds = new int[2];
    //////////////////////////////////// Timer >>
    int mode;
    /**
     * Counts updates spent slowed; the slow ends after 40.
     */
    int stateTimer;
    /**
     * Counts updates spent stunned; stun damage lands when it is a multiple of 20, and the stun
     * ends at 100.
     */
    int hurtTimer;
    /**
     * Countdown between attacks or actions for several types; most branches decrement it only in
     * their idle action.
     */
    int delay;
    /**
     * Slot in 8–16 that type 11 chose when it started a grab, removed two frames before that grab
     * animation ends.
     */
    private int targetIndex;
    /**
     * Slot in 0–7 that a type 12–18 actor found in action 1 and removes when action 5 ends.
     */
    private int targetId = 0;
    //////////////////////////////////// Attack mode >>
    boolean slowed = false;
    /**
     * Set by checkCollisions when a type 9 hits; while true, the target loses stun damage every 20
     * updates for 100 updates.
     */
    boolean stunned = false;
    int hp;

    public Actor()
    {
    }

    /**
     * Returns the actor to a neutral, inactive state. entryIndex, rawType, mode, hp, slowed,
     * stunned, bounds, faceStep and the four side tiles keep their values. Because flags[3] is
     * cleared and profile is null, update and every slot scan skip the actor until it is loaded
     * again.
     */
    final void reset() {
        profile = null;
        damageDisplay = null;
        posX = 0;
        posY = 0;
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        stateTimer = 0;
        for (int i = 0; i < 4; ++i) {
            this.flags[i] = false;
            this.hitbox[i] = 0;
            this.collisionBox[i] = 0;
        }

        frameIndex = 0;
        frameTick = 0;
        action = -1;
        frameCounter = 0;
        typeId = 0;
        groundTile = 0;
        hurtTimer = 0;
        delay = 0;
        animStarted = false;
        actionDone = false;
        cooldown = 0;
        chosenIndex = -1;
        hurtFlag = false;
        hitFlag = false;
        stationary = false;
    }

    /**
     * Reads one script entry of nine shorts starting at offset: type, action, flag bits, two
     * skipped values, two bounds values, then pixel x and y. The profile is set before setAction,
     * which needs it for frames and motion. hp is not touched here.
     */
    final void loadFromData(short[] script, int offset, int index) {
        damageDisplay = new SpriteSheet();
        damageDisplay.clearEffects();
        entryIndex = index;
        rawType = script[offset++];
        typeId = rawType;
        profile = GameState.animations[typeId];
        action = script[offset++];
        short flagBits = script[offset++];
        // Flag bits map one to one: for example 37 (bits 1, 4 and 32) gives a mirrored, live-less
        // but flags[2]-set, stationary actor, while bit 8 alone decides whether the actor starts
        // live.
        flags[0] = (flagBits & 1) != 0;
        flags[1] = (flagBits & 2) != 0;
        flags[2] = (flagBits & 4) != 0;
        flags[3] = (flagBits & 8) != 0;
        stationary = (flagBits & 32) != 0;
        faceStep = flags[0] ? -baseStep : baseStep;
        ++offset;
        ++offset;
        this.bounds[0] = script[offset++];
        this.bounds[1] = script[offset++];
        // Pixel coordinates become fixed-point here: a script x of 40 becomes 10240.
        posX = script[offset++] << 8;
        posY = script[offset] << 8;
        chosenIndex = -1;
        stateTimer = 0;
        hurtTimer = 0;
        delay = 0;
        // Starts the scripted action from frame 0 with its motion, and builds the first body box.
        setAction(action, true);
    }

    /**
     * True only while frameCounter sits at animLengths[action] - framesBeforeEnd and frameTick is
     * 0. For a 10-frame action with framesBeforeEnd 1, that is frame 9 on its first tick. It lets
     * an event fire at a set point near the end of an animation.
     */
    private boolean isFrameDone(int framesBeforeEnd) {
        if (frameCounter == profile.animLengths[action] - framesBeforeEnd && frameTick == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads the new type's profile only when the type actually changes; either way the action
     * restarts from frame 0 with fresh motion.
     */
    final void changeType(int newType, int actionArg) {
        if (typeId == newType) {
            setAction(actionArg, true);
            return;
        }
        typeId = newType;
        profile = GameState.animations[typeId];
        setAction(actionArg, true);
    }

    /**
     * Searches upward from slot to slot 27 for the first slot whose flags[3] is clear, recursing
     * one slot at a time, and returns that slot or -1. The chosen actor is made live, unmirrored
     * and flagged with flags[2]. Its position is this actor's position plus the pixel offset:
     * offsetY -30 subtracts 7680 in fixed point.
     */
    private int spawnActor(int slot, int type, int actionArg, int offsetX, int offsetY) {
        if (slot > 27) {
            System.out.println("out of creat ID=(" + slot + ")Actor! so All Actor useing.");
            return -1;
        } else if (GameState.actors[slot].flags[3]) {
            return spawnActor(slot + 1, type, actionArg, offsetX, offsetY);
        } else {
            GameState.actors[slot].flags[0] = false;
            GameState.actors[slot].flags[1] = false;
            GameState.actors[slot].flags[2] = true;
            GameState.actors[slot].flags[3] = true;
            GameState.actors[slot].posX = posX + (offsetX << 8);
            GameState.actors[slot].posY = posY + (offsetY << 8);
            GameState.actors[slot].changeType(type, actionArg);
            return slot;
        }
    }

    /**
     * Runs one tick and returns true, or returns false without doing anything for an actor that is
     * inactive, frameless, or outside the update range. The order is cooldown, movement,
     * acceleration, then behavior. A setAction in the behavior code replaces the velocity just
     * accelerated, and the move uses it from the next tick on.
     */
    final boolean update() {
        if (!flags[3]) {
            return false;
        } else if (frameIndex == -1) {
            return false;
        } else if (entryIndex >= 0 && mode != 1 && !SceneView.isInUpdateRange(this)) {
            return false;
        } else {
            if (cooldown > 0) {
                --cooldown;
            }

            if (!stationary) {
                // Only these types move by their velocity; the others keep their position even
                // with non-zero motion.
                switch(typeId) {
                    case 10:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 20:
                        if (velX == 0 && velY == 0) {
                            break;
                        }

                        // move in sub-steps of at most one tile so walls are not skipped
                        int steps = Math.max(Math.abs(velX / TileMap.tileWidth) >> 8, Math.abs(velY / TileMap.tileHeight) >> 8) + 1;
                        // Example with 16-pixel tiles: velX 10240 (40 px) gives 10240/16 = 640,
                        // 640 >> 8 = 2, so 3 steps of 3413 each. The truncated remainder of 1 is
                        // dropped.
                        int stepX = velX / steps;
                        int stepY = velY / steps;
                        // Slowed type 12–18 actors scale each sub-step through
                        // GameData.scaleSpeed; the stored velocity itself is left unchanged.
                        if (typeId >= 12 && typeId <= 18 && slowed) {
                            stepX = GameData.scaleSpeed(stepX);
                            stepY = GameData.scaleSpeed(stepY);
                        }

                        // Sides stay at -1 unless a wall check during the move records a blocking
                        // tile, so the probes after the loop fill in only the sides where no block
                        // was met.
                        leftTile = -1;
                        rightTile = -1;
                        upTile = -1;
                        downTile = -1;

                        for (int step = 0; step < steps; ++step) {
                            posX += stepX;
                            if (velX != 0) {
                                if (velX > 0) {
                                    // The return value is ignored, so a hit records the tile but
                                    // does not stop or push back the actor.
                                    hitsWallHorizontal(1, false);
                                } else {
                                    hitsWallHorizontal(-1, false);
                                }
                            }

                            posY += stepY;
                            if (velY != 0) {
                                if (velY > 0) {
                                    hitsWallVertical(1, false);
                                } else {
                                    hitsWallVertical(-1, false);
                                }
                            }
                        }

                        // Probes one pixel beyond each unrecorded edge; a probe always records the
                        // tile it looked at, so all four fields end up set after a move.
                        if (leftTile == -1) {
                            hitsWallHorizontal(-1, true);
                        }

                        if (rightTile == -1) {
                            hitsWallHorizontal(1, true);
                        }

                        if (upTile == -1) {
                            hitsWallVertical(-1, true);
                        }

                        if (downTile == -1) {
                            hitsWallVertical(1, true);
                        }
                        break;
                    default:
                        break;
                }
            }

            // Acceleration is added after the move, so it changes the next tick's motion.
            velX += accelX;
            velY += accelY;
            if (!stationary) {
                switch(typeId) {
                    case 5:
                        switch(action) {
                            case 0:
                                // Type 5 fires only from action 0. After each shot it waits 10
                                // ticks, counting only in action 0, then fires again when
                                // findFreeTarget reports an overlapping live target in slots 8–16.
                                // The effect is aimed at that slot and starts 16 pixels above this
                                // actor.
                                if (delay > 0) {
                                    --delay;
                                    break;
                                }
                                if (delay == 0) {
                                    int target = findFreeTarget();
                                    if (target >= 0) {
                                        delay = 10;
                                        setAction(1, true);
                                        GameScreen.spawnEffect(2, posX >> 8, (posY >> 8) - 16, 1, target, typeId);
                                    }
                                }
                                break;
                            case 1:
                                if (actionDone) {
                                    setAction(0, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        switch(action) {
                            case 0:
                                if (delay > 0) {
                                    --delay;
                                    break;
                                }
                                // Type 6 uses the same 10-tick rhythm as type 5, but its effect
                                // takes fixed arguments 8 and 0 rather than the target slot.
                                if (delay == 0 && findFreeTarget() >= 0) {
                                    delay = 10;
                                    setAction(1, true);
                                    GameScreen.spawnEffect(1, posX >> 8, (posY >> 8) - 16, 8, 0, typeId);
                                }
                                break;
                            case 1:
                                if (actionDone) {
                                    setAction(0, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7:
                        switch(action) {
                            case 0:
                                if (delay > 0) {
                                    --delay;
                                    break;
                                }
                                if (delay == 0 && findFreeTarget() >= 0) {
                                    // Types 7 and 9 wait 60 ticks between attacks. Their hits come
                                    // from checkCollisions on every tick of action 1, so one
                                    // animation can hit several targets, each held off only by its
                                    // own cooldown.
                                    delay = 60;
                                    setAction(1, true);
                                }
                                break;
                            case 1:
                                checkCollisions();
                                if (actionDone) {
                                    setAction(0, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 8:
                        switch(action) {
                            case 0:
                                // Type 8 stays idle while lostCount is 6 or more or nothing has
                                // spawned in the wave. Otherwise it moves to action 1, where the
                                // 20-tick delay must run out before the first shot.
                                if (GameData.lostCount >= 6 || GameData.spawnedInWave <= 0) {
                                    break;
                                }
                                delay = 20;
                                setAction(1, true);
                                break;
                            case 1:
                                // Once either condition fails in action 1, the actor drops back to
                                // action 0 with delay cleared, so the next activation again waits
                                // 20 ticks.
                                if (GameData.lostCount < 6 && GameData.spawnedInWave > 0) {
                                    if (delay > 0) {
                                        --delay;
                                        break;
                                    }
                                    if (delay == 0) {
                                        int slot = GameScreen.findTarget();
                                        if (slot >= 0) {
                                            delay = 20;
                                            GameScreen.spawnEffect(0, posX >> 8, (posY >> 8) - 16, 1, slot, typeId);
                                        }
                                    }
                                    break;
                                }
                                setAction(0, true);
                                delay = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 9:
                        switch(action) {
                            case 0:
                                if (delay > 0) {
                                    --delay;
                                    break;
                                }
                                if (delay == 0 && findFreeTarget() >= 0) {
                                    delay = 60;
                                    setAction(1, true);
                                }
                                break;
                            case 1:
                                checkCollisions();
                                if (actionDone) {
                                    setAction(0, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10:
                        switch(action) {
                            case 0:
                                // A zero-key press is ignored while phase is 3 to 5. Otherwise it
                                // enters phase 3, records this launcher and its pixel position,
                                // and spawns a type 20 cursor in slot 18 or above at the launcher.
                                // The launcher itself stays in action 0 with one less rocket
                                // ready.
                                if (GameScreen.phase >= 3 && GameScreen.phase <= 5 || !GameScreen.isZeroPressed(true)) {
                                    break;
                                }
                                GameScreen.phase = 3;
                                cMIDlet.game.lastActorIndex = entryIndex;
                                cMIDlet.game.pendingX = posX >> 8;
                                cMIDlet.game.pendingY = posY >> 8;
                                SceneView.setCameraTarget(posX >> 8, posY >> 8, true);
                                spawnActor(18, 20, 0, 0, 0);
                                --GameScreen.rocketsReady;
                                break;
                            case 1:
                                // Two frames before the animation ends, a type 10 copy in action 4
                                // is spawned 30 pixels above. At the end, a random delay is drawn
                                // and action 2 waits it out; after action 3, the rocket count is
                                // restored.
                                if (isFrameDone(1)) {
                                    spawnActor(18, 10, 4, 0, -30);
                                }
                                if (actionDone) {
                                    delay = GameData.randomDelay();
                                    setAction(2, true);
                                }
                                break;
                            case 2:
                                --delay;
                                if (delay == 0) {
                                    setAction(3, true);
                                }
                                break;
                            case 3:
                                if (actionDone) {
                                    setAction(0, true);
                                    ++GameScreen.rocketsReady;
                                }
                                break;
                            case 4:
                                // The spawned copy is moved by its action's motion until its pixel
                                // y plus 44 reaches the top of the map. It then jumps to the
                                // stored target x, and the camera moves to the stored target.
                                if ((posY >> 8) + 44 <= 0) {
                                    setAction(7, true);
                                    posX = cMIDlet.game.pendingX << 8;
                                    SceneView.setCameraTarget(cMIDlet.game.pendingX, cMIDlet.game.pendingY, true);
                                }
                                break;
                            case 5:
                                // Action 7 waits for the camera to stop. Action 5 then runs until
                                // the fixed-point y reaches the stored target y, after which
                                // action 6 checks hits each tick and frees the slot when its
                                // animation ends.
                                if (posY >= cMIDlet.game.pendingY << 8) {
                                    setAction(6, true);
                                }
                                break;
                            case 6:
                                checkCollisions();
                                if (actionDone) {
                                    flags[3] = false;
                                }
                                break;
                            case 7:
                                if (!GameState.cameraMoving) {
                                    setAction(5, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 11:
                        // Actions 0–3 form an idle cycle and actions 4–7 the matching grab, so
                        // action / 4 picks the group and action ± 4 switches group in the same
                        // phase. For example, action 6 returns to action 2.
                        switch(action / 4) {
                            case 0:
                                // A positive delay is counted down without a break, so the idle
                                // cycle still advances at each animation end. After action 3, (3 +
                                // 1) % 4 wraps to action 0.
                                if (delay > 0) {
                                    --delay;
                                } else if (delay == 0) {
                                    targetIndex = findFreeTarget();
                                    if (targetIndex >= 0) {
                                        delay = GameData.randomShortDelay();
                                        setAction(action + 4, true);
                                        break;
                                    }
                                }
                                if (actionDone) {
                                    ++action;
                                    action %= 4;
                                    setAction(action, true);
                                }
                                break;
                            case 1:
                                // Two frames before the grab ends, the stored target slot is freed
                                // and counted as killed, and effect 4 is spawned with the target's
                                // type.
                                if (isFrameDone(2)) {
                                    GameState.actors[targetIndex].flags[3] = false;
                                    GameScreen.spawnEffect(4, posX >> 8, posY >> 8, 1, 0, GameState.actors[targetIndex].typeId);
                                    ++GameData.killedInWave;
                                }
                                if (actionDone) {
                                    setAction(action - 4, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        // Slow and stun run as independent timers. With hurtTimer starting at 0,
                        // the stun deals damage at 0, 20, 40, 60 and 80, which is five hits, and
                        // ends at 100.
                        if (slowed) {
                            ++stateTimer;
                            if (stateTimer >= 40) {
                                slowed = false;
                                stateTimer = 0;
                            }
                        }

                        if (stunned) {
                            if (hurtTimer % 20 == 0) {
                                int amount = GameData.stunDamage();
                                hp -= amount;
                                damageDisplay.addEffect(posX >> 8, (posY >> 8) - 52, amount, false);
                            }

                            ++hurtTimer;
                            if (hurtTimer >= 100) {
                                stunned = false;
                                hurtTimer = 0;
                            }
                        }

                        // Checked before the action switch, so an actor whose hp hits zero this
                        // tick enters action 4 at once. The action != 4 test keeps a second death
                        // from restarting the animation or rolling the drop again.
                        if (hp <= 0 && action != 4) {
                            setAction(4, true);
                            if (GameData.rollChance()) {
                                GameScreen.spawnEffect(3, posX >> 8, posY >> 8, 1, 0, typeId);
                            }
                        }

                        switch(action) {
                            case 1:
                                int found = -1;
                                // Tests each live actor in slots 0–7 against this actor's box,
                                // using that actor's cached body box; the lowest matching slot
                                // wins.
                                for (int slot = 0; slot <= 7; ++slot) {
                                    Actor other = GameState.actors[slot];
                                    if (other.flags[3] && overlapsBox(other.posX, other.posY, other.updateHitbox(false), 0)) {
                                        found = slot;
                                        break;
                                    }
                                }

                                if (found >= 0) {
                                    setFacing(true);
                                    setAction(5, true);
                                    targetId = found;
                                }
                                break;
                            case 4:
                                // When the death animation ends, the damage numbers are cleared,
                                // the slot is freed, effect 4 is spawned, and the kill is counted.
                                if (actionDone) {
                                    damageDisplay.clearEffects();
                                    flags[3] = false;
                                    GameScreen.spawnEffect(4, posX >> 8, posY >> 8, 1, 0, typeId);
                                    ++GameData.killedInWave;
                                }
                                break;
                            case 5:
                                // At the end of action 5, the actor turns back, removes the slot
                                // it found, and counts a loss. The game is over once losses reach
                                // plantedCount.
                                if (actionDone) {
                                    setFacing(false);
                                    setAction(6, true);
                                    GameState.actors[targetId].flags[3] = false;
                                    if (++GameData.lostCount >= GameData.plantedCount) {
                                        GameScreen.onGameOver();
                                    }
                                }
                                break;
                            case 6:
                                // Leaves when the last left-side wall check recorded tile 3, and
                                // is counted in killedInWave like a kill.
                                if (leftTile == 3) {
                                    flags[3] = false;
                                    ++GameData.killedInWave;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 19:
                        switch(action) {
                            case 0:
                            case 1:
                                for (int slot = 8; slot < 17; ++slot) {
                                    Actor other;
                                    // A zero box turns the overlap test into a point test: is the
                                    // other actor's position inside this actor's body box? Actions
                                    // 0–1 redirect matching live actors in slots 8–16 and align
                                    // their x, actions 2–3 align their y. The action != action
                                    // test applies each redirect only once.
                                    if ((other = GameState.actors[slot]).flags[3] && overlapsBox(other.posX, other.posY, new int[]{0,0,0,0}, 0) && other.hp > 0 && other.action != action) {
                                        other.setAction(action, true);
                                        other.posX = posX;
                                    }
                                }
                                break;
                            case 2:
                            case 3:
                                for (int slot = 8; slot < 17; ++slot) {
                                    Actor other;
                                    if ((other = GameState.actors[slot]).flags[3] && overlapsBox(other.posX, other.posY, new int[]{0,0,0,0}, 0) && other.hp > 0 && other.action != action) {
                                        other.setAction(action, true);
                                        other.posY = posY;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 20:
                        switch(action) {
                            case 0:
                                // Keys are checked in a fixed order, so only one of down, up,
                                // left, right or fire acts per tick. Fire sends the camera back to
                                // the launcher in lastActorIndex, stores the cursor's pixel
                                // position as the target, enters phase 4 and frees the cursor.
                                if (GameScreen.isDownPressed(true)) {
                                    setAction(1, true);
                                } else if (GameScreen.isUpPressed(true)) {
                                    setAction(2, true);
                                } else if (GameScreen.isLeftPressed(true)) {
                                    setAction(3, true);
                                } else if (GameScreen.isRightPressed(true)) {
                                    setAction(4, true);
                                } else if (GameScreen.isFirePressed(true)) {
                                    int targetX = GameState.actors[cMIDlet.game.lastActorIndex].posX >> 8;
                                    int targetY = GameState.actors[cMIDlet.game.lastActorIndex].posY >> 8;
                                    cMIDlet.game.pendingX = posX >> 8;
                                    cMIDlet.game.pendingY = posY >> 8;
                                    SceneView.setCameraTarget(targetX, targetY, true);
                                    GameScreen.phase = 4;
                                    flags[3] = false;
                                }
                                break;
                            case 1:
                                // Each moving action clamps one map edge and follows with the
                                // camera until its key is released. With a 20-column map of
                                // 16-pixel tiles, the right-edge cap in action 4 is 320 pixels,
                                // stored as 81920.
                                if (posY >> 8 <= 0) {
                                    posY = 0;
                                }

                                SceneView.setCameraTarget(posX >> 8, posY >> 8, true);
                                if (!GameScreen.isDownPressed(false)) {
                                    setAction(0, true);
                                }
                                break;
                            case 2:
                                if (posY >> 8 >= TileMap.mapHeight * TileMap.tileHeight) {
                                    posY = TileMap.mapHeight * TileMap.tileHeight << 8;
                                }

                                SceneView.setCameraTarget(posX >> 8, posY >> 8, true);
                                if (!GameScreen.isUpPressed(false)) {
                                    setAction(0, true);
                                }
                                break;
                            case 3:
                                if (posX >> 8 <= 0) {
                                    posX = 0;
                                }

                                SceneView.setCameraTarget(posX >> 8, posY >> 8, true);
                                if (!GameScreen.isLeftPressed(false)) {
                                    setAction(0, true);
                                }
                                break;
                            case 4:
                                if (posX >> 8 >= TileMap.mapWidth * TileMap.tileWidth) {
                                    posX = TileMap.mapWidth * TileMap.tileWidth << 8;
                                }

                                SceneView.setCameraTarget(posX >> 8, posY >> 8, true);
                                if (!GameScreen.isRightPressed(false)) {
                                    setAction(0, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 21:
                        // Type 21 only plays its action once and frees its slot at the end.
                        if (actionDone) {
                            flags[3] = false;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                switch(action) {
                    case 0:
                        // Stationary actors advance one stage per tick as spawnedInWave + wave * 6
                        // reaches a quarter, a half, then three quarters of the stage's wave size.
                        // A size of 40 gives thresholds 10, 20 and 30. stage % 100 keeps a
                        // non-negative stage within 100 entries.
                        if (GameData.spawnedInWave + GameData.wave * 6 >= GameData.waveSizes[GameState.stage % 100] / 4) {
                            setAction(1, true);
                        }
                        break;
                    case 1:
                        if (GameData.spawnedInWave + GameData.wave * 6 >= GameData.waveSizes[GameState.stage % 100] / 2) {
                            setAction(2, true);
                        }
                        break;
                    case 2:
                        if (GameData.spawnedInWave + GameData.wave * 6 >= GameData.waveSizes[GameState.stage % 100] * 3 / 4) {
                            setAction(3, true);
                        }
                        break;
                    default:
                        break;
                }
            }

            return true;
        }
    }

    /**
     * Checks the column at the left or right body edge, one pixel further out when probing. It
     * scans rows from bottom to top and stops at the first tile 3. A side is recorded only on a
     * hit or while probing; otherwise it is left as it was. It returns whether tile 3 was found.
     */
    private boolean hitsWallHorizontal(int dir, boolean probe) {
        int x = this.posX >> 8;
        int edgeX;
        if (dir == -1) {
            edgeX = x + this.hitbox[0];
            if (probe) {
                --edgeX;
            }
        } else {
            edgeX = x + this.hitbox[2];
            if (probe) {
                ++edgeX;
            }
        }

        int col;
        // Integer division truncates toward zero, so -1 / 16 would give column 0; negative edges
        // are mapped to column -1 instead.
        if (edgeX < 0) {
            col = -1;
        } else {
            col = edgeX / TileMap.tileWidth;
        }

        // The + 1 keeps the top row from including a row the box only touches at its top edge
        // pixel. If topRow is past bottomRow, the loop is skipped and the tile stays 0.
        int topRow = ((this.posY >> 8) + this.hitbox[1] + 1) / TileMap.tileHeight;
        int bottomRow = ((this.posY >> 8) + this.hitbox[3]) / TileMap.tileHeight;
        byte tile = 0;

        for (int row = bottomRow; row >= topRow; --row) {
            tile = TileMap.tileType(col, row);
            if (tile == 3) {
                probe = true;
                break;
            }
        }

        if (probe) {
            if (dir == -1) {
                this.leftTile = tile;
            } else if (dir == 1) {
                this.rightTile = tile;
            }
        }

        if (tile == 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the row at the top or bottom body edge across every column from the left to the right
     * edge. It records and returns the same way as the horizontal check, except that a downward
     * check also counts tile 4 as blocking.
     */
    private boolean hitsWallVertical(int dir, boolean probe) {
        int leftCol = ((this.posX >> 8) + this.hitbox[0]) / TileMap.tileWidth;
        int rightCol = ((this.posX >> 8) + this.hitbox[2]) / TileMap.tileWidth;
        int edgeY = this.posY >> 8;
        if (dir < 0) {
            edgeY += this.hitbox[1];
            if (probe) {
                --edgeY;
            }
        } else if (dir > 0) {
            edgeY += this.hitbox[3];
            if (probe) {
                ++edgeY;
            }
        }

        int row = edgeY / TileMap.tileHeight;
        // division truncates toward zero; just above the map counts as row -1
        if (edgeY < 0 && edgeY > -16) {
            row = -1;
        }

        // The last column examined supplies the recorded tile when nothing blocks, so a probe
        // records the rightmost column's tile.
        byte tile = 0;
        for (int col = leftCol; col <= rightCol; ++col) {
            tile = TileMap.tileType(col, row);
            // upward only tile 3 blocks, downward tiles 3 and 4 block
            if ((dir >= 0 || tile == 3) && (dir <= 0 || tile >= 3 && tile <= 4)) {
                probe = true;
                break;
            }
        }

        if (probe) {
            if (dir < 0) {
                this.upTile = tile;
            } else if (dir > 0) {
                this.downTile = tile;
            }
        }

        if (dir == -1) {
            if (tile == 3) {
                return true;
            }
            return false;
        }

        if (tile >= 3 && tile <= 4) {
            return true;
        }
        return false;
    }

    /**
     * Restarts the animation at frame 0 and reloads all motion. animMotion holds four entries per
     * action, velocity x and y then acceleration x and y, so action 2 reads indices 8 to 11. The x
     * entries are negated for flags[0] and the y entries for flags[1]. The body box is rebuilt
     * from the new frame.
     */
    final void setAction(int newAction, boolean force) {
        actionDone = false;
        action = newAction;
        frameCounter = 0;
        frameTick = 0;
        frameIndex = profile.getFrame(action, frameCounter);
        animStarted = false;
        updateHitbox(true);
        velX = profile.animMotion[ action << 2];
        if (flags[0]) {
            velX = -velX;
        }

        velY = profile.animMotion[(action << 2) + 1];
        if (flags[1]) {
            velY = -velY;
        }

        accelX = profile.animMotion[(action << 2) + 2];
        if (flags[0]) {
            accelX = -accelX;
        }

        accelY = profile.animMotion[(action << 2) + 3];
        if (flags[1]) {
            accelY = -accelY;
        }

    }

    /**
     * With false, returns the cached array itself, so callers read whatever was last built. With
     * true, rebuilds it from frameBoxes, which hold eight shorts per frame with the body box in
     * the first four.
     */
    final int[] updateHitbox(boolean recompute)
    {
        if (!recompute) {
            return hitbox;
        } else {
            for(int k = 0; k < 4; ++k) {
                hitbox[k] = 0;
            }

            short[] bounds = profile.frameBoxes;
            if (frameIndex == -1 || bounds == null) {
                return hitbox;
            } else {
                hitbox[1] = bounds[(frameIndex << 3) + 1];
                hitbox[3] = bounds[(frameIndex << 3) + 3];
                // Mirroring negates and swaps the x edges so that left stays below right: x from
                // -5 to 9 becomes -9 to 5.
                if (flags[0]) {
                    hitbox[0] = -bounds[(frameIndex << 3) + 2];
                    hitbox[2] = -bounds[frameIndex << 3];
                } else {
                    hitbox[0] = bounds[frameIndex << 3];
                    hitbox[2] = bounds[(frameIndex << 3) + 2];
                }

                return hitbox;
            }
        }
    }

    /**
     * Tests this actor's current attack box against every live actor in slots 8–16 whose action is
     * below 4, whose hp is positive, and whose cooldown is zero. Each hit applies type-based
     * damage, and types 7 and 9 also slow or stun.
     */
    private void checkCollisions() {
        for (int slot = 8; slot < 17; ++slot) {
            Actor target;
            if ((target = GameState.actors[slot]).flags[3] && target.action < 4 && target.hp > 0) {
                if (target.cooldown != 0) {
                    continue;
                }

                int x = posX;
                int y = posY;
                short[] boxes = profile.frameBoxes;

                for (int k = 0; k < 4; ++k) {
                    collisionBox[k] = 0;
                }

                // the attack box is stored after the body box in each frame record
                if (frameIndex != -1 && boxes != null) {
                    if (flags[0]) {
                        collisionBox[0] = -boxes[(frameIndex << 3) + 4 + 2];
                        collisionBox[2] = -boxes[(frameIndex << 3) + 4];
                    } else {
                        collisionBox[0] = boxes[(frameIndex << 3) + 4];
                        collisionBox[2] = boxes[(frameIndex << 3) + 4 + 2];
                    }

                    collisionBox[1] = boxes[(frameIndex << 3) + 4 + 1];
                    collisionBox[3] = boxes[(frameIndex << 3) + 4 + 3];
                }

                int[] attackBox = collisionBox;
                boolean hit;
                // A zero-width attack box means the current frame has no attack, so no target is
                // hit on it.
                if (attackBox[0] == attackBox[2]) {
                    hit = false;
                } else {
                    int[] targetBox = target.updateHitbox(false);
                    // Subtraction binds tighter than >>, so the fixed-point difference is turned
                    // into pixels. The attack box is shifted into the target's frame and tested
                    // for overlap, inclusive at both ends on each axis. For example, dx -10 with
                    // an attack box x from 0 to 12 gives -10..2, which overlaps a target box of
                    // -4..4.
                    int dx = x - target.posX >> 8;
                    int dy = y - target.posY >> 8;
                    if (dx + attackBox[0] > targetBox[2] || dy + attackBox[1] > targetBox[3]) {
                        hit = false;
                    } else if (dx + attackBox[2] >= targetBox[0] && dy + attackBox[3] >= targetBox[1]) {
                        hit = true;
                    } else {
                        hit = false;
                    }
                }

                if (hit) {
                    target.takeDamage(GameData.damage(typeId, 0));
                    if (typeId == 7) {
                        target.slowed = true;
                    }

                    if (typeId == 9) {
                        target.stunned = true;
                    }
                }
            }
        }

    }

    /**
     * Damage of zero or below still costs 1 hp, so every hit counts. The number is shown 52 pixels
     * above the actor, and a 2-tick cooldown is started.
     */
    final void takeDamage(int damage) {
        int amount;
        if (damage > 0) {
            amount = damage;
            hp -= amount;
            damageDisplay.addEffect(posX >> 8, (posY >> 8) - 52, amount, false);
            cooldown = 2;
        } else {
            amount = 1;
            hp -= amount;
            damageDisplay.addEffect(posX >> 8, (posY >> 8) - 52, amount, false);
            cooldown = 2;
        }

    }

    /**
     * Does nothing when the facing already matches. Otherwise it flips horizontal velocity,
     * acceleration and faceStep, and rebuilds the body box so the turn applies mid-action without
     * restarting the animation.
     */
    private void setFacing(boolean isFacingLeft) {
        if (flags[0] == isFacingLeft) {
            return;
        }

        flags[0] = isFacingLeft;
        velX = -velX;
        accelX = -accelX;
        faceStep = -faceStep;
        updateHitbox(true);
    }

    /**
     * Shifts the given box by the other position's pixel offset and tests it against this actor's
     * cached body box, inclusive on both axes. The last parameter is ignored, and a box of zeros
     * reduces the test to whether the other position lies inside this box.
     */
    private boolean overlapsBox(int otherX, int otherY, int[] box, int unused) {
        int[] own = updateHitbox(false);
        int dx = otherX - posX >> 8;
        int dy = otherY - posY >> 8;
        if (dx + box[0] > own[2] || dy + box[1] > own[3]) {
            return false;
        } else if (dx + box[2] >= own[0] && dy + box[3] >= own[1]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the lowest slot in 8–16 whose actor is live, below action 4, has positive hp and
     * overlaps this actor's body box. It returns -1 when none does.
     */
    private int findFreeTarget() {
        int slot = 8;

        int result;
        while(true) {
            if (slot >= 17) {
                result = -1;
                break;
            }

            Actor other;
            if ((other = GameState.actors[slot]).flags[3] && other.action < 4 && other.hp > 0 && this.overlapsBox(other.posX, other.posY, other.updateHitbox(false), 0)) {
                result = slot;
                break;
            }

            ++slot;
        }

        return result;
    }
}
