package com.motorola.httpserver.webserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Makes the keystores SocketServer needs for HTTPS: a root CA keystore and, per listening
 * address, a server keystore holding the key the TLS server socket presents. The certificates are
 * self-signed X.509 v3 (RSA 2048, SHA256withRSA), encoded here in DER and read back through the
 * platform's CertificateFactory, so no certificate library is needed.
 */
public class SSLCertificates
{
  /** Alias of the root CA entry; SocketServer reads the root certificate by this alias */
  public static final String ROOT_CA_ALIAS = "Motorola SSL CA";

  /** Alias of the server key entry */
  public static final String SERVER_ALIAS = "server";

  private static final int KEY_SIZE = 2048;

  private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

  // Object identifiers
  private static final int[] OID_SHA256_WITH_RSA = { 1, 2, 840, 113549, 1, 1, 11 };
  private static final int[] OID_COMMON_NAME = { 2, 5, 4, 3 };
  private static final int[] OID_ORG_UNIT = { 2, 5, 4, 11 };
  private static final int[] OID_BASIC_CONSTRAINTS = { 2, 5, 29, 19 };
  private static final int[] OID_KEY_USAGE = { 2, 5, 29, 15 };

  // DER tags
  private static final int TAG_BOOLEAN = 0x01;
  private static final int TAG_INTEGER = 0x02;
  private static final int TAG_BIT_STRING = 0x03;
  private static final int TAG_OCTET_STRING = 0x04;
  private static final int TAG_NULL = 0x05;
  private static final int TAG_OID = 0x06;
  private static final int TAG_UTF8_STRING = 0x0C;
  private static final int TAG_UTC_TIME = 0x17;
  private static final int TAG_GENERALIZED_TIME = 0x18;
  private static final int TAG_SEQUENCE = 0x30;
  private static final int TAG_SET = 0x31;
  private static final int TAG_CONTEXT_0 = 0xA0;
  private static final int TAG_CONTEXT_3 = 0xA3;

  // Key usage bits: digitalSignature, keyEncipherment, keyCertSign, cRLSign
  private static final int KU_DIGITAL_SIGNATURE = 0x80;
  private static final int KU_KEY_ENCIPHERMENT = 0x20;
  private static final int KU_KEY_CERT_SIGN = 0x04;
  private static final int KU_CRL_SIGN = 0x02;

  private static final SecureRandom sRandom = new SecureRandom();

  private SSLCertificates()
  {
  }

  /**
   * Initializes the empty keystore with a new root CA: a key pair and its self-signed CA
   * certificate, stored under ROOT_CA_ALIAS with the keystore password. The certificate is valid
   * from daysPast days ago to daysFuture days ahead.
   */
  public static void createRootKeystore(KeyStore keystore, char[] keystorePasswd,
    int daysPast, int daysFuture) throws Exception
  {
    KeyPair kp = generateKeyPair();
    X509Certificate cert = selfSigned(kp, name(ROOT_CA_ALIAS, null), true, daysPast, daysFuture);

    keystore.load(null, keystorePasswd);
    keystore.setKeyEntry(ROOT_CA_ALIAS, kp.getPrivate(), keystorePasswd, new Certificate[] { cert });
  }

  /**
   * Initializes the empty keystore with the server's key: a key pair and its certificate, whose
   * common name is the listening address and whose unit is the device id (left out when null),
   * stored under SERVER_ALIAS with the certificate password, the one the key manager factory
   * opens it with. The root certificate, when given, is added as a trusted entry under
   * ROOT_CA_ALIAS so the keystore carries the CA that clients are told to trust. Only the root
   * certificate is at hand, not its key, so the server certificate is self-signed.
   */
  public static void createServerKeystore(KeyStore keystore, InetAddress addr,
    char[] keystorePasswd, char[] certPasswd, int daysPast, int daysFuture,
    Certificate rootCA, String deviceId) throws Exception
  {
    KeyPair kp = generateKeyPair();
    X509Certificate cert = selfSigned(kp, name(addr.getHostAddress(), deviceId), false,
      daysPast, daysFuture);

    keystore.load(null, keystorePasswd);
    keystore.setKeyEntry(SERVER_ALIAS, kp.getPrivate(), certPasswd, new Certificate[] { cert });
    if (rootCA != null)
      keystore.setCertificateEntry(ROOT_CA_ALIAS, rootCA);
  }

  private static KeyPair generateKeyPair() throws Exception
  {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(KEY_SIZE, sRandom);
    return kpg.generateKeyPair();
  }

  /**
   * Builds, signs and parses a self-signed certificate: issuer and subject are the same name.
   */
  private static X509Certificate selfSigned(KeyPair kp, byte[] name, boolean ca,
    int daysPast, int daysFuture) throws Exception
  {
    byte[] sigAlg = sequence(oid(OID_SHA256_WITH_RSA), der(TAG_NULL, new byte[0]));

    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.add(Calendar.DAY_OF_MONTH, -daysPast);
    Date notBefore = cal.getTime();
    cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.add(Calendar.DAY_OF_MONTH, daysFuture);
    Date notAfter = cal.getTime();

    // Positive 64 bit serial number
    byte[] serial = new BigInteger(64, sRandom).add(BigInteger.ONE).toByteArray();

    int keyUsage = ca ? (KU_KEY_CERT_SIGN | KU_CRL_SIGN | KU_DIGITAL_SIGNATURE)
                      : (KU_DIGITAL_SIGNATURE | KU_KEY_ENCIPHERMENT);
    byte[] extensions = der(TAG_CONTEXT_3, sequence(
      sequence(oid(OID_BASIC_CONSTRAINTS), der(TAG_BOOLEAN, new byte[] { (byte) 0xFF }),
        der(TAG_OCTET_STRING, ca ? sequence(der(TAG_BOOLEAN, new byte[] { (byte) 0xFF }))
                                 : sequence())),
      sequence(oid(OID_KEY_USAGE), der(TAG_BOOLEAN, new byte[] { (byte) 0xFF }),
        der(TAG_OCTET_STRING, bitString(keyUsage)))));

    byte[] tbs = sequence(
      der(TAG_CONTEXT_0, der(TAG_INTEGER, new byte[] { 2 })), // version 3
      der(TAG_INTEGER, serial),
      sigAlg,
      name,
      sequence(time(notBefore), time(notAfter)),
      name,
      kp.getPublic().getEncoded(), // SubjectPublicKeyInfo, already DER
      extensions);

    byte[] certDer = sequence(tbs, sigAlg, bitString(sign(kp.getPrivate(), tbs)));

    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certDer));
  }

  private static byte[] sign(PrivateKey key, byte[] data) throws Exception
  {
    Signature s = Signature.getInstance(SIGNATURE_ALGORITHM);
    s.initSign(key);
    s.update(data);
    return s.sign();
  }

  /**
   * A distinguished name with a common name and, when given, an organizational unit.
   */
  private static byte[] name(String commonName, String unit) throws IOException
  {
    byte[] cn = der(TAG_SET, sequence(oid(OID_COMMON_NAME),
      der(TAG_UTF8_STRING, commonName.getBytes(StandardCharsets.UTF_8))));
    if (unit == null || unit.length() == 0)
      return sequence(cn);
    byte[] ou = der(TAG_SET, sequence(oid(OID_ORG_UNIT),
      der(TAG_UTF8_STRING, unit.getBytes(StandardCharsets.UTF_8))));
    return sequence(cn, ou);
  }

  /**
   * UTCTime for the years 1950 to 2049, GeneralizedTime otherwise, as RFC 5280 requires.
   */
  private static byte[] time(Date d) throws IOException
  {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.setTime(d);
    int year = cal.get(Calendar.YEAR);
    boolean utc = year >= 1950 && year < 2050;
    SimpleDateFormat f = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'",
      Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return der(utc ? TAG_UTC_TIME : TAG_GENERALIZED_TIME,
      f.format(d).getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * A named bit string of one byte (the key usage bits), trailing zero bits marked unused.
   */
  private static byte[] bitString(int bits) throws IOException
  {
    int unused = 0;
    while (unused < 7 && (bits & (1 << unused)) == 0)
      unused++;
    return der(TAG_BIT_STRING, new byte[] { (byte) unused, (byte) bits });
  }

  private static byte[] bitString(byte[] data) throws IOException
  {
    byte[] v = new byte[data.length + 1];
    System.arraycopy(data, 0, v, 1, data.length);
    return der(TAG_BIT_STRING, v);
  }

  private static byte[] oid(int[] arcs) throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    bos.write(arcs[0] * 40 + arcs[1]);
    for (int i = 2; i < arcs.length; i++)
    {
      int v = arcs[i];
      // Base 128, high bit set on all but the last byte
      int shift = 28;
      while (shift > 0 && (v >>> shift) == 0)
        shift -= 7;
      for (; shift > 0; shift -= 7)
        bos.write(((v >>> shift) & 0x7F) | 0x80);
      bos.write(v & 0x7F);
    }
    return der(TAG_OID, bos.toByteArray());
  }

  private static byte[] sequence(byte[]... parts) throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    for (byte[] p : parts)
      bos.write(p);
    return der(TAG_SEQUENCE, bos.toByteArray());
  }

  /**
   * One DER element: tag, definite length (short or long form), contents.
   */
  private static byte[] der(int tag, byte[] content) throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(content.length + 6);
    bos.write(tag);
    int len = content.length;
    if (len < 0x80)
    {
      bos.write(len);
    }
    else
    {
      int n = (len > 0xFFFFFF) ? 4 : (len > 0xFFFF) ? 3 : (len > 0xFF) ? 2 : 1;
      bos.write(0x80 | n);
      for (int i = n - 1; i >= 0; i--)
        bos.write((len >>> (8 * i)) & 0xFF);
    }
    bos.write(content);
    return bos.toByteArray();
  }
}
