package gob.pe.contraloria.test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import pe.gob.galrarel.firma.pe.bean.Parametros;

public class Test13 {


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
				// A registration failure is rethrown and caught by the outer handler, which only
				// prints it, so no database access happens.
				throw new RuntimeException(e);
			}


			selectBaseDatos();

		}catch(Exception e){
			e.printStackTrace();
		}
	}



	private static void updateBaseDatos() throws Exception{
		Connection conn = null;

	    String url = "jdbc:sqlite:E:/contralor/git-galrarel/firmaperu-desktop/firmaPe/libs/libinfo.db";

	    // The JDBC URL points at a SQLite file, so a SQLite JDBC driver must be on the classpath.
	    conn = DriverManager.getConnection(url);
	    // Only row id 1 is changed. If no such row exists, zero rows are updated and no error is
	    // raised.
	    String sql = "update FP_INFO SET ver= ? where id = 1";

	    // create the java statement; both close, even when the update throws
        try (Connection c = conn;
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, "Hola Juanmas-version-1.5.0.100");

            // execute the update
            pstmt.executeUpdate();
        }

	}

	/**
	 * Prints ver for every row with id 1. Nothing is printed if there is none.
	 */
	private static void selectBaseDatos() throws Exception{
		Connection conn = null;

	    String url = "jdbc:sqlite:E:/contralor/git-galrarel/firmaperu-desktop/firmaPe/libs/libinfo.db";
	    conn = DriverManager.getConnection(url);

	    int contador=0;
	    contador++;

	    String sql = "select ver from FP_INFO where id=1 ";


	    // create the java statement and execute the query; all three close, even when the query throws
        try (Connection c = conn;
             Statement stmt  = conn.createStatement();
             ResultSet rs  = stmt.executeQuery(sql)) {

            // iterate through the java resultset
            while (rs.next()) {
               System.out.println(rs.getString("ver"));
            }
        }

	}

}
