/*
 * Builds a throwaway test PKI: one SM2 and one RSA root key pair, a self-issued root certificate
 * for each, and an issue method that signs any subject key with either root. The static fields are
 * declared in dependency order: the serial counter and both key pairs must exist before the two
 * root certificates are built, because building them calls issue. Every certificate, roots
 * included, takes the next serial from the shared counter.
 */
package cn.com.synonor.pki.core;

import cn.com.synonor.pki.core.bouncycastle.asn1.x500.X500Name;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.Extension;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cn.com.synonor.pki.core.bouncycastle.cert.X509v3CertificateBuilder;
import cn.com.synonor.pki.core.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import cn.com.synonor.pki.core.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import cn.com.synonor.pki.core.util.KeyUtil;
import cn.com.synonor.pki.core.x509.X509Certificate;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/** The tests' CA: an SM2 and an RSA root that issue certificates with a SubjectKeyIdentifier. */
public final class TestPki {
    /**
     * Shared serial counter; incrementAndGet runs before each use, so the SM2 root gets 0x1001,
     * the RSA root 0x1002, and later certificates 0x1003 upward.
     */
    private static final AtomicLong SERIAL = new AtomicLong(0x1000);
    public static final KeyPair SM2_CA_KEY = KeyUtil.generateKeyPair("SM2", 0);
    public static final KeyPair RSA_CA_KEY = KeyUtil.generateKeyPair("RSA", 1024);
    /**
     * The root is self-issued because its subject equals the SM2 issuer name chosen in issue, and
     * it is signed with its own key. This must stay below the key fields, or issue would read a
     * null key pair during class initialisation.
     */
    public static final X509Certificate SM2_CA = issue("CN=Test SM2 CA,O=Org", SM2_CA_KEY.getPublic(), true, false);
    public static final X509Certificate RSA_CA = issue("CN=Test RSA CA,O=Org", RSA_CA_KEY.getPublic(), false, false);

    public static X509Certificate issue(String subject, PublicKey key, boolean sm2Ca, boolean expired) {
        // Re-encodes the JCA key as a SubjectPublicKeyInfo so both overloads share one builder
        // path.
        return issue(subject, SubjectPublicKeyInfo.getInstance(key.getEncoded()), sm2Ca, expired);
    }

    /** Issued by the SM2 CA with SM3WITHSM2 or the RSA CA with SHA256WITHRSA; root names sign themselves. */
    public static X509Certificate issue(String subject, SubjectPublicKeyInfo key, boolean sm2Ca, boolean expired) {
        try {
            long now = System.currentTimeMillis();
            String issuer = sm2Ca ? "CN=Test SM2 CA,O=Org" : "CN=Test RSA CA,O=Org";
            // notBefore is one day back, so the certificate is already valid when it is issued.
            // When expired is set, notAfter is one hour in the past; otherwise it is 365 days
            // ahead.
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name(issuer),
                    BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now - 86400000L),
                    new Date(expired ? now - 3600000L : now + 86400000L * 365), new X500Name(subject), key);
            // The non-critical SubjectKeyIdentifier is derived from the subject key itself, so the
            // same key always gives the same identifier.
            builder.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(key));
            KeyPair ca = sm2Ca ? SM2_CA_KEY : RSA_CA_KEY;
            return new X509Certificate(builder.build(new JcaContentSignerBuilder(sm2Ca ? "SM3WITHSM2" : "SHA256WITHRSA")
                    .setProvider("SYNONOR").build(ca.getPrivate())).getEncoded());
        } catch (Exception e) {
            // Checked builder and encoding failures are rethrown unchecked, so the static
            // initialisers above can call issue.
            throw new IllegalStateException(e);
        }
    }
}
