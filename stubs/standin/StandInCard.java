/*
 * Stand-in for the smart card in the stand-in reader; no part of the product. It answers
 * SELECT (the master file, the default application or its one application) and GET CHALLENGE,
 * and gives the ISO 7816-4 error status for anything else.
 */
package standin;

import java.security.SecureRandom;
import java.util.Arrays;

final class StandInCard {
    /** T=0 and T=1, historical bytes "STANDIN!", and the check byte that T=1 asks for. */
    static final byte[] ATR = {0x3B, (byte) 0x88, (byte) 0x80, 0x01,
            'S', 'T', 'A', 'N', 'D', 'I', 'N', '!', 0};
    static final byte[] APPLICATION = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};

    static {
        for (int i = 1; i < ATR.length - 1; i++) {
            ATR[ATR.length - 1] ^= ATR[i];
        }
    }

    private StandInCard() {
    }

    static byte[] process(byte[] apdu, SecureRandom random) {
        if (apdu.length < 4) {
            return new byte[]{0x67, 0x00};
        }
        if (apdu[0] != 0) {
            return new byte[]{0x6E, 0x00};
        }
        int lc = apdu.length > 5 ? apdu[4] & 255 : 0;
        byte[] data = Arrays.copyOfRange(apdu, Math.min(5, apdu.length), Math.min(5 + lc, apdu.length));
        switch (apdu[1] & 255) {
            case 0xA4:
                if (lc != data.length) {
                    return new byte[]{0x67, 0x00};
                }
                boolean known = data.length == 0 || Arrays.equals(data, new byte[]{0x3F, 0x00})
                        || Arrays.equals(data, APPLICATION);
                return known ? new byte[]{(byte) 0x90, 0x00} : new byte[]{0x6A, (byte) 0x82};
            case 0x84: {
                if (apdu.length != 5) {
                    return new byte[]{0x67, 0x00};
                }
                int le = apdu[4] == 0 ? 256 : apdu[4] & 255;
                byte[] response = new byte[le + 2];
                random.nextBytes(response);
                response[le] = (byte) 0x90;
                response[le + 1] = 0x00;
                return response;
            }
            default:
                return new byte[]{0x6D, 0x00};
        }
    }
}
