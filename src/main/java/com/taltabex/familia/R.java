package com.taltabex.familia;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int hecho = 2131034221;
        public static int colgar = 2131034162;
        public static int hecho_fondo = 2131034222;
        public static int acento = 2131034139;
        public static int sobre_acento = 2131034892;
        public static int fondo = 2131034218;
        public static int tarjeta = 2131034899;
        public static int texto = 2131034900;
        public static int texto_suave = 2131034901;
        public static int borde = 2131034147;
        public static int aviso = 2131034142;
        public static int velo = 2131034904;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notificacion = 2131165371;
        public static int ic_launcher = 2131165363;
        public static int tarjeta_fila = 2131165448;
        public static int tarjeta_fila_levantada = 2131165449;
        public static int fondo_redondo = 2131165347;
        public static int fondo_redondo_verde = 2131165348;
        public static int fondo_velo_video = 2131165349;
        public static int fondo_boton = 2131165340;
        public static int fondo_campo = 2131165341;
        public static int fondo_chico = 2131165342;
        public static int fondo_boca = 2131165339;
        public static int fondo_colgar = 2131165343;
        public static int fondo_paso = 2131165344;
        public static int fondo_paso_ahora = 2131165345;
        public static int fondo_propia = 2131165346;
        public static int ic_tel = 2131165373;
        public static int ic_video = 2131165374;
        public static int ic_colgar = 2131165361;
        public static int circulo = 2131165313;
        public static int circulo_hecho = 2131165314;
        public static int orbe = 2131165447;
    }

    public static final class id {
        private id() {}

        public static int cara = 2131230829;
        public static int nombre = 2131231063;
        public static int marcaListo = 2131230989;
        public static int boton = 2131230817;
        public static int botonSecundario = 2131230818;
        public static int titulo = 2131231237;
        public static int sub = 2131231198;
        public static int estado = 2131230916;
        public static int campoCifras = 2131230827;
        public static int pagina = 2131231098;
        public static int seccionFamilia = 2131231156;
        public static int lista = 2131230985;
        public static int pasar = 2131231104;
        public static int marca = 2131230988;
        public static int seccionOpciones = 2131231157;
        public static int seccionAdmin = 2131231155;
        public static int opciones = 2131231078;
        public static int siSuene = 2131231167;
        public static int decirDuerme = 2131230875;
        public static int contestarSola = 2131230859;
        public static int franja = 2131230937;
        public static int tiempo = 2131231232;
        public static int videollamar = 2131231256;
        public static int llamar = 2131230986;
        public static int contestar = 2131230857;
        public static int contestarEtiqueta = 2131230858;
        public static int rechazar = 2131231124;
        public static int rechazarEtiqueta = 2131231125;
        public static int de = 2131230872;
        public static int propiaMarco = 2131231121;
        public static int propia = 2131231120;
        public static int otra = 2131231093;
        public static int colgar = 2131230849;
        public static int detalle = 2131230885;
        public static int pasos = 2131231105;
        public static int pregunta = 2131231115;
        public static int opcionContestarTexto = 2131231074;
        public static int explicacion = 2131230920;
        public static int ayudaAdmin = 2131230810;
        public static int opcionContestarTitulo = 2131231075;
        public static int opcionDuermeTexto = 2131231076;
        public static int opcionDuermeTitulo = 2131231077;
        public static int familiaYOpciones = 2131230922;
        public static int ayuda = 2131230809;
        public static int noLlamare = 2131231060;
        public static int preguntaTexto = 2131231116;
        public static int numero = 2131231070;
        public static int linea = 2131230981;
        public static int masInvitar = 2131230991;
        public static int sinCopia = 2131231169;
        public static int casa = 2131230831;
    }

    public static final class layout {
        private layout() {}

        public static int activity_principal = 2131427360;
        public static int activity_en_llamada = 2131427357;
        public static int activity_entrante = 2131427358;
        public static int item_paso = 2131427379;
        public static int activity_entrar = 2131427359;
        public static int activity_administrar = 2131427356;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int canal_llamadas = 2131689516;
        public static int canal_llamadas_descripcion = 2131689517;
        public static int canal_en_llamada = 2131689515;
        public static int canal_perdidas = 2131689518;
        public static int gcm_defaultSenderId = 2131689547;
        public static int google_api_key = 2131689548;
        public static int google_app_id = 2131689549;
        public static int google_crash_reporting_api_key = 2131689550;
        public static int google_storage_bucket = 2131689551;
        public static int project_id = 2131689660;
    }

    public static final class style {
        private style() {}

        public static int Theme_Familia = 2131755566;
        public static int BotonGrande = 2131755296;
        public static int BotonPregunta = 2131755297;
        public static int Ayuda = 2131755019;
        public static int Seccion = 2131755354;
        public static int TarjetaOpcion = 2131755417;
        public static int OpcionTitulo = 2131755322;
        public static int OpcionTexto = 2131755321;
    }

    public static final class xml {
        private xml() {}

        public static int red = 2131886080;
    }
}
