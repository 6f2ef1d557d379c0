/*
 * Keeps a cached copy of the server's category and town data in a text file on external storage,
 * and loads the newest such file into the shared static list. getFileDatosGenerales posts the
 * stored email and groups the JSON rows by category with addJSONRecordToList. It then names a file
 * after the current time and starts a thread that writes one line per category followed by one
 * line per town. getListaDatosGenerales picks the newest file by the timestamp in its name and
 * parses it back with readFileAsGeneralList. All state is static and shared: the list, the
 * newest-file tracking, the flags, the retry counter and the single output stream fo.
 */
package com.dradanor.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.constants.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListaDatosGenerales{
	
	/**
	 * Replaced wholesale rather than edited: by the constructor, by getListaDatosGenerales, and by
	 * the writer thread once a download has been saved.
	 */
	public static List<DatoGeneral> listaDatosGenerales;
	/**
	 * Timestamp parsed from the newest file name seen so far. It is never reset here, so a later
	 * scan only switches files when it finds a strictly newer one.
	 */
	public static Calendar fechaFichero=null;
	public static String lastFileName="";
	public static Context context;
	/**
	 * One stream shared by every write: openFile replaces it and closeFile closes it, so writes to
	 * two files cannot overlap.
	 */
	public  static OutputStream  fo = null;
	/**
	 * Set at the start of a download and cleared by the writer thread or by any failure callback.
	 */
	public static boolean actualizando=false;
	/**
	 * True once a non-empty list has been loaded from disk or saved after a download; failures set
	 * it back to false.
	 */
	public static boolean actualizado=false;
	/**
	 * Decremented once per failed request, starting from the configured constant.
	 */
	public static int reintentos=Constants.REINTENTOS_CONSEGUIR_DATOS_GENERALES;
	   
	/**
	 * Resets the shared list and keeps the context in the static field, so every instance shares
	 * both.
	 */
	public ListaDatosGenerales(Context c) {
		listaDatosGenerales = new ArrayList<DatoGeneral>();
		context = c;
	}
	
	//recoge del dispositivo la última lista de todas las categorías que se han descargado
	public static void getListaDatosGenerales(Context c){
		// Empty until a file is read, so callers see an empty list, not null, when no file parses.
		listaDatosGenerales = new ArrayList<DatoGeneral>();
		
		String path = Constants.PATH_EXTERNAL_DATA;
		File f = new File(path);
        // Each file name goes through getNewerFile; the branches for one file and for several do
        // the same work. A null result, such as a missing directory, leaves the list empty.
        File file[] = f.listFiles();
        if (file!=null&&file.length>1){
        	for (int i=0; i < file.length; i++) getNewerFile(file[i].getName());
        }
        else if (file!=null&&file.length==1) getNewerFile(file[0].getName());
        
        // Only read when some file name produced a timestamp; lastFileName then holds the full
        // path of the newest one.
        if (fechaFichero!=null){
        	try {
				listaDatosGenerales = readFileAsGeneralList(lastFileName);
				// An IOException leaves the list as it was before the read, which is the empty
				// list set above.
				if (listaDatosGenerales!=null&&!listaDatosGenerales.isEmpty()) actualizado=true;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }        
	}  
	
  /**
   * Closes whatever stream openFile last opened; the argument is not used.
   */
  public static void closeFile(File file) throws IOException {                  	  	  
	  
	  if (fo!=null) fo.close();	
  }
  
  /**
   * Closing first means a stream left open by an earlier write is released before fo is replaced.
   */
  public static void openFile(File file, boolean append) throws IOException { 
	  closeFile(file);
	  
	  fo = new FileOutputStream (file, append);
  }	
  
  /**
   * openFile must have been called first, because fo is shared by all writes. The text is
   * written in the charset that readFileAsGeneralList reads.
   */
  public static void writeToFile(File file, String buffer) throws IOException {
 
	  fo.write(buffer.getBytes(Charset.forName("ISO-8859-15")));	  	  	 
  }
  
  /**
   * Returns at once; the writing, publishing and flag changes happen on a new thread after this
   * returns.
   */
  public static void writeListDataGeneralToFile (final ArrayList<DatoGeneral> listdatos, final String fileName){
	  
	  Thread t = new Thread(new Runnable() {
		  public void run() {			  
			  // An empty or null list writes nothing and leaves actualizado unchanged, but still
			  // clears actualizando below.
			  if (listdatos!=null&&!listdatos.isEmpty()){			  
				  for (DatoGeneral datogen:listdatos) {
					  writeDataToFile (datogen, fileName);		 		  
				  }
				  // The list is published only after every record has been appended, so readers
				  // never see a half-written download.
				  listaDatosGenerales=listdatos;
				  actualizado=true;
				  Log.e("ListaDatosGenerales", "*********************************************");
				  Log.e("ListaDatosGenerales", "¡Lista recogida satisfactoriamente!");
				  Log.e("ListaDatosGenerales", "*********************************************");
			  }
			  // Cleared on both paths, which ends the in-progress state started by
			  // getFileDatosGenerales.
			  actualizando=false;
		  }
	  });  
	  t.start();
	  
  }
  
  /**
   * Appends one category line of nine fields and then one eight-field line per town with a
   * non-empty name, in the layout readFileAsGeneralList splits. An IOException is printed and the
   * rest of this record is dropped.
   */
  public static void writeDataToFile (DatoGeneral dato, String fileName) {
	// Write the results to the file
	File file = null;
	try {
		file = new File (fileName);		
		if (!file.exists()) file.createNewFile();
		
	    // Append mode, because each DatoGeneral reopens the same file and must add after the
	    // earlier ones.
	    openFile (file, true);	
	    
	    //escribimos el registro con información de categoria, con espacios en blanco para los
	    //fiedos no utilizados de la población
	    if (dato.getCategorias().getCategoriaPadre()!=null){
	    	// Each name is followed by its id. A missing level writes two bare separators, so
	    	// later fields keep their positions.
	    	writeToFile (file, dato.getCategorias().getCategoriaPadre() + Constants.RECORD_SEPARATOR);
	    	writeToFile (file, dato.getCategorias().getIdCategoriaPadre() + Constants.RECORD_SEPARATOR);
	    }
	    else {
	    	writeToFile (file, Constants.RECORD_SEPARATOR);
	    	writeToFile (file, Constants.RECORD_SEPARATOR);
	    }
	    if (dato.getCategorias().getSubCategoria()!=null){
	    	writeToFile (file, dato.getCategorias().getSubCategoria() + Constants.RECORD_SEPARATOR); 
	    	writeToFile (file, dato.getCategorias().getIdSubCategoria() + Constants.RECORD_SEPARATOR); 
	    }
	    else {
	    	writeToFile (file, Constants.RECORD_SEPARATOR);
	    	writeToFile (file, Constants.RECORD_SEPARATOR);
	    }
	    if (dato.getCategorias().getSubSubCategoria()!=null){
	    	writeToFile (file, dato.getCategorias().getSubSubCategoria() + Constants.RECORD_SEPARATOR); 
	    	writeToFile (file, dato.getCategorias().getIdSubSubCategoria() + Constants.RECORD_SEPARATOR);
	    }
	    else {
	    	writeToFile (file, Constants.RECORD_SEPARATOR);
	    	writeToFile (file, Constants.RECORD_SEPARATOR);
	    }
	    // Field seven is the literal TRUE or FALSE; the reader compares it ignoring case.
	    if (dato.getCategorias().getRecibirNotificaciones()) writeToFile (file, "TRUE" + Constants.RECORD_SEPARATOR); 
	    else writeToFile (file, "FALSE" + Constants.RECORD_SEPARATOR);
	     
	    if (dato.getCategorias().getImagen()!=null) writeToFile (file, dato.getCategorias().getImagen() + Constants.RECORD_SEPARATOR); 
	    else writeToFile (file, Constants.RECORD_SEPARATOR); 
	    writeToFile (file, dato.getCategorias().getActivado() + Constants.RECORD_SEPARATOR);
	    // The category line ends here with nine fields: three name and id pairs, the notification
	    // flag, the image and activado.
	    writeToFile(file, Constants.NEW_LINE);
	    
	    //escribimos en el documento las poblaciones. Cada una es un registro
	    for (DatoPoblacion datopob: dato.getListaPoblaciones()){
	    	
	    	//escribimos el registro con información de población, con espacios en blanco para los
		    //fiedos no utilizados de la categoría si el tipo de registro es de población
	    	if (datopob.getPoblacion()!=null&&!datopob.getPoblacion().isEmpty()){
		    	// Town line: province pair, town pair, latitude, longitude, promotion count and
		    	// the TRUE or FALSE business flag, eight fields in all.
		    	if (datopob.getProvincia()!=null&&!datopob.getProvincia().isEmpty()){
		    		writeToFile (file,datopob.getProvincia() + Constants.RECORD_SEPARATOR);
		    		writeToFile (file,datopob.getIdProvincia() + Constants.RECORD_SEPARATOR);
		    	}
		    	else {
		    		writeToFile (file, Constants.RECORD_SEPARATOR);
		    		writeToFile (file, Constants.RECORD_SEPARATOR);
		    	}		   
		    	
		    	if (datopob.getPoblacion()!=null&&!datopob.getPoblacion().isEmpty()){
		    		writeToFile (file,datopob.getPoblacion() + Constants.RECORD_SEPARATOR);
		    		writeToFile (file,datopob.getIdPoblacion() + Constants.RECORD_SEPARATOR);
		    	}
		    	else {
		    		writeToFile (file, Constants.RECORD_SEPARATOR);
		    		writeToFile (file, Constants.RECORD_SEPARATOR);
		    	}
		    	writeToFile (file, datopob.getLatitud() + Constants.RECORD_SEPARATOR);
		    	writeToFile (file, datopob.getLongitud() + Constants.RECORD_SEPARATOR);
		    	writeToFile (file, datopob.getNumeroPromociones() + Constants.RECORD_SEPARATOR);
		    	if (datopob.getTieneNegocios()) writeToFile(file, "TRUE" + Constants.RECORD_SEPARATOR); 
			    else writeToFile(file, "FALSE" + Constants.RECORD_SEPARATOR);
		    	
		    	writeToFile(file, Constants.NEW_LINE);
	    	}       
	    }	    
	        
	    // Closed after every record, so each call leaves no stream open on success.
	    closeFile(file);	    
		    
		   		 
	} catch (IOException e) {
		System.out.println("Excepcion al crear el fichero de salida");
	}
	
  }
  
  public static void createPaths(){
	  String[] directories = new String[] {
			  Constants.PATH_EXTERNAL_DATA
	  };
	  for (String dir : directories){
		  File folder = new File(dir);
		  // A plain file with the directory's path also triggers mkdirs.
		  if (!folder.exists()||folder.isFile()) folder.mkdirs();
	  }	  
  }
  
  /**
   * Called before each download, so at most the newest old file plus the next download remain.
   */
  public static void deleteOldFiles(){	  
	//Get the files.
	  File[] files;
	  
	  final File directory = new File(Constants.PATH_EXTERNAL_DATA);
	  if( directory.exists() && directory.isDirectory() ){
	    files = directory.listFiles();
	  } 
	  else return;
	  
	  // solo se borra si hay más de dos ficheros
	  if (files.length<=2) return;
	  
	  // Sorted oldest first by modification time, so the last element is the newest.
	  Arrays.sort(files , new Comparator<File>(){
	    public int compare(File f1, File f2){
	    return Long.valueOf(f1.lastModified()).compareTo(
	      f2.lastModified());

	    }
	});
	  
	
	//dejamos el último fichero en el directorio, y borramos los demás
	for (int i=0;i<files.length-1;i++){
		// With three files, the two oldest are deleted and the newest stays. The result of delete
		// is ignored.
		files[i].delete();
	}
	  
  } 
  
  /**
   * Lee el fichero de datos y lo convierte en una lista de DatoGeneral.
   */
  private static ArrayList<DatoGeneral> readFileAsGeneralList(String filedata) throws IOException {		
	   
	  ArrayList<DatoGeneral> listgeneral = new ArrayList<DatoGeneral>();
	  
	  // ISO-8859-15 matches writeToFile, so accented names read back unchanged.
	  InputStream fis = new FileInputStream(filedata);
	  BufferedReader br = new BufferedReader(new InputStreamReader(fis, Charset.forName("ISO-8859-15")));
	  String line;
	  DatoGeneral datogen = null;
	  while ((line = br.readLine()) != null) {	
		  if (line!=null&&!line.isEmpty()){
			  // A category line splits into nine fields and a town line into eight, so more than
			  // eight fields marks a category.
			  String[] splittedline = line.split(Constants.RECORD_SEPARATOR);
			  
			  if (splittedline.length>8){
				  DatoCategoria datocat = new DatoCategoria();
				  datocat.setCategoriaPadre(splittedline[0]);
				  datocat.setIdCategoriaPadre(Integer.parseInt(splittedline[1]));
				  datocat.setSubCategoria(splittedline[2]);
				  datocat.setIdSubCategoria(Integer.parseInt(splittedline[3]));
				  if (splittedline.length>2){
					  datocat.setSubSubCategoria(splittedline[4]);
					  datocat.setIdSubSubCategoria(Integer.parseInt(splittedline[5]));
				  }
				  if (splittedline[6].equalsIgnoreCase("TRUE"))
					  datocat.setRecibirNotificaciones(true);
				  else datocat.setRecibirNotificaciones(false);
				  datocat.setImagen(splittedline[7]);
				  datocat.setActivado(Integer.parseInt(splittedline[8]));  
				  				  
				  // A category line closes the previous group, which is added before the new one
				  // starts.
				  if (datogen!=null) listgeneral.add(datogen);
				  datogen=new DatoGeneral();
				  datogen.setCategorias(datocat);
				  
			  }
			  else {
				  
				  // A town line before any category line gets a group with no category.
				  if (datogen==null) datogen=new DatoGeneral();
				  				  
				  DatoPoblacion datopob = new DatoPoblacion();
				  datopob.setProvincia(splittedline[0]);
				  datopob.setIdProvincia(Integer.parseInt(splittedline[1]));
				  datopob.setPoblacion(splittedline[2]);
				  datopob.setIdPoblacion(Integer.parseInt(splittedline[3]));
				  datopob.setLatitud(Double.parseDouble(splittedline[4]));
				  datopob.setLongitud(Double.parseDouble(splittedline[5]));
				  datopob.setNumeroPromociones(Integer.parseInt(splittedline[6]));
				  if (splittedline[7].equalsIgnoreCase("TRUE"))
					  datopob.setTieneNegocios(true);
				  else datopob.setTieneNegocios(false);
				  				  
				  // Expects a fresh DatoGeneral to return a list it can add to.
				  datogen.getListaPoblaciones().add(datopob);
			  }    
		  }
	  }
	  // el último registro leído también se añade a la lista
	  if (datogen!=null) listgeneral.add(datogen);
	  // Closed only when the loop finishes; a parse exception leaves the method before this line.
	  br.close();
	  
	  return listgeneral; 
	    
}  
  
  /**
   * Logica del servicio
   */
  @SuppressLint("DefaultLocale")
public static void getFileDatosGenerales(final Context context){
	  // Raised before the request so callers can tell a download is pending until a callback or
	  // the writer thread clears it.
	  actualizando=true;
	  
	  createPaths();
	  
	  // Pruning runs before the new file is written, so the file about to be created is never a
	  // candidate.
	  deleteOldFiles();
	  
	  // The default email is sent when none has been stored.
	  final SharedPreferences clicoSharedPrefs = context.getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
	  RequestParams params = new RequestParams();
	  //parametros necesarios
	  params.put("email", clicoSharedPrefs.getString("email", Constants.DEFAULT_USER_EMAIL));
	  		  
	  // The result arrives asynchronously through one of the callbacks below.
	  ClicoAPI.post("categorias_negocios_promociones.php", params, new JsonHttpResponseHandler(){

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			
			JSONArray array;
			try {
				// A missing datosgenerales key jumps to the catch, which clears both flags and
				// writes no file.
				array = response.getJSONArray("datosgenerales");
				Log.d("categorias_negocios_promociones", "datosgenerales: "+array);
				ArrayList<DatoGeneral> listgeneral = new ArrayList<DatoGeneral>();
				for (int i = 0; i < array.length(); i++) {
					
					JSONObject datogeneraljson = array.getJSONObject(i);
					
					// Rows sharing a category triple are merged into one DatoGeneral, so the list
					// can be shorter than the array.
					addJSONRecordToList(datogeneraljson,listgeneral);
					
					
				}
				Calendar cal = Calendar.getInstance();
        		// The name is clico_ followed by day, month, year, an underscore, then hour,
        		// minute and second. Calendar.MONTH is zero-based, and getNewerFile reads it back
        		// with the same convention. A four-digit year keeps the fixed offsets it parses.
        		String filename = String.format("%sclico_%02d%02d%d_%02d%02d%02d.data",
        				Constants.PATH_EXTERNAL_DATA,
        				cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH),
        				cal.get(Calendar.YEAR),cal.get(Calendar.HOUR_OF_DAY),
        				cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
				// The file is written on the background thread; actualizando stays true until that
				// finishes.
				writeListDataGeneralToFile(listgeneral,filename);
			} catch (JSONException e) {
				actualizando=false;
				actualizado=false;
				e.printStackTrace();
			}
			// The writer thread has only been started at this point; it clears actualizando once
			// the file is written.
			
			
						
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			Log.d("categorias_negocios_promociones", "Error: "+errorResponse);
			actualizando=false;
			actualizado=false;
			// Both failure callbacks clear the flags and spend one retry in the same way.
			reintentos--;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,	String errorString, Throwable throwable) {
			Log.d("categorias_negocios_promociones", "Error: "+errorString);
			actualizando=false;
			actualizado=false;
			reintentos--;
		}
		  
	  });					
  }
  
  /**
   * A new category triple creates a DatoGeneral with this row's category fields and one town. A
   * known triple only adds the town, so category fields from later rows are ignored. A missing key
   * throws JSONException and the whole row is skipped.
   */
  private static void addJSONRecordToList (JSONObject datogeneraljson, ArrayList<DatoGeneral> listgeneral){
	  try {
			//si ya tenemos una población añadida con esa categoría... (filtro categoría +subcategoría +subsubcategoría)
			ArrayList<DatoPoblacion> listpoblaciones = getListPoblaciones(datogeneraljson.getString("categoriapadre"),
																			datogeneraljson.getString("subcategoria"),
																			datogeneraljson.getString("subsubcategoria"),
																			listgeneral);
			if (listpoblaciones==null) {
				DatoCategoria datocat = new DatoCategoria();
				datocat.setImagen(datogeneraljson.getString("imagen"));
				datocat.setActivado(Integer.parseInt(datogeneraljson.getString("activado")));
				datocat.setCategoriaPadre(datogeneraljson.getString("categoriapadre"));
				datocat.setIdCategoriaPadre(Integer.parseInt(datogeneraljson.getString("categoriapadreid")));
				datocat.setSubCategoria(datogeneraljson.getString("subcategoria"));
				datocat.setIdSubCategoria(Integer.parseInt(datogeneraljson.getString("subcategoriaid")));
				datocat.setSubSubCategoria(datogeneraljson.getString("subsubcategoria"));
				// An empty subsubcategoriaid is not parsed and leaves the id at whatever
				// DatoCategoria starts with.
				if (datogeneraljson.getString("subsubcategoriaid")!=null&&
						!datogeneraljson.getString("subsubcategoriaid").isEmpty())
					datocat.setIdSubSubCategoria(Integer.parseInt(datogeneraljson.getString("subsubcategoriaid")));
				if (datogeneraljson.getString("notificaciones").equalsIgnoreCase("TRUE"))
					datocat.setRecibirNotificaciones(true);
				else datocat.setRecibirNotificaciones(false);				
				
				DatoPoblacion datopob = new DatoPoblacion();
				datopob.setProvincia(datogeneraljson.getString("provincia"));
				datopob.setIdProvincia(Integer.parseInt(datogeneraljson.getString("idprovincia")));
				datopob.setPoblacion(datogeneraljson.getString("poblacion"));
				datopob.setIdPoblacion(Integer.parseInt(datogeneraljson.getString("idpoblacion")));
				datopob.setLatitud(Double.parseDouble(datogeneraljson.getString("latitud")));
				datopob.setLongitud(Double.parseDouble(datogeneraljson.getString("longitud")));
				datopob.setNumeroPromociones(Integer.parseInt(datogeneraljson.getString("numeropromociones")));
				if (datogeneraljson.getString("tienenegocios").equalsIgnoreCase("TRUE"))
					datopob.setTieneNegocios(true);
				else datopob.setTieneNegocios(false);
				
				DatoGeneral datogeneral = new DatoGeneral();
				datogeneral.setCategorias(datocat);
				ArrayList<DatoPoblacion> listaPoblaciones = new ArrayList<DatoPoblacion>();
				listaPoblaciones.add(datopob);
				datogeneral.setListaPoblaciones(listaPoblaciones);
				listgeneral.add(datogeneral);
			}
			else{
				
				DatoPoblacion datopob = new DatoPoblacion();
				datopob.setProvincia(datogeneraljson.getString("provincia"));
				datopob.setIdProvincia(Integer.parseInt(datogeneraljson.getString("idprovincia")));
				datopob.setPoblacion(datogeneraljson.getString("poblacion"));
				datopob.setIdPoblacion(Integer.parseInt(datogeneraljson.getString("idpoblacion")));
				datopob.setLatitud(Double.parseDouble(datogeneraljson.getString("latitud")));
				datopob.setLongitud(Double.parseDouble(datogeneraljson.getString("longitud")));
				datopob.setNumeroPromociones(Integer.parseInt(datogeneraljson.getString("numeropromociones")));
				if (datogeneraljson.getString("tienenegocios").equalsIgnoreCase("TRUE"))
					datopob.setTieneNegocios(true);
				else datopob.setTieneNegocios(false);										
				
				// This list belongs to the matched DatoGeneral, so adding here extends that group
				// in place.
				listpoblaciones.add(datopob);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	  
  }
  
  /**
   * Recoge de la Lista de Datos Generales las poblaciones que corresponden a la categoría
   */
  private static ArrayList<DatoPoblacion> getListPoblaciones(String catpadre, String subcat, String subsubcat, ArrayList<DatoGeneral> listgeneral){
	  // Stays null when no group matches or the list is null, which tells the caller to create a
	  // group.
	  ArrayList<DatoPoblacion> listpob = null;
	  
	  if (listgeneral!=null){
		  for (DatoGeneral dato:listgeneral){
			  // All three names must match, ignoring case; the first match wins.
			  if (dato.getCategorias().getCategoriaPadre().equalsIgnoreCase(catpadre)){
				  if (dato.getCategorias().getSubCategoria().equalsIgnoreCase(subcat)){
					  if (dato.getCategorias().getSubSubCategoria().equalsIgnoreCase(subsubcat)){
						  listpob=dato.getListaPoblaciones();
						  break;
					  }
				  }
			  }
		  }  
	  }	
	  
	  return listpob;
  }
  
  /**
   * Compara la fecha del fichero con la del más reciente encontrado hasta ahora
   * y guarda su ruta en lastFileName si es más nuevo
   */
  private static void getNewerFile(String filename){
	  // Works whether it is given a bare name or a path, keeping only the part after the last
	  // slash.
	  int pos = filename.lastIndexOf('/');
	  String nombrefichero = filename;
	  if (pos!=-1) nombrefichero = filename.substring(pos+1);
	  
	  Calendar cal = Calendar.getInstance();
	  // Fixed offsets after the six characters of clico_: day 6–8, month 8–10, year 10–14, then
	  // after the underscore hour 15–17, minute 17–19, second 19–21.
	  cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(nombrefichero.substring(6,8)));
	  cal.set(Calendar.MONTH, Integer.parseInt(nombrefichero.substring(8,10)));
	  cal.set(Calendar.YEAR, Integer.parseInt(nombrefichero.substring(10,14)));
	  cal.set(Calendar.HOUR_OF_DAY,Integer.parseInt(nombrefichero.substring(15,17)));
	  cal.set(Calendar.MINUTE,Integer.parseInt(nombrefichero.substring(17,19)));
	  cal.set(Calendar.SECOND,Integer.parseInt(nombrefichero.substring(19,21)));
	  
	  if (fechaFichero!=null){
		  long newtime = cal.getTimeInMillis();
		  long oldtime = fechaFichero.getTimeInMillis();
		  // Strictly greater, so a tie keeps the file seen first. PATH_EXTERNAL_DATA is joined
		  // with no separator added, so it must end with one.
		  if (newtime>oldtime){
			  lastFileName = Constants.PATH_EXTERNAL_DATA+nombrefichero;
			  fechaFichero = cal;
		  }
	  }
	  else{
		  lastFileName = Constants.PATH_EXTERNAL_DATA+nombrefichero;
		  fechaFichero = cal;
	  }

  }
  
  /**
   * Da el nombre del fichero en función de la fecha y hora
   */
  @SuppressLint("DefaultLocale")
private String getFileName() {
    Calendar c = Calendar.getInstance(); 
    // Builds the same timestamped name as getFileDatosGenerales, with a backslash between the path
    // and the name, and zero-based months from 00 to 11.
    String nombre = String.format("%s\\clico_%02d%02d%d_%02d%02d%02d.data", Constants.PATH_EXTERNAL_DATA,
    		c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.MONTH),c.get(Calendar.YEAR),c.get(Calendar.HOUR_OF_DAY),
    		c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
    
    return nombre;
  }  
}
