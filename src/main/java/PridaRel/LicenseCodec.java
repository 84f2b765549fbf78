/*
 * Derives a Base64 key string from a numeric code, and encrypts plainText under key with padded
 * Blowfish in CBC mode, returning Base64 ciphertext. Callers set the public key and plainText
 * fields before calling encrypt, and makeCode's result has the form that key expects.
 */
package PridaRel;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;

public class LicenseCodec {
 public String key;
 public String plainText;
 private BufferedBlockCipher cipher = null;

 public LicenseCodec() {
 }

 public String makeCode(long masterCode) {
  // Example: masterCode 2 gives 2*31421+6927 = 69769, so the encoded bytes are the ASCII digits
  // "69769"; a very large masterCode wraps around in long arithmetic.
  String keyDigits = Long.toString(masterCode * 31421L + 6927L);
  return new String(Base64.encode(keyDigits.getBytes()));
 }

 public final String encrypt() {
  // The key is Base64-decoded, so a value from makeCode yields its decimal digit bytes as the
  // Blowfish key.
  byte[] keyBytes = Base64.decode(key.getBytes());
  byte[] textToEncrypt = plainText.getBytes();

  try {
   cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(
    new BlowfishEngine()));
   KeyParameter keyParameter = new KeyParameter(keyBytes);
   cipher.init(true, keyParameter);
  } catch (Exception e) {
  }
  // The buffer is sized for the padded length, so doFinal can write the final block at offset i
  // after the bytes already produced.
  byte[] out = new byte[cipher.getOutputSize(textToEncrypt.length)];
  int i = cipher.processBytes(textToEncrypt, 0, textToEncrypt.length, out, 0);
  try {
   cipher.doFinal(out, i);
  } catch (InvalidCipherTextException e) {
  } catch (Exception e) {
  }
  return new String(Base64.encode(out));
 }
}
