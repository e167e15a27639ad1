/*
 * Stand-in for Decoder, which hides the billing key. It decodes nothing: the key stays hidden, so
 * the purchase signature check stays in force and no purchase passes it.
 */
package dorrilor.billing.mmandroidbillingplugin;

public class Decoder {
    public static byte[] hexStringToByteArray(String hex) {
        return new byte[0];
    }

    public static byte[] encode(byte[] data, byte[] key) {
        return new byte[0];
    }
}
