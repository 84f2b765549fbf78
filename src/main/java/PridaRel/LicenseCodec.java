package PridaRel;

import b.a.b.g;

public class LicenseCodec {
 public String key;
 public String cipherText;
 private b.a.b.b_2 cipher = null;

 public LicenseCodec() {
 }

 public String makeCode(long lCode) {
  String strDecoded = new Long(lCode * 31421L + 6927L).toString();
  return new String(b.a.a.a.a_2.if_(strDecoded.getBytes()));
 }

 public final String decrypt() {
  byte[] abyKey = b.a.a.a.a_2.a(key.getBytes());
  byte[] textToDecrypt = cipherText.getBytes();

  try {
   cipher = new b.a.b.a.a_2(new b.a.b.c.a_2(
    new b.a.b.b.a_2()));
   b.a.b.e.b_2 keyParameter = new b.a.b.e.b_2(abyKey);
   cipher.a(true, keyParameter);
  } catch (Exception recordstoreexception) {
  }
  byte[] out = new byte[cipher.if__2(textToDecrypt.length)];
  int i = cipher.a(textToDecrypt, 0, textToDecrypt.length, out, 0);
  try {
   cipher.a(out, i);
  } catch (g codeException) {
  } catch (Exception recordstoreexception) {
  }
  return new String(b.a.a.a.a_2.if_(out));
 }
}
