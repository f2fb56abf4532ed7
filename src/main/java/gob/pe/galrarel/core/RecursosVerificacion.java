/*
 * Holds two fixed lists of web addresses used for verification and hands them out either
 * separately or joined, with the basic ones first.
 */
package gob.pe.galrarel.core;

public class RecursosVerificacion {

    /**
     * The getters return this array itself, so a caller that writes into the returned array
     * changes it for every later caller.
     */
    static String[] VERIFICATION_OTHER_RESOURCES = {
        "http://crl.reniec.gob.pe/crl/sha2/caclass2.crl",
        "http://crl2.reniec.gob.pe/crl/sha2/caclass2.crl",
        "http://www.reniec.gob.pe/crt/sha2/caclass2.crt"
    };

    static String[] VERIFICATION_BASIC_RESOURCES = {
        "https://iofe.indecopi.gob.pe/TSL/tsl-pe.xml",
        "http://www.reniec.gob.pe/crt/sha2/caclass3.crt",
        "http://crl.reniec.gob.pe/arl/sha2/ecep.crl",
        "http://crl.reniec.gob.pe/arl/sha2/ecernep.crl",
        "http://crl.reniec.gob.pe/crl/sha2/caclass3.crl",
        "http://crl2.reniec.gob.pe/arl/sha2/ecep.crl",
        "http://crl2.reniec.gob.pe/arl/sha2/ecernep.crl",
        "http://crl2.reniec.gob.pe/crl/sha2/caclass3.crl"
    };

    public String[] getBasicResouces() {
        return VERIFICATION_BASIC_RESOURCES;
    }

    /**
     * Builds a new array on each call: with 8 basic and 3 other entries the result has 11, with
     * the basic ones at indexes 0 to 7 and the others at 8 to 10.
     */
    public String[] getAllResources() {
        int cantidadBasicos = getBasicResouces().length;
        int cantidadOtros = getOtherResouces().length;
        String[] result = new String[cantidadBasicos + cantidadOtros];
        System.arraycopy(getBasicResouces(), 0, result, 0, cantidadBasicos);
        System.arraycopy(getOtherResouces(), 0, result, cantidadBasicos, cantidadOtros);
        return result;
    }

    public String[] getOtherResouces() {
        return VERIFICATION_OTHER_RESOURCES;
    }

}
