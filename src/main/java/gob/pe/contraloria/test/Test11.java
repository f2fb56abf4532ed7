/*
 * Registers the application parameters, then runs metodo1, which starts a JavaFX Task on a daemon
 * thread and blocks the caller until a fixed 2000 ms timer fires, and only then starts the JavaFX
 * runtime. The task and the timer share the consultaOscp field and one CountDownLatch; the timer,
 * not the task, releases the latch and logs whether the task had set logroResponder by then.
 */
package gob.pe.contraloria.test;

import com.galrarel.firmaperu.pdfviewercore.LogCore;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.concurrent.Task;
import javafx.stage.Stage;

import pe.gob.galrarel.firma.pe.bean.Parametros;

public class Test11  extends Application{
	private static final String TAG="Test07";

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



			Test11 test07=new Test11();
			test07.metodo1();
			// Runs only after metodo1 returns, about two seconds later; launch builds its own
			// Test11 instance, whose start shows nothing.
			launch(args);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	ConsultaOscp consultaOscp=null;

	public void metodo1() throws Exception{
		int contador=0;
		consultaOscp=new ConsultaOscp();
		final CountDownLatch latch = new CountDownLatch(1);

		new Thread(new Runnable() {
			@Override
			public void run() {
				LogCore.d(TAG, "incia hacer algo!");
				int contador=0;

				contador++;

				// A Task is Runnable, so a plain thread runs call(); as a daemon thread it does
				// not keep the JVM alive.
				Thread t =new Thread( consultaOscp);
				t.setDaemon(true);
				t.start();


                ScheduledExecutorService scheduler=Executors.newScheduledThreadPool(1);
                scheduler.schedule(new Runnable() {
					@Override
					public void run() {
						LogCore.d(TAG, "se acabo el tiempo! logroResponder->"+consultaOscp.logroResponder);
						latch.countDown();
					}
				}, 2000, TimeUnit.MILLISECONDS);
                // Shutting down after scheduling still lets the pending delayed task run under the
                // executor's default policy.
                scheduler.shutdown();
            }

        }).start();

		LogCore.d(TAG, "inicia bloqueo!");
		// Waits for the timer's countDown, not for the task, so the wait is about 2000 ms even
		// though call() returns after about 50 ms.
		latch.await();
		LogCore.d(TAG, "finaliza bloqueo!");


    	contador++;
		LogCore.d(TAG, "finalizo!");

	}



	private class ConsultaOscp extends Task<Void> {

		/**
		 * Stays null until call() completes; the timer logs true when the 50 ms sleep ended inside
		 * the 2000 ms window.
		 */
		public Boolean logroResponder=null;
		public ConsultaOscp() {

		}


		@Override
		protected Void call() throws Exception{
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			logroResponder=true;
			return null;
		}

	}


	@Override
	public void start(Stage stage) throws Exception {

	}

}
