/*
 * Runs a scene's actors, each described by a fixed-size entry in scriptData that supplies a spawn
 * position. A pooled Actor is bound to an entry while its spawn point is near the view and is
 * handed back to the pool when the point drifts away. initPool must run first to size every
 * per-entry array. After that, init binds sprite images and loads actors; update spawns, releases
 * and ticks actors and then scrolls the view toward the camera target; draw paints live actors in
 * depth order with their damage numbers, bars and status icons. Positions are fixed-point with
 * eight fractional bits, and viewX, viewY give the top-left pixel of a 240 by 320 view.
 */
package main;

import app.game.ScreenTransition;
import app.game.TileMap;

public final class SceneView extends GameState {
    /**
     * Sort key for each slot of the draw order, taken from the drawable actor's raw fixed-point Y.
     */
    private static int[] priorities = null;
    /**
     * Entry indices in draw order, or -1 for slots that are not drawn; draw walks it from the last
     * slot down.
     */
    private static int[] order = null;
    /**
     * While true, draw rebuilds priorities and order before painting.
     */
    private static boolean sortPending = true;
    /**
     * Pixel point that the view tries to centre on; set by setCameraTarget.
     */
    static int cameraX = 0;
    static int cameraY = 0;
    /**
     * False until setCameraTarget is called, and until then update snaps the view straight to the
     * target instead of scrolling.
     */
    private static boolean targetSet = false;
    /**
     * View position from the previous update, used to tell whether the camera moved.
     */
    private static int lastCameraX = 0;
    private static int lastCameraY = 0;
    private static int resetCounter = 0;
    /**
     * Largest allowed viewX and viewY: the map's pixel size minus the screen size, computed by
     * resetCameraBounds.
     */
    static int maxCameraX = 0;
    static int minCameraX = 0;
    static int maxCameraY = 0;

    // Takes a free actor from the pool and binds it to the given script entry.
    private static Actor allocateActor(int index) {
        // Picks the first free pool slot by a linear scan.
        int slot = 0;

        Actor actor;
        while(true) {
            if (slot >= actorCount) {
                // With no free slot, the entry is left with a null actor and nothing is loaded for
                // it.
                actor = null;
                break;
            }

            if (poolInUse[slot]) {
                ++slot;
                continue;
            }

            // Records which entry owns the slot so that release code can find the slot again.
            poolOwners[slot] = (short)index;
            poolInUse[slot] = true;
            // Reset clears any state left by the previous owner before the entry's script data is
            // loaded into the actor.
            actorPool[slot].reset();
            actor = actorPool[slot];
            break;
        }

        actors[index] = actor;
        if (actor != null) {
            actor.loadFromData(scriptData, entryOffsets[index], index);
        }
        return actor;
    }

    static void releaseInactive() {
        for(int index = 0; index < actorCount; ++index) {
            // Drops every entry whose actor is in mode 0, except the player, and frees each pool
            // slot owned by that entry; freed actors are not reset here because allocateActor
            // resets a slot when it is reused.
            if (actors[index] != null && !actors[index].equals(player) && index >= 0 && actors[index].mode == 0) {
                actors[index] = null;
                for(int slot = 0; slot < actorCount; ++slot) {
                    if (poolOwners[slot] == index) {
                        poolInUse[slot] = false;
                    }
                }
            }
        }

        if (player != null) {
            // draw skips any actor whose flags[3] is false, so the player is not painted while
            // this flag stays cleared.
            player.flags[3] = false;
        }
    }

    public final void init() {
        // Rebinds each animation's image from GameScreen.actorImages by its type, resets the
        // player, reloads every bound actor from its script entry, and then allocates actors for
        // on-screen entries that have none; initPool must have run first.
        for(int index = 0; index < animations.length; ++index) {
            SpriteSheet animation = animations[index];
            animation.image = GameScreen.actorImages[animation.type];
        }

        player.reset();

        for(int index = 0; index < actorCount; ++index) {
            Actor actor;
            if ((actor = actors[index]) != null) {
                actor.loadFromData(scriptData, entryOffsets[index], index);
            }
        }

        for(int index = 0; index < actorCount; ++index) {
            if (isOnScreen(viewX, viewY, index) && actors[index] == null) {
                allocateActor(index);
            }
        }

    }

    public static int initPool(int dataLength) {
        // Integer division drops any trailing partial entry; for example, 100 bytes with 12-byte
        // entries gives 8 entries and the last 4 bytes are ignored.
        entryOffsets = new int[actorCount = dataLength / scriptEntrySize];
        priorities = new int[actorCount];
        order = new int[actorCount];
        entryPositions = new int[actorCount][];
        actors = new Actor[actorCount];
        int poolSize;
        // The pool holds exactly one actor per entry.
        actorPool = new Actor[poolSize = actorCount];
        poolOwners = new short[poolSize];
        poolInUse = new boolean[poolSize];

        for(int slot = 0; slot < poolSize; ++slot) {
            actorPool[slot] = new Actor();
            poolOwners[slot] = -1;
            poolInUse[slot] = false;
        }

        int offset = 0;

        for(int index = 0; index < actorCount; ++index) {
            entryOffsets[index] = offset;
            // Each entry starts with its own placeholder Actor in mode 1 rather than a pool actor,
            // and update releases only actors in mode 0.
            actors[index] = new Actor();
            actors[index].mode = 1;
            entryPositions[index] = new int[2];
            // Bytes 7 and 8 of each entry are the spawn X and Y that isOnScreen tests.
            entryPositions[index][0] = scriptData[index * scriptEntrySize + 7];
            entryPositions[index][1] = scriptData[index * scriptEntrySize + 8];
            offset += scriptEntrySize;
        }

        // Always returns 0.
        return 0;
    }

    public final void draw() {
        if (sortPending) {
            // Only actors that have flags[3] set and pass isInUpdateRange take part; every other
            // slot gets -1, so the sort and the paint loop skip it.
            for(int index = actorCount - 1; index >= 0; --index) {
                if (actors[index] != null && actors[index].flags[3] && isInUpdateRange(actors[index])) {
                    // The raw fixed-point Y needs no shift because only its ordering matters.
                    priorities[index] = actors[index].posY;
                    if (actors[index].typeId == 10 && actors[index].action >= 4 || actors[index].typeId == 20 || actors[index].typeId == 21) {
                        // Type 10 with action 4 or above, and types 20 and 21, get the largest key
                        // so they paint after every other actor.
                        priorities[index] = 999999999;
                    }

                    order[index] = index;
                } else {
                    order[index] = -1;
                }
            }

            // sort by Y so that actors lower on screen are drawn last
            for(int outer = actorCount - 1; outer >= 1; --outer) {
                // Each pass leaves the smallest key among the valid slots 0..outer in slot outer,
                // so slot 0 ends with the largest key, and slots holding -1 are never compared or
                // moved; for example, keys 3000 in slot 0 and 5000 in slot 1 swap to 5000 then
                // 3000.
                if (order[outer] >= 0) {
                    for(int inner = outer - 1; inner >= 0; --inner) {
                        if (order[inner] >= 0 && priorities[outer] > priorities[inner]) {
                            int swap = priorities[outer];
                            priorities[outer] = priorities[inner];
                            priorities[inner] = swap;
                            swap = order[outer];
                            order[outer] = order[inner];
                            order[inner] = swap;
                        }
                    }
                }
            }
        }

        // Painting from the last slot down draws the smallest key first, so the actor at 3000 is
        // painted before the one at 5000.
        for(int index = actorCount - 1; index >= 0; --index) {
            Actor actor;
            if (order[index] >= 0 && (actor = actors[order[index]]) != null && actor.flags[3]) {
                // Type 19 actors are never painted.
                if (actor.typeId != 19) {
                    if (isVisible(actor)) {
                        // Shifting the fixed-point position by eight gives pixels, so posX 25600
                        // is pixel 100, which is then made relative to the view.
                        int screenX = (actor.posX >> 8) - viewX;
                        int screenY = (actor.posY >> 8) - viewY;
                        actor.profile.drawFrame(screenX, screenY, actor.flags[0], actor.flags[1], actor.frameIndex);
                    }

                    SpriteSheet damage = actor.damageDisplay;
                    // Each effect row is read as x, y, age, value, style and an active flag at
                    // indices 0 to 5.
                    if (damage.effectIndex != 0) {
                        for(int effect = 0; effect < damage.effects.length; ++effect) {
                            if (damage.effects[effect][5] == 1) {
                                // numbers float upwards as the effect ages
                                int[] rise = new int[]{0, 8, 12, 14, 16};
                                // Age runs from 0 to 9, so age/2 picks one of the five rise
                                // entries; for example, age 7 gives step 3 and a 14-pixel lift.
                                int step = damage.effects[effect][2] / 2;
                                if (damage.effects[effect][4] == 1) {
                                    // Style 1 draws with image 2 and a larger base offset, and
                                    // style 0 with image 1; rows with any other style still age
                                    // but are not drawn.
                                    ScreenTransition.drawNumber(graphics, GameScreen.hitNumberImages[2], damage.effects[effect][3], damage.effects[effect][0] - viewX,
                                            damage.effects[effect][1] - 21 - rise[step] - viewY, 18, 16, 2);
                                } else if (damage.effects[effect][4] == 0) {
                                    ScreenTransition.drawNumber(graphics, GameScreen.hitNumberImages[1], damage.effects[effect][3], damage.effects[effect][0] - viewX,
                                            damage.effects[effect][1] - 4 - rise[step] - viewY, 11, 10, 2);
                                }

                                // After ten draws the row is marked inactive and its age goes back
                                // to 0.
                                damage.effects[effect][2]++;
                                if (damage.effects[effect][2] >= 10) {
                                    damage.effects[effect][2] = 0;
                                    damage.effects[effect][5] = 0;
                                }
                            }
                        }
                    }

                    if (isVisible(actor)) {
                        int barX = (actor.posX >> 8) - viewX;
                        int barY = (actor.posY >> 8) - viewY;
                        switch(actor.typeId) {
                        case 10:
                            // Type 10 shows a bar only while its action is below 4, and the fill
                            // shrinks as delay grows; for example, delay 5 against a reload of 20
                            // leaves 30 of 40 pixels.
                            if (actor.action < 4) {
                                barX -= 23;
                                barY += 4;
                                ScreenTransition.fillFramedRect(graphics, barX, barY, 46, 10, 2779783, 15400190);
                                ScreenTransition.fillFramedRect(graphics, barX + 2, barY + 2, 42, 6, 2779783, 4802889);
                                graphics.setColor(5753075);
                                graphics.fillRect(barX + 3, barY + 3, 40 - actor.delay * 40 / GameData.rocketReload(), 4);
                            }
                            break;
                        case 11:
                            // Same bar as type 10, placed lower and scaled by capturerRest
                            // instead.
                            barX -= 23;
                            barY += 10;
                            ScreenTransition.fillFramedRect(graphics, barX, barY, 46, 10, 2779783, 15400190);
                            ScreenTransition.fillFramedRect(graphics, barX + 2, barY + 2, 42, 6, 2779783, 4802889);
                            graphics.setColor(5753075);
                            graphics.fillRect(barX + 3, barY + 3, 40 - actor.delay * 40 / GameData.capturerRest(), 4);
                            break;
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                            // Types 12 to 18 get a 20-pixel health bar above the sprite, scaled by
                            // hp; for example, hp 50 of 100 fills 10 pixels.
                            barX -= 13;
                            barY -= 52;
                            ScreenTransition.fillFramedRect(graphics, barX, barY, 26, 10, 2779783, 15400190);
                            ScreenTransition.fillFramedRect(graphics, barX + 2, barY + 2, 22, 6, 2779783, 4802889);
                            graphics.setColor(16711680);
                            graphics.fillRect(barX + 3, barY + 3, actor.hp * 20 / GameData.monsterHp(actor.typeId), 4);
                            break;
                        default:
                            break;
                        }

                        if (actor.typeId >= 12 && actor.typeId <= 18) {
                            int iconX = (actor.posX >> 8) - viewX;
                            int iconY = (actor.posY >> 8) - viewY;
                            // The slow and stun icons each cycle through three frames, each shown
                            // for two draws, because their counters run from 0 to 5 and are
                            // halved.
                            if (actor.slowed) {
                                GameScreen.hud.drawSprite(iconX, iconY, 78 + damage.slowIconFrame / 2);
                                damage.slowIconFrame++;
                                if (damage.slowIconFrame >= 6) {
                                    damage.slowIconFrame = 0;
                                }
                            }

                            if (actor.stunned) {
                                GameScreen.hud.drawSprite(iconX, iconY - 15, 75 + damage.blinkCounter / 2);
                                damage.blinkCounter++;
                                if (damage.blinkCounter >= 6) {
                                    damage.blinkCounter = 0;
                                }
                            }
                        }
                    }

                    // In scene 7, and only while isDirty is false, draw also advances the
                    // animation: frameTick counts draws and the frame steps on once the count
                    // reaches that frame's duration.
                    if (currentScene == 7 && !isDirty) {
                        if (actor.frameIndex != -1 && actor.frameTick >= 0) {
                            actor.frameTick++;
                            SpriteSheet profile = actor.profile;
                            int action = actor.action;
                            int frame = actor.frameCounter;
                            // the second value of each frame pair is its duration in ticks
                            if (actor.frameTick >= (action >= 0 && action < profile.animLengths.length
                                    ? frame >= 0 && frame < profile.animLengths[action] ? profile.animFrames[action][(frame << 1) + 1] : (short) -1 : (short) -1)) {
                                // Past the last frame the counter wraps to 0 and actionDone is
                                // set; a missing duration reads as -1, which any tick already
                                // meets, so such frames advance on every draw.
                                actor.frameCounter++;
                                if (actor.frameCounter >= actor.profile.animLengths[actor.action]) {
                                    actor.frameCounter = 0;
                                    actor.actionDone = true;
                                }

                                actor.frameIndex = actor.profile.getFrame(actor.action, actor.frameCounter);
                                actor.frameTick = 0;
                            }
                        }
                    } else if (currentScene == 4) {
                    }
                }
            }
        }

        // Restores a full-screen clip for whatever is painted next.
        graphics.setClip(0, 0, 240, 320);
    }

    private static boolean isOnScreen(int viewX, int viewY, int index) {
        // Tests the entry's spawn point, not the actor's current position, against the view
        // widened by 150 pixels on every side.
        return viewX <= entryPositions[index][0] + 150 && viewY <= entryPositions[index][1] + 150 && viewX + 240 >= entryPositions[index][0] - 150 && viewY + 320 >= entryPositions[index][1] - 150;
    }

    public static boolean isVisible(Actor actor) {
        // Tests the actor's pixel position against the view widened by 60 pixels, so sprites
        // partly outside the screen are still drawn.
        return (actor.posX >> 8) - 60 <= viewX + 240 && (actor.posX >> 8) + 60 >= viewX && (actor.posY >> 8) - 60 <= viewY + 320 && (actor.posY >> 8) + 60 >= viewY;
    }

    public static boolean isInUpdateRange(Actor actor) {
        // Tests the hitbox edges, which are offsets from the pixel position, against a widened
        // view: stationary actors get half a screen of margin (120 by 160) and others a full
        // screen (240 by 320).
        if (actor.stationary) {
            if ((actor.posX >> 8) + actor.hitbox[0] <= viewX + 240 + 120 && (actor.posX >> 8) + actor.hitbox[2] >= viewX - 120 && (actor.posY >> 8) + actor.hitbox[1] <= viewY + 320 + 160 && (actor.posY >> 8) + actor.hitbox[3] >= viewY - 160) {
                return true;
            }
        } else if ((actor.posX >> 8) + actor.hitbox[0] <= viewX + 240 + 240 && (actor.posX >> 8) + actor.hitbox[2] >= viewX - 240 && (actor.posY >> 8) + actor.hitbox[1] <= viewY + 320 + 320 && (actor.posY >> 8) + actor.hitbox[3] >= viewY - 320) {
            return true;
        }

        return false;
    }

    public final void update(boolean flag) {
        outer:
        for(int index = actorCount - 1; index >= 0; --index) {
            Actor actor = actors[index];
            if (isOnScreen(viewX, viewY, index)) {
                if (actor == null) {
                    // allocateActor returns null when the pool is full, and in that case nothing
                    // is updated for this entry.
                    actor = allocateActor(index);
                }
            } else if (actor != null && actor.mode == 0 && index >= 0 && !actor.flags[2] && !actor.equals(player)) {
                actors[index] = null;

                for(int slot = 0; slot < actorCount; ++slot) {
                    if (poolOwners[slot] == index) {
                        poolInUse[slot] = false;
                        actorPool[slot].reset();
                        // Unlike releaseInactive, this resets the slot at once, and both continue
                        // statements skip updating the released entry.
                        continue outer;
                    }
                }
                continue;
            }

            if (actor != null) {
                actor.update();
            }
        }

        // The target puts cameraX, cameraY at the centre of the 240 by 320 view.
        int targetX = cameraX - 120;
        int targetY = cameraY - 160;
        int deltaX = targetX - viewX;
        int deltaY = targetY - viewY;
        if (!targetSet) {
            // Before any target is set, the view jumps straight to it and the tile map is flagged
            // for a full redraw.
            TileMap.redrawAll = true;
            viewX += deltaX;
            viewY += deltaY;
        } else {
            // Once a target is set, the view moves at most a power-of-two step per update; for
            // example, 50 pixels away gives a step of 8.
            int stepX = clampScrollStep(deltaX, 0);
            int stepY = clampScrollStep(deltaY, 0);
            viewX += stepX;
            viewY += stepY;
            if (shakeTicksY > 0) {
                // Shake alternates direction each tick, plus on odd counts and minus on even ones,
                // by shakeAmount until its counter reaches zero.
                viewY += shakeTicksY % 2 != 1 ? -shakeAmount : shakeAmount;
                --shakeTicksY;
            }

            if (shakeTicksX > 0) {
                viewX += shakeTicksX % 2 != 1 ? -shakeAmount : shakeAmount;
                --shakeTicksX;
            }
        }

        // Clamping comes after the shake offset, so the shaken view is also held between 0 and the
        // max bounds.
        if (viewX < 0) {
            viewX = 0;
        }

        if (viewX > maxCameraX) {
            viewX = maxCameraX;
        }

        if (viewY < 0) {
            viewY = 0;
        }

        if (viewY > maxCameraY) {
            viewY = maxCameraY;
        }

        // cameraMoving reports whether the view changed since the previous update.
        if (lastCameraX == viewX && lastCameraY == viewY) {
            cameraMoving = false;
            return;
        }

        lastCameraX = viewX;
        lastCameraY = viewY;
        cameraMoving = true;
    }

    // Maps a distance to a power-of-two scroll step keeping its sign.
    private static int clampScrollStep(int distance, int reference) {
        // With reference 0, every non-zero distance is mapped and zero stays 0; the step never
        // exceeds the distance (7 gives 1, 20 gives 4, -100 gives -16), so the view closes in on
        // the target without overshooting.
        if (Math.abs(distance) > Math.abs(reference)) {
            if (distance > 0) {
                if (distance < 8) {
                    distance = 1;
                } else if (distance < 16) {
                    distance = 2;
                } else if (distance < 32) {
                    distance = 4;
                } else if (distance < 64) {
                    distance = 8;
                } else if (distance < 128) {
                    distance = 16;
                } else {
                    distance = 32;
                }
            } else if (distance > -8) {
                distance = -1;
            } else if (distance > -16) {
                distance = -2;
            } else if (distance > -32) {
                distance = -4;
            } else if (distance > -64) {
                distance = -8;
            } else if (distance > -128) {
                distance = -16;
            } else {
                distance = -32;
            }
        }

        return distance;
    }

    public static void resetCameraBounds() {
        resetCounter = 0;
        // Derives the view limits from the map's pixel size; for example, 40 tiles of 16 pixels is
        // 640 wide, giving a maxCameraX of 400.
        maxCameraX = TileMap.mapWidth * TileMap.tileWidth - 240;
        minCameraX = 0;
        maxCameraY = TileMap.mapHeight * TileMap.tileHeight - 320;
    }

    static void setCameraTarget(int x, int y, boolean flag) {
        // Clamps the target to the map's pixel area, 0 to width and 0 to height, and sets
        // targetSet so later updates scroll smoothly instead of jumping.
        cameraMoving = true;
        if (x < 0) {
            x = 0;
        }

        if (x > TileMap.mapWidth * TileMap.tileWidth) {
            x = TileMap.mapWidth * TileMap.tileWidth;
        }

        cameraX = x;
        if (y < 0) {
            y = 0;
        }

        if (y > TileMap.mapHeight * TileMap.tileHeight) {
            y = TileMap.mapHeight * TileMap.tileHeight;
        }

        cameraY = y;
        targetSet = true;
    }
}
