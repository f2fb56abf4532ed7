/*
 * Measures how long it takes to make a fixed list of certificate-related URLs available locally,
 * in two timed passes. It registers the application id, then checks a cache-service availability
 * endpoint. That result picks which UrlManagerCore download method is used for any URL that
 * WebResouceManagerCore has not yet registered. Each downloaded path is registered under its URL
 * and then read back through getURLResouceCode. The second pass repeats the same loop after the
 * first has registered its resources, so the two logged durations can be compared.
 */
package com.selmelio;

import com.galrarel.firmaperu.pdfviewercore.LogCore;

import gob.pe.galrarel.beans.URLResourceCode;
import gob.pe.galrarel.core.UrlManagerCore;
import gob.pe.contraloria.core.WebResouceManagerCore;
import gob.pe.galrarel.utils.UtilCore;

import pe.gob.galrarel.firma.pe.bean.Parametros;
import pe.gob.galrarel.firma.pe.utils.UtilXMLCache;

public class Test02 {
	
	private static final String TAG = "Test02";

	public static void main(String[] args) {
		
		try {
			
			try {
				String appId = "firma.peru.desktop";
				
				Parametros.registrar_app(appId, ".firma-peru-desktop");
				 
				Parametros.setAppId(appId);
			} catch (Exception e) {
				// Setup errors are rethrown unchecked so they reach the outer catch, which prints
				// the stack trace before any download starts.
				throw new RuntimeException(e);
			}
			
			WebResouceManagerCore webResouceManagerCore = new WebResouceManagerCore();
			
			String[] listUrl = new String[] {
					"https://iofe.indecopi.gob.pe/TSL/tsl-pe.xml",
					"http://crl.reniec.gob.pe/arl/sha2/ecep.crl",
					"http://crl2.reniec.gob.pe/arl/sha2/ecep.crl",
					"http://crl.reniec.gob.pe/arl/sha2/ecernep.crl",
					"http://crl2.reniec.gob.pe/arl/sha2/ecernep.crl",
					"http://crl.reniec.gob.pe/crl/sha2/caclass2.crl",
					"http://crl2.reniec.gob.pe/crl/sha2/caclass2.crl",
					"http://www.reniec.gob.pe/crt/sha2/caclass2.crt",
					"http://crl.reniec.gob.pe/crl/sha2/caclass3.crl",
					"http://crl2.reniec.gob.pe/crl/sha2/caclass3.crl",
					"http://www.reniec.gob.pe/crt/sha2/caclass3.crt"};
			
			LogCore.d(TAG,"Inicio");
			LogCore.t(TAG,"Inicio descarga");
			
			long start = System.currentTimeMillis();
			
			String cacheService = UtilXMLCache.getUrlServiceCache();
			String endPoint = "cache/itsavailableservice";
			
			boolean serviceFirmaPeruActivo = false;
			
			// Only an exact 200 marks the service active; any other status, or whatever UtilCore
			// returns on failure, selects the no-service download path for the whole run.
			int code = UtilCore.getCodeResponse(cacheService + endPoint);
			
			if (code == 200) {
				serviceFirmaPeruActivo = true;
			}
			
			LogCore.d(TAG,"serviceFirmaPeruActivo->" + serviceFirmaPeruActivo);
			
			for (int i = 0; i < listUrl.length; i++) {
				String _url = listUrl[i];
					
				// Downloading happens only for URLs not already registered; registered ones go
				// straight to the lookup below.
				if (!webResouceManagerCore.isURLRegisted(_url)) {
					String downloadedPath = null;
					
					if (!serviceFirmaPeruActivo) {
						downloadedPath = UrlManagerCore.downloadURLNoServiceFirmaPeru(_url);
						
					}else {
						downloadedPath = UrlManagerCore.downloadURL(_url);
					}
					webResouceManagerCore.registerUrlResouce(_url, downloadedPath);
				}
				
				// The lookup reads back the URLResourceCode whose path the registration above
				// stored.
				URLResourceCode urlResouceCode = webResouceManagerCore.getURLResouceCode(_url);
				String pathFile = urlResouceCode.pathFile;
			}
			
			long total = System.currentTimeMillis() - start;
			
			LogCore.t(TAG,"finalizo descarga descarga en -> " + total);
			LogCore.t(TAG,"inicio comprobacion");
			
			// start is reset so the second total measures only the checking pass.
			start = System.currentTimeMillis();
			
			for (int i = 0; i < listUrl.length; i++) {
				String _url = listUrl[i];
				
				if (!webResouceManagerCore.isURLRegisted(_url)) {
					String downloadedPath = null;
					
					if (!serviceFirmaPeruActivo) {
						downloadedPath = UrlManagerCore.downloadURLNoServiceFirmaPeru(_url);
						
					}else {
						downloadedPath = UrlManagerCore.downloadURL(_url);
					}
					webResouceManagerCore.registerUrlResouce(_url, downloadedPath);
					
					webResouceManagerCore.registerUrlResouce(_url, downloadedPath);
				}
				
				URLResourceCode urlResouceCode = webResouceManagerCore.getURLResouceCode(_url);
				String pathFile = urlResouceCode.pathFile;
			}
			
			total = System.currentTimeMillis() - start;
			LogCore.t(TAG,"finalizo comprobacion en ->" + total);
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}

}
