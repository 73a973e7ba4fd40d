/*
 * Generator and Store share the static pairs map, so a pair made by generateKeyPair is found by
 * any Store under its alias until engineDeleteEntry removes it.
 */
package com.zalroria.remoteunlock.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Android's device key store ("AndroidKeyStore"), which only a device has. A JCA
 * provider installed by stubs/keystore.security (-Djava.security.properties): a KeyStore that
 * holds RSA key pairs in memory, and an RSA KeyPairGenerator that takes the alias of a
 * KeyPairGeneratorSpec and stores the pair under it. The private key never leaves the store but
 * through getKey, as on a device.
 */
public final class AndroidKeyStoreProvider extends Provider {
  private static final Map<String, KeyPair> pairs = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Stand-in for the device key store");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.RSA", Generator.class.getName());
  }

  public static final class Generator extends KeyPairGeneratorSpi {
    private String alias;

    @Override
    public void initialize(int keysize, SecureRandom random) {
      throw new UnsupportedOperationException("initialize with a KeyPairGeneratorSpec");
    }

    @Override
    public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
      try {
        alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException("not a KeyPairGeneratorSpec: " + spec, e);
      }
    }

    @Override
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        rsa.initialize(2048);
        KeyPair pair = rsa.generateKeyPair();
        pairs.put(alias, pair);
        return pair;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override
    public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = pairs.get(alias);
      return pair == null ? null : pair.getPrivate();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = engineGetCertificate(alias);
      return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      KeyPair pair = pairs.get(alias);
      // A plain Certificate in this stub, unlike the device key store, which returns a self-signed
      // X509Certificate that can be verified.
      return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // Null in this stub, unlike the device key store, which returns the date the entry was made.
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineDeleteEntry(String alias) {
      pairs.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(pairs.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return pairs.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return pairs.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return pairs.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }
  }

  /** Carries a stored pair's public key, as the key store's self-signed certificate does. */
  private static final class PublicKeyCertificate extends Certificate {
    private final PublicKey key;

    PublicKeyCertificate(PublicKey key) {
      super("X.509");
      this.key = key;
    }

    @Override
    public byte[] getEncoded() {
      return key.getEncoded();
    }

    @Override
    public void verify(PublicKey key) {
      throw new UnsupportedOperationException("a stand-in certificate carries no signature");
    }

    @Override
    public void verify(PublicKey key, String sigProvider) {
      verify(key);
    }

    @Override
    public String toString() {
      return "Stand-in certificate for " + key;
    }

    @Override
    public PublicKey getPublicKey() {
      return key;
    }
  }
}
