package pe.gob.galrarel.firma.pe.signature;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Utilidades sobre firmas CMS.
 */
public class SigUtils {

    /**
     * Sello de tiempo de la firma (atributo no firmado id-aa-signatureTimeStampToken), o null si
     * la firma no lo tiene.
     */
    public static TimeStampToken extractTimeStampTokenFromSignerInformation(SignerInformation signerInformation) throws Exception {
        AttributeTable unsigned = signerInformation.getUnsignedAttributes();
        if (unsigned == null) {
            return null;
        }
        Attribute attribute = unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (attribute == null) {
            return null;
        }
        ASN1Encodable token = attribute.getAttrValues().getObjectAt(0);
        return new TimeStampToken(new CMSSignedData(token.toASN1Primitive().getEncoded()));
    }
}
