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
 public String cipherText;
 private BufferedBlockCipher cipher = null;

 public LicenseCodec() {
 }

 public String makeCode(long lCode) {
  String strDecoded = new Long(lCode * 31421L + 6927L).toString();
  return new String(Base64.encode(strDecoded.getBytes()));
 }

 public final String decrypt() {
  byte[] abyKey = Base64.decode(key.getBytes());
  byte[] textToDecrypt = cipherText.getBytes();

  try {
   cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(
    new BlowfishEngine()));
   KeyParameter keyParameter = new KeyParameter(abyKey);
   cipher.init(true, keyParameter);
  } catch (Exception recordstoreexception) {
  }
  byte[] out = new byte[cipher.getOutputSize(textToDecrypt.length)];
  int i = cipher.processBytes(textToDecrypt, 0, textToDecrypt.length, out, 0);
  try {
   cipher.doFinal(out, i);
  } catch (InvalidCipherTextException codeException) {
  } catch (Exception recordstoreexception) {
  }
  return new String(Base64.encode(out));
 }
}
