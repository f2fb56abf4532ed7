/*
 * Probes a fixed list of endpoints one at a time and prints, for each, the HTTP status of a HEAD
 * request and the elapsed milliseconds. main registers the application with Parametros before
 * building the list, because one entry comes from UtilXMLCache. getCodeResponse performs each
 * request and returns -1 when anything throws, so one failed URL prints a line and the loop moves
 * on.
 */
package com.selmelio;

import java.net.HttpURLConnection;
import java.net.URL;

import pe.gob.galrarel.firma.pe.bean.Parametros;
import pe.gob.galrarel.firma.pe.utils.UtilXMLCache;

public class Test01 {
	
	public static void main(String[] args) {
		
		try {
			String url = "https://iofe.indecopi.gob.pe/TSL/tsl-pe.xml";
			Parametros.registrar_app("firma.peru.desktop", ".firma-peru-desktop");
			
			String[] listUrl = new String[] {"http://localhost:8080/servicefirmaperu/",
					UtilXMLCache.getUrlServiceCache(),
					"http://crl.reniec.gob.pe/crl/sha2/caclass3.crl",
					"http://crl2.reniec.gob.pe/crl/sha2/caclass3.crl",
					"https://iofe.indecopi.gob.pe/TSL/tsl-pe.xml",
					"http://crl.reniec.gob.pe/arl/sha2/ecep.crl",
					"http://crl2.reniec.gob.pe/arl/sha2/ecep.crl",
					"http://crl.reniec.gob.pe/arl/sha2/ecernep.crl",
					"http://crl2.reniec.gob.pe/arl/sha2/ecernep.crl"};
			
			for (int i = 0; i < listUrl.length; i++) {
				String item = listUrl[i];
				// Timing wraps only the getCodeResponse call, so the printed total covers connect
				// plus response, including the 2.5 s connect timeout when a host is unreachable.
				long init = System.currentTimeMillis();
				int responseCode = getCodeResponse(item);
				long total = System.currentTimeMillis() - init;
				
				System.out.println("response->" + responseCode + " , total->" + total + " ,url->" + item);
			}
			
			int a = 0;
			a++;
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static int getCodeResponse(String url_) {
		
		// -1 is what callers see for malformed URLs, refused connections and timeouts alike.
		int responseCode = -1;
		
		try {
			URL url = new URL(url_);
			HttpURLConnection huc =  (HttpURLConnection)  url.openConnection();
			// HEAD asks for status and headers only, so no response body is transferred.
			huc.setRequestMethod("HEAD");
			// Only the connect phase is bounded; the read timeout stays at the connection default.
			huc.setConnectTimeout(2500);
			
			responseCode = huc.getResponseCode();
			
			
		}catch (Exception e) {
			// unreachable or failed request: keep -1
		}
		
		return responseCode;
	}

}
