/*
 * Adds three ASN1ObjectIdentifier constants, each built once from a dotted string when the
 * interface initializes, so code that refers to this interface reaches them alongside every
 * identifier it inherits.
 */
package cn.com.synonor.pki.core.bouncycastle.asn1.gm;

import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * BouncyCastle's GM identifiers (relocated as BCGMObjectIdentifiers) with the SM2 cryptographic
 * message types of GM/T 0010 that it lacks.
 */
public interface GMObjectIdentifiers extends BCGMObjectIdentifiers {
    ASN1ObjectIdentifier sm2_data = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
    ASN1ObjectIdentifier sm2_signedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");
    ASN1ObjectIdentifier sm2_envelopedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");
}
