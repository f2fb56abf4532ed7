/*
 * Callback that hands a ReportVerifyPdfBean to its implementer through onSuccess.
 */
package gob.pe.contraloria.interfaces;

import gob.pe.galrarel.beans.reporte.ReportVerifyPdfBean;

public interface IMensaje {

	void onSuccess(ReportVerifyPdfBean report);
}
