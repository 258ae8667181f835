/*
 * Groups client protocol ranges; only 1.7 and 1.8 report legacy collision order, and every version
 * reports the same 0.6 by 1.8 player size.
 */
package ac.aegis.anticheat.version;

public enum ClientVersion {
    V1_7,
    V1_8,
    V1_9_TO_1_12,
    V1_13_TO_1_16,
    V1_17_TO_1_20,
    V1_20_PLUS;

    public boolean legacyCollisionOrder() {
        return this == V1_7 || this == V1_8;
    }

    public double playerWidth() {
        return 0.6;
    }

    public double playerHeight() {
        return 1.8;
    }
}
