/*
 * Registers the application parameters, wrapping any failure in a RuntimeException that the outer
 * catch prints, then calls firmarCarpeta, whose body is empty.
 */
package gob.pe.contraloria.test;

import pe.gob.galrarel.firma.pe.bean.Parametros;

public class Test14 {

	public static void main(String[] args) {
		try{

			try {
				/**
				 * Se registra los parametros de la aplicación.
				 */
				String appId="firma.peru.desktop";
				String carpeta_configuracion=".firma-peru-desktop";
				Parametros.registrar_app(appId, carpeta_configuracion);
				Parametros.setAppId(appId);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}


			firmarCarpeta();
		}catch(Exception e){
			e.printStackTrace();
		}
	}



	private static void firmarCarpeta() throws Exception{

	}



}
