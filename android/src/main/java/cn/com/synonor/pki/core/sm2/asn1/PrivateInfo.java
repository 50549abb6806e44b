/*
 * ASN.1 element holding the encrypted private key as SEQUENCE { data-type OID,
 * encryption-algorithm OID, OCTET STRING }. The public constructor fixes the OIDs to sm2_data and
 * sms4_cbc, and the private constructor reads all three items by position. P12_SM2 nests one of
 * these as its second item and takes the ciphertext from it to decrypt.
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

public class PrivateInfo extends ASN1Object {

    private ASN1ObjectIdentifier dataTypeOid;

    /*** 私钥加密算法oid SM4*/
    private ASN1ObjectIdentifier alg;

    /**
     * SM4-CBC ciphertext of the 32-byte private scalar, produced by P12_SM2.generatP12Data.
     */
    private byte[] encryPrivateKey;

    public PrivateInfo(byte[] encryPrivateKey) {
        this.dataTypeOid = GMObjectIdentifiers.sm2_data;
        this.alg = GMObjectIdentifiers.sms4_cbc;
        this.encryPrivateKey = encryPrivateKey;
    }

    public static PrivateInfo getInstance(Object o) {
        if (o instanceof PrivateInfo) {
            return (PrivateInfo) o;
        } else {
            // Returns null for null input; any other value must convert to an ASN1Sequence.
            return o != null ? new PrivateInfo(ASN1Sequence.getInstance(o)) : null;
        }
    }

    private PrivateInfo(ASN1Sequence seq) {
        this.dataTypeOid = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0));
        this.alg = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(1));
        // ASN1OctetString.getInstance is used here instead of a cast, so it raises its own
        // exception for a wrong type rather than a ClassCastException.
        this.encryPrivateKey = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
    }

    public ASN1ObjectIdentifier getDataTypeOid() {
        return dataTypeOid;
    }

    public ASN1ObjectIdentifier getAlg() {
        return alg;
    }

    public byte[] getEncryPrivateKey() {
        return encryPrivateKey;
    }

    /**
     * Both OIDs are written as constants, so a parsed object whose alg differs is re-encoded as
     * sms4_cbc.
     */
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(GMObjectIdentifiers.sm2_data);
        v.add(GMObjectIdentifiers.sms4_cbc);
        v.add(new DEROctetString(this.encryPrivateKey));
        return new DERSequence(v);
    }


}
