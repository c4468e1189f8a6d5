/*
 * Holds the game's progress, shop prices, battle formulas and stage-end ratings as statics, and
 * keeps them in MIDP record stores. A profile slot keeps a date stamp, points and the unlock flags
 * and levels. A gate store keeps the counters of a stage in progress and its active actors.
 * hasGate reads only the kept stage number into GameState.stage, so that stage can be loaded.
 * loadGate then needs that same stage and a filled GameState.actors pool, since it writes into
 * existing actors by index and deletes the gate afterwards. The static block sizes the waves and
 * calls reset(), so a first run without a load starts from new-game values.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.rms.RecordStore;

// The game's rules, progress and saves.
// Seed types 0..4 are cards 1..5, defender types 5..11 cards 1..7; card 0 removes.
public final class GameData {
    /**
     * Store names are this prefix plus the slot, such as "garden1", or plus "gate" and the slot,
     * such as "gardengate1". The per-slot arrays have two entries, so slot is 0 or 1.
     */
    public static final String storePrefix = "garden";

    // Progress, kept by save(); money is 200 at each stage start and kept only by saveGate()
    public static int points;
    public static int money;
    /**
     * Indexed by GameState.stage % 100, 0..8.
     */
    public static boolean[] stageUnlocked = new boolean[9];
    public static boolean[] seedUnlocked = new boolean[6];
    public static boolean[] defenderUnlocked = new boolean[8];
    /**
     * Indexed by card 0..7: damage() reaches type 5 at index 1 through power - 4, and
     * capturerRest() reads index 7.
     */
    public static int[] defenderLevel = new int[8];
    // Kept by SaveManager in its own record
    public static int coins;

    // The stage being played
    public static int wave;
    public static int spawnedInWave;
    public static int killedInWave;
    /**
     * plantedCount - lostCount is the net seed count used by stageBonus() and plantRating().
     */
    public static int plantedCount;
    public static int lostCount;
    /**
     * Each row of waveMonsters has exactly waveCounts[i] entries, which are monster types 12..18,
     * so a row can be indexed by wave.
     */
    public static final int[] waveCounts = { 3, 4, 4, 5, 5, 6, 6, 7, 8 };
    public static final int[][] waveMonsters = {
        { 12, 12, 13 },
        { 12, 13, 13, 14 },
        { 13, 14, 14, 15 },
        { 13, 14, 15, 15, 16 },
        { 14, 15, 15, 16, 16 },
        { 14, 15, 16, 16, 17, 17 },
        { 15, 16, 16, 17, 17, 18 },
        { 15, 16, 17, 17, 18, 18, 18 },
        { 12, 13, 14, 15, 16, 17, 18, 18 }
    };
    // Monsters in a whole stage: six a wave
    public static final int[] waveSizes = new int[9];
    /**
     * The same x of 458 is used for every stage.
     */
    public static final int[] spawnX = { 458, 458, 458, 458, 458, 458, 458, 458, 458 };
    // Seeds a stage asks to keep (the 8 beds)
    public static final int[] stageTargets = { 8, 8, 8, 8, 8, 8, 8, 8, 8 };

    // What readSlot found in each save slot
    public static boolean[] slotUsed = new boolean[2];
    /**
     * Month is stored 1..12, because save() adds one to Calendar's zero-based month.
     */
    public static int[] saveMonth = new int[2];
    public static int[] saveDay = new int[2];
    public static int[] saveHour = new int[2];
    public static int[] saveMinute = new int[2];

    // Damage and price of defender types 5..11 at level 0
    private static final int[] DAMAGE = { 10, 6, 8, 6, 8, 40, 0 };
    /**
     * Indexed by type - 5, so type 5 costs 40 and type 11 costs 200.
     */
    private static final int[] COST = { 40, 80, 100, 120, 100, 150, 200 };
    private static final Random random = new Random();

    static {
        for (int i = 0; i < 9; i++) {
            // Stage 0 has 3 waves, so it has 18 monsters.
            waveSizes[i] = waveCounts[i] * 6;
        }
        reset();
    }

    // A new game: stage 100, the first seed and the first defender; points enough for 8 seeds of type 0
    public static void reset() {
        // 500 points buy exactly 8 seeds of type 0 at 50 each.
        points = 500;
        money = 200;
        for (int i = 0; i < 9; i++) {
            // Only stage index 0, which is stage 100, starts open.
            stageUnlocked[i] = i == 0;
        }
        for (int i = 0; i < 8; i++) {
            // Indices 0 and 1 are the remove card and card 1, so only type 5 can be built at
            // first. The seed loop below opens only the remove card and type 0 in the same way.
            defenderUnlocked[i] = i < 2;
            defenderLevel[i] = 0;
            if (i < 6) {
                seedUnlocked[i] = i < 2;
            }
        }
    }

    // Shop
    public static int seedCost(int t) {
        // Type 0 costs 50 and type 4 costs 250.
        return 50 * (t + 1);
    }

    public static boolean spendSeed(int t) {
        // When points are short, nothing is taken and the caller gets false.
        if (!hasPoints(seedCost(t))) {
            return false;
        }
        points -= seedCost(t);
        return true;
    }

    public static void refundSeed(int t) {
        // Gives back the full price, so planting and then removing type 0 leaves points as they
        // were.
        points += seedCost(t);
    }

    public static int defenderCost(int t) {
        // t must be 5..11; any other value falls outside COST.
        return COST[t - 5];
    }

    public static boolean buyDefender(int t) {
        // Same pattern as spendSeed, but paid from money and not from points.
        if (money < defenderCost(t)) {
            return false;
        }
        money -= defenderCost(t);
        return true;
    }

    // i is a card index 1..7
    public static int upgradeCost(int i) {
        // The cost grows with the card and its level: card 1 costs 100 at level 0 and 200 at level
        // 1, and card 7 costs 700 at level 0.
        return 100 * (i + defenderLevel[i]);
    }

    public static boolean hasPoints(int n) {
        return points >= n;
    }

    public static void spendPoints(int n) {
        // No balance check is made here; hasPoints is the check.
        points -= n;
    }

    public static void addPoints(int n) {
        points += n;
    }

    public static void addMoney(int n) {
        money += n;
    }

    // Battle
    public static int monsterHp(int t) {
        // Type 12 has 20 hp and type 18 has 80.
        return 10 * (t - 10);
    }

    // power is the attacker's type 5..11; every level adds a tenth
    public static int damage(int power, int unused) {
        // Integer math rounds down. Type 5 at level 0 deals 10 and at level 3 deals 10*13/10 = 13.
        // Type 6 at level 1 deals 6*11/10 = 6.
        return DAMAGE[power - 5] * (10 + defenderLevel[power - 4]) / 10;
    }

    // Stun damage, every 20 frames
    public static int stunDamage() {
        // Uses type 9's base of 8 and the level at card 5, so it deals 4 at level 0.
        return damage(9, 0) / 2;
    }

    public static int scaleSpeed(int v) {
        // Rounds toward zero: 5 becomes 2 and -5 becomes -2.
        return v / 2;
    }

    // Rocket launcher's reload, in frames
    public static int rocketReload() {
        return 240;
    }

    public static int randomDelay() {
        // With a reload of 240 this gives 120 + 1 + 0..119, so 121..240 frames.
        return rocketReload() / 2 + 1 + random.nextInt(rocketReload() / 2);
    }

    // Capturer's rest, in frames: shorter with its level
    public static int capturerRest() {
        // It drops by one frame per level.
        return 120 - defenderLevel[7];
    }

    public static int randomShortDelay() {
        // At level 0 this gives 60 + 1 + 0..59, so 61..120 frames.
        return capturerRest() / 2 + 1 + random.nextInt(capturerRest() / 2);
    }

    // A dying monster leaves an extra soul worth points
    public static boolean rollChance() {
        // True on half of the calls on average.
        return random.nextInt(2) == 0;
    }

    // p is the monster type 12..18
    public static int soulPoints(int p) {
        // Type 12 gives 20 points and 10 money, and type 18 gives 80 points and 40 money.
        return 10 * (p - 10);
    }

    public static int soulMoney(int p) {
        return 5 * (p - 10);
    }

    // Stage end
    // A seed of type t still standing yields twice its price
    public static int actorBonus(int t) {
        // A type 0 seed gives 100.
        return 2 * seedCost(t);
    }

    public static int stageBonus() {
        // Stage 100 with 8 seeds planted and none lost gives 100*1 + 50*8 = 500.
        return 100 * (GameState.stage % 100 + 1) + 50 * (plantedCount - lostCount);
    }

    public static int plantRating() {
        return rate(plantedCount - lostCount, 8);
    }

    public static int waveRating() {
        // Rates the seeds still kept against the stage's target.
        int target = stageTargets[GameState.stage % 100];
        return rate(target - lostCount, target);
    }

    public static int bonusRating() {
        // The best value is the bonus a stage gives with 8 net seeds, such as 500 for stage 100,
        // which then rates 2.
        return rate(stageBonus(), 100 * (GameState.stage % 100 + 1) + 400);
    }

    private static int rate(int value, int best) {
        // Gives 2 at or above best, 1 at half or more, and 0 below. For a best of 8: 8 rates 2, 4
        // rates 1 and 3 rates 0.
        return value >= best ? 2 : value * 2 >= best ? 1 : 0;
    }

    // Saves
    public static void save(int slot) {
        Calendar now = Calendar.getInstance();
        saveMonth[slot] = now.get(Calendar.MONTH) + 1;
        saveDay[slot] = now.get(Calendar.DAY_OF_MONTH);
        saveHour[slot] = now.get(Calendar.HOUR_OF_DAY);
        saveMinute[slot] = now.get(Calendar.MINUTE);
        // slotUsed and the date are set before writing. If the write fails, the catch below reads
        // them back from the store.
        slotUsed[slot] = true;
        try {
            // The layout is 4 date bytes, then points as an int, then 9 stage booleans, then for
            // each of the 8 cards an unlock boolean and a level byte, plus a seed boolean for the
            // first 6. Money and coins are not part of it. read() must follow exactly this order.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(saveMonth[slot]);
            out.writeByte(saveDay[slot]);
            out.writeByte(saveHour[slot]);
            out.writeByte(saveMinute[slot]);
            out.writeInt(points);
            for (int i = 0; i < 9; i++) {
                out.writeBoolean(stageUnlocked[i]);
            }
            for (int i = 0; i < 8; i++) {
                out.writeBoolean(defenderUnlocked[i]);
                out.writeByte(defenderLevel[i]);
                if (i < 6) {
                    out.writeBoolean(seedUnlocked[i]);
                }
            }
            write(storePrefix + slot, bytes);
        } catch (Exception e) {
            // not saved: the slot shows what its store still holds
            readSlot(slot);
        }
    }

    public static void load(int slot) {
        // If the slot has no store, nothing changes. A read error stops partway: the fields read
        // before it keep their new values and the call still counts the slot as used.
        read(slot, true);
    }

    // Fills slotUsed and the date of the slot; true when it holds a game
    public static boolean readSlot(int slot) {
        return read(slot, false);
    }

    private static boolean read(int slot, boolean all) {
        DataInputStream in = open(storePrefix + slot);
        // Only whether the store and its record 1 open decides slotUsed, not whether the data
        // parses.
        slotUsed[slot] = in != null;
        if (in == null) {
            return false;
        }
        try {
            saveMonth[slot] = in.readByte();
            saveDay[slot] = in.readByte();
            saveHour[slot] = in.readByte();
            saveMinute[slot] = in.readByte();
            // A slot listing reads only the four date bytes.
            if (all) {
                points = in.readInt();
                for (int i = 0; i < 9; i++) {
                    stageUnlocked[i] = in.readBoolean();
                }
                for (int i = 0; i < 8; i++) {
                    defenderUnlocked[i] = in.readBoolean();
                    defenderLevel[i] = in.readByte();
                    if (i < 6) {
                        seedUnlocked[i] = in.readBoolean();
                    }
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    // A stage left from the pause menu: its counters and every active actor
    public static void saveGate(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The stage comes first so that hasGate can read it alone.
            out.writeInt(GameState.stage);
            out.writeInt(wave);
            out.writeInt(spawnedInWave);
            out.writeInt(killedInWave);
            out.writeInt(plantedCount);
            out.writeInt(lostCount);
            out.writeInt(money);
            out.writeInt(points);
            Actor[] pool = GameState.actors;
            for (int i = 0; i < pool.length; i++) {
                Actor a = pool[i];
                // slots 18..27 hold passing things: aim cursor, flying rocket, hit flashes
                if (a != null && a.flags[3] && (i < 18 || i > 27)) {
                    int bits = 0;
                    // Packs flags 0..3 into the low four bits; flags 0 and 3 set give 9.
                    for (int k = 0; k < 4; k++) {
                        if (a.flags[k]) {
                            bits |= 1 << k;
                        }
                    }
                    // Each kept actor takes 22 bytes: a short index, 3 bytes, a boolean and 4
                    // ints.
                    out.writeShort(i);
                    out.writeByte(a.typeId);
                    out.writeByte(a.action);
                    out.writeByte(bits);
                    out.writeBoolean(a.stationary);
                    out.writeInt(a.posX);
                    out.writeInt(a.posY);
                    out.writeInt(a.hp);
                    out.writeInt(a.delay);
                }
            }
            // A negative index ends the list for loadGate's loop.
            out.writeShort(-1);
            write(storePrefix + "gate" + slot, bytes);
        } catch (Exception e) {
        }
    }

    // Whether a gate is kept; if so GameState.stage becomes its stage, for loading
    public static boolean hasGate(int slot) {
        // This changes GameState.stage as a side effect, even though it only checks for a gate.
        DataInputStream in = open(storePrefix + "gate" + slot);
        if (in == null) {
            return false;
        }
        try {
            GameState.stage = in.readInt();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // Restores the gate of the current stage into the loaded pool, then removes it
    public static boolean loadGate(int slot) {
        String name = storePrefix + "gate" + slot;
        DataInputStream in = open(name);
        if (in == null) {
            return false;
        }
        try {
            // A gate for another stage is left in place and not applied.
            if (in.readInt() != GameState.stage) {
                return false;
            }
            wave = in.readInt();
            spawnedInWave = in.readInt();
            killedInWave = in.readInt();
            plantedCount = in.readInt();
            lostCount = in.readInt();
            money = in.readInt();
            points = in.readInt();
            Actor[] pool = GameState.actors;
            for (int i = 0; i < pool.length; i++) {
                // Every actor is first switched off, so that only the kept actors come back
                // active.
                if (pool[i] != null) {
                    pool[i].flags[3] = false;
                }
            }
            for (int i = in.readShort(); i >= 0; i = in.readShort()) {
                // The pool must already hold an actor at every kept index, so the stage has to be
                // loaded with the same layout first.
                Actor a = pool[i];
                int type = a.typeId = in.readByte();
                int action = in.readByte();
                int bits = in.readByte();
                for (int k = 0; k < 4; k++) {
                    a.flags[k] = (bits >> k & 1) != 0;
                }
                a.stationary = in.readBoolean();
                a.posX = in.readInt();
                a.posY = in.readInt();
                a.hp = in.readInt();
                a.delay = in.readInt();
                // actions aimed at an actor or a point that was not kept start over
                if (type == 11) {
                    // This keeps the two low bits, so action 5 becomes 1 and action 6 becomes 2.
                    action &= 3;
                }
                if (type == 10 && action == 1) {
                    // The change to 3 happens before the rocket check below, so only launchers
                    // that were kept in action 0 count as ready.
                    action = 3;
                }
                if (type >= 12 && action == 5) {
                    action = 1;
                }
                if (type == 10 && action == 0) {
                    GameScreen.rocketsReady++;
                }
                a.action = action;
            }
            // The gate is deleted only after a full read, so it is loaded once. After a read error
            // the store stays and true is still returned.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        return true;
    }

    private static DataInputStream open(String name) {
        try {
            // false makes a missing store throw, which becomes null. The data is always record 1,
            // the one write() adds first.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            } finally {
                // The store can be closed before the stream is read, because getRecord returns the
                // bytes as its own array.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static void write(String name, ByteArrayOutputStream bytes) throws Exception {
        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // Each store holds one record: it is replaced once it exists and added the first time.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
