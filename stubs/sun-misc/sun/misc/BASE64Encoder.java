/*
 * Stand-in for the JDK 8 internal sun.misc.BASE64Encoder, which later JDKs and Android lack.
 * Hands on to java.util.Base64; writes 76 characters a line with a line separator after each
 * full line, as the old encoder did.
 */
package sun.misc;

import java.util.Arrays;
import java.util.Base64;

public class BASE64Encoder {

    private static final int BYTES_PER_LINE = 57;

    public String encode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i += BYTES_PER_LINE) {
            int n = Math.min(BYTES_PER_LINE, data.length - i);
            sb.append(Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, i, i + n)));
            if (n == BYTES_PER_LINE) {
                sb.append(System.lineSeparator());
            }
        }
        return sb.toString();
    }
}
