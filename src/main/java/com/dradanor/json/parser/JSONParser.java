package com.dradanor.json.parser;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Petición HTTP síncrona, para usar desde doInBackground. "POST" manda los parámetros en el
 * cuerpo y "GET" los añade a la url, en los dos casos codificados como formulario en UTF-8.
 * Devuelve la respuesta como JSONObject, o null si la petición o el JSON fallan.
 */
public class JSONParser {

	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			StringBuilder formulario = new StringBuilder();
			for (NameValuePair par : params) {
				if (formulario.length() > 0) formulario.append('&');
				formulario.append(URLEncoder.encode(par.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(par.getValue(), "UTF-8"));
			}
			boolean post = "POST".equals(method);
			if (!post && formulario.length() > 0) url += (url.contains("?") ? "&" : "?") + formulario;
			HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
			if (post) {
				conexion.setDoOutput(true);
				conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conexion.getOutputStream();
				out.write(formulario.toString().getBytes("UTF-8"));
				out.close();
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(conexion.getInputStream(), "UTF-8"));
			StringBuilder respuesta = new StringBuilder();
			String linea;
			while ((linea = reader.readLine()) != null) respuesta.append(linea).append('\n');
			reader.close();
			return new JSONObject(respuesta.toString());
		} catch (Exception e) {
			Log.e("JSONParser", "Error en " + url + ": " + e);
			return null;
		}
	}
}
