/*
 * Two five-entry byte tables; createSpeeds returns a fresh array holding the same values as
 * speeds.
 */
package game;

public interface SpeedTable {

    byte[] speeds = new byte[]{0, 4, 8, 12, 16};
    byte[] yOffsets = new byte[]{21, 25, 29, 33, 37};

    static byte[] createSpeeds() {
        byte[] speeds = new byte[5];
        speeds[1] = 4;
        speeds[2] = 8;
        speeds[3] = 12;
        speeds[4] = 16;
        return speeds;
    }

}
