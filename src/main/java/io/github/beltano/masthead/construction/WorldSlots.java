package io.github.beltano.masthead.construction;

import java.util.HashMap;
import java.util.UUID;

/**
 * World UUID ↔ small numeric slot, assigned once at first contact, with per-slot flags.
 */
final class WorldSlots {

    /**
     * Distinct from -1, which means the world was seen but given no slot.
     */
    static final int NEW = -2;     // slotOf: never seen this world
    static final int CAP = 63;

    private HashMap<UUID, Integer> slotOf = new HashMap<>();
    private UUID[] slotToWorld = new UUID[CAP];
    boolean[] bedsExplode = new boolean[CAP];
    boolean[] anchorsExplode = new boolean[CAP];
    private UUID lastUid;
    private int lastSlot = -1;
    private int used;
    long overflow;

    /** Slot for a world, or NEW if it has never been assigned one; -1 = assigned no slot. The last
     *  answer is remembered. */
    int slotOf(UUID uid) {
        // Compared by reference. An equal UUID held in another object misses here and goes to the
        // map, with the same answer.
        if (uid == lastUid) return lastSlot;
        Integer s = slotOf.get(uid);
        // A miss is not remembered, so NEW is looked up in the map each time.
        if (s == null) return NEW;
        lastUid = uid;
        return lastSlot = s;
    }

    /**
     * Takes the next free slot unless noPhysical is set or all CAP slots are used. Slots are never
     * given back before reset(), and a second call for the same world takes another slot.
     */
    int assign(UUID uid, boolean noPhysical, boolean explodesBeds, boolean explodesAnchors) {
        int slot = -1;
        if (!noPhysical) {
            if (used < CAP) {
                slot = used++;
                slotToWorld[slot] = uid;
                bedsExplode[slot] = explodesBeds;
                anchorsExplode[slot] = explodesAnchors;
            } else {
                // Counts worlds turned away for lack of a slot; noPhysical worlds are not counted.
                overflow++;
            }
        }
        // Remembered even without a slot, so the world is not asked about again.
        slotOf.put(uid, slot);
        lastUid = uid;
        lastSlot = slot;
        return slot;
    }

    UUID[] snapshot() {
        // A copy, so the caller's array does not change with later assignments. Unused slots are
        // null.
        return slotToWorld.clone();
    }

    void reset() {
        slotOf = new HashMap<>();
        // Fresh arrays rather than cleared ones, so anyone still holding the old flag arrays keeps
        // seeing the old values.
        slotToWorld = new UUID[CAP];
        bedsExplode = new boolean[CAP];
        anchorsExplode = new boolean[CAP];
        lastUid = null;
        lastSlot = -1;
        used = 0;
        overflow = 0;
    }

    // A section key: slot from bit 52, section x in 22 bits from bit 30, section y in 8 bits from bit 22,
    // section z in the low 22 bits. The coordinate readers sign-extend.
    static long sectionKey(int slot, int sx, int sy, int sz) {
        // slot takes bits 52-63. Section x and z wrap beyond ±2,097,152, and y wraps outside
        // -128..127.
        return ((long) slot << 52) | (((long) sx & 0x3FFFFFL) << 30) | (((long) sy & 0xFFL) << 22) | ((long) sz & 0x3FFFFFL);
    }

    static int slot(long key) {
        // The unsigned shift keeps the slot field from being sign-extended.
        return (int) (key >>> 52);
    }

    static int cx(long key) {
        return (int) ((key << 12) >> 42);
    }

    static int sy(long key) {
        return (int) ((key << 34) >> 56);
    }

    static int cz(long key) {
        return (int) ((key << 42) >> 42);
    }

    /** Index of the 4³ cube a block sits in within its 16³ section: x in bits 0-1, z in bits 2-3, y in bits 4-5. */
    static int sc(int x, int y, int z) {
        // Each coordinate is first reduced to its offset in the section, which also works for
        // negatives. Example: block (5, 9, 14) gives 1 | 3<<2 | 2<<4 = 45, and x = -1 lands in
        // sub-cube x 3.
        return ((x & 15) >> 2) | (((z & 15) >> 2) << 2) | (((y & 15) >> 2) << 4);
    }
}
