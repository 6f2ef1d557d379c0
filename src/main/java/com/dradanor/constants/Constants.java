/*
 * Holds app-wide static values: the DESARROLLO switch that ClicoAPI reads to pick development or
 * production servers, keys and separators for QR scanning, Spanish user messages, the supported
 * cities with their defaults, and paths on external storage. Most fields are public and not final,
 * so any code can reassign them at runtime. The storage paths are built once, when the class is
 * first loaded, from the external storage directory. The share image and screenshot folder both
 * sit under that clico directory.
 */
package com.dradanor.constants;

import android.os.Environment;

// Constantes utilizadas por la aplicación
public class Constants {

	/**
	 * Not final; because ClicoAPI reads it on every request, setting it to true sends later calls
	 * to the development server and image host.
	 */
	public static boolean DESARROLLO = false;
	
	// Comandos para captura del código QR
	public static String SCAN_RESULT = "SCAN_RESULT";
	public static String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";
	/**
	 * Name of the only barcode format treated as valid for a scan.
	 */
	public static String SCAN_VALID_FORMAT = "QR_CODE";
  public static final String RECORD_SEPARATOR = "\t";
	public static String SCAN_RESULT_SEPARATOR = ";";
	
	/**
	 * Holds the eleven ids 1 through 11 in order.
	 */
	public static final int[] listIdParentCategories = {1,2,3,4,5,6,7,8,9,10,11};
	
	// Strings
	public static String SCAN_ERROR_NOT_VALID_FORMAT = "El codigo QR no está en el formato correcto";
	public static String SCAN_ERROR_UNKNOWN_FORMAT = "Imposible saber el formato del código QR";
	public static String SCAN_ERROR_UNKNOWN_CONTENTS = "Error al obtener la información del código QR";
	public static String SCAN_ERROR = "Error al obtener el código QR";
	/**
	 * One message covers two cases: the promotion was already used today, or the connection
	 * failed.
	 */
	public static String ERROR_PROMO_USED = "La promoción ya fué usada hoy, o ha ocurrido un error de conexión";
	public static String ERROR_PROMO = "Error al validar la promoción";
	public static String ERROR_SUSCRIPTOR = "Código QR no válido, o suscriptor no válido";
	public static String ERROR_NOT_REGISTERED_USER = "Esta operación está reservada sólo a usuarios registrados";
	public static String no_access_without_registered = "No puedes acceder a esta función sin estar registrado";
	/**
	 * Leading and trailing newlines space the greeting from the text around it.
	 */
	public static String bienvenido_a_clico = "\n¡Bienvenido a CliCo!\n";
	public static String no_conexion_servidor = "No se ha podido conectar con el servidor";
	public static String no_conexion_internet = "¡No tienes conexión a internet!";
	public static String session_closed = "Se ha cerrado la sesión";
	public static String session_initialized = "Ya has iniciado sesión. Cierra la sesión si deseas acceder al registro";
	public static String birthdate_not_correct = "La fecha de nacimiento no es correcta";
	public static String device_not_compatible = "Este dispositivo no es compatible con Google Play Services";
	/**
	 * Embedded newlines split this prompt over three lines.
	 */
	public static String type_email_password = "Introducir email y contraseña para continuar.\nSi no tienes cuenta pulsa sobre:\n'Crear mi cuenta'";
	public static String please_type_email = "Por favor, introduce tu email";
	public static String email_sent_with_new_password = "Te hemos enviado un email con tu nueva contraseña";
	public static String email_not_valid = "Formato de email no valido";
	public static String email_or_password_not_valid = "Email o password invalidos";
	public static String must_fill_out_all_fields = "Debes de rellenar todos los campos";
	public static String error_new_user = "Se ha producido un error al intentar dar de alta al usuario";
	public static String account_already_registered = "Tu cuenta ya fue creada y está registrada";
	
	/**
	 * Holds one %s placeholder for String.format; with "Zaragoza" it reads "Estableciendo Zaragoza
	 * como ciudad por defecto".
	 */
	public static String user_city_default = "Estableciendo %s como ciudad por defecto";
	public static String no_promotions = "No hay promociones para esta categoria";
	public static String no_business = "No hay negocios para esta categoria";
	
	public static String mensaje_compartir_clico = "\n¡Descárgate CliCo!\n¡La App con todos los comercios y servicios a tu alrededor!\nhttp://www.ciudadapp.example";

  // Nombre por defecto del usuario
  public static final String DEFAULT_USER_EMAIL = "anonimo@anonimo.es";
  
	// Ciudades actuales
	public static String[] cities = {"Valencia", "Zaragoza"};
	
	/**
	 * Matches the first entry of cities.
	 */
	public static String DEFAULT_CITY = "Valencia";
	/**
	 * Default village, meaning the whole province.
	 */
	public static String DEFAULT_VILLAGE = "Toda la provincia";
	
	// Separador que separa las filas de la BBDD Clico
	public static final String NEW_LINE = "\r\n";
	
	// Paths
	public static String PATH_EXTERNAL_DATA = Environment.getExternalStorageDirectory().toString() + "/clico/";
	
	// Paths para almacenar screenshots cuando el usuario quiera que se compartan
	public static String PATH_SCREEN_SHOTS = PATH_EXTERNAL_DATA + "/screenshots/";
	
  // Número máximo de letras que se mostrarán para el mensaje de las notificaciones
	public final static int MAX_NUM_LETRAS_MENSAJE_NOTIFICACIONES = 80;
	
	// Imagen clico compartir
	public static String NAME_CLICO_SHARE = PATH_EXTERNAL_DATA+"clico_share.png";  // Nombre compartir
	
	// Número de reintentos para poder conseguir la información generica de la app
	public final static int REINTENTOS_CONSEGUIR_DATOS_GENERALES = 3;
}
