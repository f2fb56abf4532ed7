/*
 * Caches certificate chains keyed by a serial-number string in a public HashMap. put keeps the
 * first chain stored for a key, and get returns null for an unknown key.
 */
package gob.pe.galrarel.core;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;

public class ChainCertCache {
	
	public HashMap<String,List<X509Certificate>> mapChainCerts = new HashMap<String,List<X509Certificate>>();
	
	public void put(String serialNumber, List<X509Certificate> chainCert){
		if(mapChainCerts.get(serialNumber)==null){
			 mapChainCerts.put(serialNumber, chainCert);
		}
	}
	
	public List<X509Certificate> get(String serialNumber){
		return mapChainCerts.get(serialNumber);
	}

}
