package gob.pe.galrarel.verify.core;

import gob.pe.contraloria.verify.core.TSLCore;

/**
 * La misma lista de confianza que TSLCore, con el nombre que usa PdfItextVerify.
 */
public class TSLTextCore extends TSLCore {

    public TSLTextCore(String tslFilePath) throws Exception {
        super(tslFilePath);
    }
}
