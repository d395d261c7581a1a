package app.util;

import android.util.Base64;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES (CBC, PKCS5 padding, the key as IV) as the ps server reads it.
 */
public class DesCipher {

  /** The 8-character key shared with the ps server. */
  public static final String defaultKey = "Xp7Ps2Lk";

  public static String encryptUrl(String text, String key) throws Exception {
    byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
    Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE,
        SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)),
        new IvParameterSpec(keyBytes));
    byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    return URLEncoder.encode(Base64.encodeToString(encrypted, Base64.NO_WRAP), "utf-8");
  }
}
