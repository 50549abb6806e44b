/*
 * ASN.1 element that carries a certificate as the two-item SEQUENCE { OID, OCTET STRING }. P12_SM2
 * stores the whole DER-encoded certificate in the octet string and later parses it back to read
 * the public key. Objects come either from the public constructor, which fixes the OID to
 * sm2_data, or from getInstance, which reads both items positionally.
 */
package cn.com.synonor.pki.core.sm2.asn1;

import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1EncodableVector;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Object;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1ObjectIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1OctetString;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Primitive;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Sequence;
import cn.com.synonor.pki.core.bouncycastle.asn1.DEROctetString;
import cn.com.synonor.pki.core.bouncycastle.asn1.DERSequence;
import cn.com.synonor.pki.core.bouncycastle.asn1.gm.GMObjectIdentifiers;

public class CertInfo extends ASN1Object {

    private ASN1ObjectIdentifier dataTypeOid;

    /**
     * Despite the name, P12_SM2 fills this with a full encoded certificate, not a bare key.
     */
    private byte[] publicKey;

    public CertInfo(byte[] publicKey) {
        this.dataTypeOid = GMObjectIdentifiers.sm2_data;
        this.publicKey = publicKey;
    }

    public static CertInfo getInstance(Object o) {
        if (o instanceof CertInfo) {
            return (CertInfo) o;
        } else {
            // Returns null for null input. Anything else must convert to an ASN1Sequence,
            // otherwise ASN1Sequence.getInstance throws.
            return o != null ? new CertInfo(ASN1Sequence.getInstance(o)) : null;
        }
    }

    private CertInfo(ASN1Sequence seq) {
        this.dataTypeOid = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0));
        // The second item must already be an ASN1OctetString, otherwise the cast throws
        // ClassCastException.
        this.publicKey = ((ASN1OctetString) seq.getObjectAt(1)).getOctets();
    }

    public ASN1ObjectIdentifier getDataTypeOid() {
        return dataTypeOid;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    /**
     * Always writes the fixed sm2_data identifier, whatever dataTypeOid holds after parsing.
     */
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(GMObjectIdentifiers.sm2_data);
        v.add(new DEROctetString(this.publicKey));
        return new DERSequence(v);
    }
}
