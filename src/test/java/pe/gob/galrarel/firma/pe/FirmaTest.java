package pe.gob.galrarel.firma.pe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import gob.pe.galrarel.core.SignCore;
import pe.gob.galrarel.firma.pe.bean.BeanCertificado;
import pe.gob.galrarel.firma.pe.bean.BeanParametrosFirma;
import pe.gob.galrarel.firma.pe.bean.BeanResultadoFirma;
import pe.gob.galrarel.firma.pe.bean.BeanVerificacionFirmas;
import pe.gob.galrarel.firma.verificador.VerificadorDeFirmas;

class FirmaTest {

    @TempDir
    Path dir;

    @BeforeEach
    void preparar() throws Exception {
        Entorno.instalarConfiguracion();
        Entorno.instalarAlmacen(dir);
    }

    @Test
    void firmaUnaPaginaEnLaPosicionElegidaSinTocarElOriginal() throws Exception {
        File pdf = Entorno.pdf(dir, "informe.pdf", 3, 0);
        byte[] original = Files.readAllBytes(pdf.toPath());

        BeanResultadoFirma resultado = SignCore.ejecutaFirmaAvanzada(pdf.getPath(), pdf.getPath(), Entorno.FIRMANTE,
                100, 200, "FIRMA_TITULAR", 2, false, new ArrayList<>());

        assertTrue(resultado.isEstado(), resultado.getMensaje());
        assertEquals("El documento ha sido firmado correctamente.", resultado.getMensaje());
        assertArrayEquals(original, Files.readAllBytes(pdf.toPath()));
        File firmado = dir.resolve("informe[F].pdf").toFile();
        assertEquals("PEREZ RAMOS Juan Carlos FAU 20000000001 soft", Entorno.firmasValidas(firmado).get(0).getName());
        assertEquals(List.of(0, 1, 0), sellosPorPagina(firmado));
        assertSelloEn(firmado, 1, 100, 200, 147, 32);
    }

    @Test
    void firmaLasPaginasElegidasOTodasEnLaCarpetaDeFirmados() throws Exception {
        File pdf = Entorno.pdf(dir, "acta.pdf", 4, 0);
        Files.createDirectory(dir.resolve("lote[F]"));

        BeanResultadoFirma elegidas = SignCore.ejecutaFirmaAvanzadaOriginal(pdf.getPath(), dir + "/lote[F]/acta.pdf",
                Entorno.FIRMANTE, 300, 700, "VISTO_BUENO", 3, true, new ArrayList<>(Arrays.asList(1, 3)));
        BeanResultadoFirma todas = SignCore.ejecutaFirmaAvanzada(pdf.getPath(), pdf.getPath(),
                Entorno.FIRMANTE, 300, 700, "VISTO_BUENO", 1, true, new ArrayList<>());

        assertTrue(elegidas.isEstado() && todas.isEstado());
        File enLote = dir.resolve("lote[F]/acta[F].pdf").toFile();
        assertEquals(1, Entorno.firmasValidas(enLote).size());
        assertEquals(List.of(1, 0, 1, 0), sellosPorPagina(enLote));
        File firmado = dir.resolve("acta[F].pdf").toFile();
        assertEquals(1, Entorno.firmasValidas(firmado).size());
        assertEquals(List.of(1, 1, 1, 1), sellosPorPagina(firmado));
        assertSelloEn(firmado, 3, 300, 700, 80, 70);
    }

    @ParameterizedTest
    @ValueSource(ints = {90, 180, 270})
    void elSelloQuedaDondeSeVeEnPaginasGiradas(int rotacion) throws Exception {
        File pdf = Entorno.pdf(dir, "girado.pdf", 1, rotacion);

        assertTrue(SignCore.ejecutaFirmaAvanzada(pdf.getPath(), pdf.getPath(), Entorno.FIRMANTE, 60, 40,
                "FIRMA_TITULAR", 1, false, new ArrayList<>()).isEstado());

        assertSelloEn(dir.resolve("girado[F].pdf").toFile(), 0, 60, 40, 147, 32);
    }

    @Test
    void laFirmaRapidaTomaLaPosicionDeLaConfiguracion() throws Exception {
        File pdf = Entorno.pdf(dir, "oficio.pdf", 2, 0);

        assertTrue(CreateSignature.firmarDoc(parametros(pdf, Entorno.FIRMANTE, "VISTO_BUENO")).isEstado());

        File firmado = dir.resolve("oficio[F].pdf").toFile();
        assertEquals(List.of(1, 0), sellosPorPagina(firmado));
        assertSelloEn(firmado, 0, 5, 716, 80, 70);
    }

    @Test
    void unaSegundaFirmaDejaValidaLaPrimera() throws Exception {
        File pdf = Entorno.pdf(dir, "carta.pdf", 1, 0);
        assertTrue(CreateSignature.firmarDoc(parametros(pdf, Entorno.FIRMANTE, "FIRMA_TITULAR")).isEstado());
        File titular = dir.resolve("carta[F].pdf").toFile();

        assertTrue(CreateSignature.firmarDoc(parametros(titular, Entorno.FIRMANTE, "VISTO_BUENO")).isEstado());

        File visado = dir.resolve("carta[F][F].pdf").toFile();
        assertEquals(2, Entorno.firmasValidas(visado).size());
        BeanVerificacionFirmas verificacion = new VerificadorDeFirmas().verificarFirmas(new String[] {"", visado.getPath()});
        assertEquals(2, verificacion.getNumeroFirmas());
        assertEquals("", verificacion.getMensajeGeneral());
        assertEquals("El documento tiene cambios posteriores a esta firma.", verificacion.getListaBeanDatosFirma().get(0).getObservacion());
        assertEquals("SHA256", verificacion.getListaBeanDatosFirma().get(1).getAlgoritmoHash());
    }

    @ParameterizedTest
    @ValueSource(strings = {"nadie", Entorno.SIN_NO_REPUDIO})
    void sinCertificadoValidoNoSeEscribeNada(String alias) throws Exception {
        File pdf = Entorno.pdf(dir, "memo.pdf", 1, 0);

        BeanResultadoFirma resultado = CreateSignature.firmarDoc(parametros(pdf, alias, "FIRMA_TITULAR"));

        assertFalse(resultado.isEstado());
        assertTrue(resultado.getMensaje().contains("\"" + alias + "\""), resultado.getMensaje());
        assertFalse(dir.resolve("memo[F].pdf").toFile().exists());
    }

    @Test
    void soloSeListanCertificadosConNoRepudio() throws Exception {
        ArrayList<BeanCertificado> lista = CreateSignature.obtenerCertificados("NO_REPUDIO");

        assertEquals(1, lista.size());
        assertEquals(Entorno.FIRMANTE, lista.get(0).getAlias());
        assertEquals("PEREZ RAMOS Juan Carlos FAU 20000000001 soft", lista.get(0).getCN());
    }

    @Test
    void elIdiomaActivadoDaElMotivoDeLaSiguienteFirma() throws Exception {
        CreateSignature.actualizarIdiomaActivo("INGLES");

        ArrayList<String[]> idiomas = CreateSignature.leerListaIdiomas();
        assertEquals("ESPANOL INACTIVO INGLES ACTIVO", idiomas.get(0)[2] + " " + idiomas.get(0)[5] + " " + idiomas.get(1)[2] + " " + idiomas.get(1)[5]);
        File pdf = Entorno.pdf(dir, "nota.pdf", 1, 0);
        assertTrue(CreateSignature.firmarDoc(parametros(pdf, Entorno.FIRMANTE, "FIRMA_TITULAR")).isEstado());
        assertEquals("I am the author of the document", Entorno.firmasValidas(dir.resolve("nota[F].pdf").toFile()).get(0).getReason());
    }

    /** Como la firma rápida: origen igual a destino, sin posición ni página. */
    private static BeanParametrosFirma parametros(File pdf, String alias, String tipoFirma) {
        BeanParametrosFirma parametros = new BeanParametrosFirma();
        parametros.setRuta_origen_pdf(pdf.getPath());
        parametros.setRuta_destino_pdf(pdf.getPath());
        parametros.setAlias_certificado(alias);
        parametros.setTipo_firma(tipoFirma);
        parametros.setIdFirma("");
        parametros.setTipoFirmaXML("");
        return parametros;
    }

    private static List<Integer> sellosPorPagina(File pdf) throws Exception {
        List<Integer> sellos = new ArrayList<>();
        try (PDDocument documento = PDDocument.load(pdf)) {
            for (PDPage pagina : documento.getPages()) {
                sellos.add(pagina.getAnnotations().size());
            }
        }
        return sellos;
    }

    /**
     * La página, dibujada como se ve (a 72 ppp), tiene tinta y solo dentro del recuadro dado desde su esquina
     * superior izquierda.
     */
    private static void assertSelloEn(File pdf, int pagina, int x, int y, int ancho, int alto) throws Exception {
        BufferedImage imagen;
        try (PDDocument documento = PDDocument.load(pdf)) {
            imagen = new PDFRenderer(documento).renderImage(pagina);
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        for (int i = 0; i < imagen.getWidth(); i++) {
            for (int j = 0; j < imagen.getHeight(); j++) {
                if ((imagen.getRGB(i, j) & 0xFFFFFF) != 0xFFFFFF) {
                    minX = Math.min(minX, i);
                    minY = Math.min(minY, j);
                    maxX = Math.max(maxX, i);
                    maxY = Math.max(maxY, j);
                }
            }
        }
        String caja = minX + "," + minY + " - " + maxX + "," + maxY;
        assertTrue(maxX >= 0 && minX >= x - 1 && minY >= y - 1 && maxX <= x + ancho + 1 && maxY <= y + alto + 1, caja);
        assertTrue(maxX - minX > ancho / 2 && maxY - minY > alto / 2, caja);
    }
}
