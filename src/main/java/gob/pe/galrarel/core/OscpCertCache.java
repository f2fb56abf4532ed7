/*
 * Keeps the first revocation answer stored for each certificate serial number; later puts for a
 * known serial are ignored, and get returns null for an unknown one.
 */
package gob.pe.galrarel.core;

import java.util.HashMap;

public class OscpCertCache {

    // <serialNumber, revocado por OCSP>
    public HashMap<String, Boolean> mapOscpResult;

    public OscpCertCache() {
        mapOscpResult = new HashMap<>();
    }

    /**
     * A null value still counts as stored, so keyExist, not get, tells whether a serial already
     * has an entry.
     */
    public void put(String serialNumber, Boolean elCertificadoEstaRevocadoPorOCSP) {
        if (!keyExist(serialNumber)) {
            mapOscpResult.put(serialNumber, elCertificadoEstaRevocadoPorOCSP);
        }
    }

    public boolean keyExist(String serialNumber) {
        return mapOscpResult.containsKey(serialNumber);
    }

    public Boolean get(String serialNumber) {
        return mapOscpResult.get(serialNumber);
    }
}
