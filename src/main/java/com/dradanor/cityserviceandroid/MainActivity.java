/*
 * Drives the app's single main screen, where the drawer row index picks the fragment shown in
 * content_frame, the title and the checked row through elige(). At startup it resets the data
 * retry budget, starts a download that polls itself on the main thread, and fetches the push token
 * once on a worker thread into clicoSharedPrefs. Other screens switch section by calling
 * eligeInicio, eligePromociones or eligeServicios, and after login or logout they call
 * eligeInicioDesdeRegistro.
 */
package com.dradanor.cityserviceandroid;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dradanor.cityserviceandroid.promocions.PromocionesCategoriasFragmentGrid;
import com.dradanor.cityserviceandroid.service.ServiciosCategoriasFragmentGrid;
import com.dradanor.constants.Constants;
import com.dradanor.data.ListaDatosGenerales;
import com.dradanor.notificaciones.NotificacionesFragment;
import com.dradanor.registro.Logout;
import com.dradanor.registro.RegistrarseFragment;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Pantalla principal: un menú lateral con las secciones de la app, y la sección elegida, una
 * cada vez. Al arrancar carga los datos generales guardados, los vuelve a descargar y consigue
 * el token de las notificaciones push.
 */
public class MainActivity extends Activity {

	/**
	 * The order must match the switch in elige(), because the same index is both the drawer
	 * position and the title; index 0 and any unmatched index fall to the home fragment.
	 */
	private static final String[] SECCIONES = { "Inicio", "Promociones", "Servicios", "Favoritos",
			"Notificaciones", "Registrarse", "Cerrar sesión", "Información" };

	// Proyecto de las notificaciones push
	private static final String SENDER_ID = "CliCo";

	private DrawerLayout drawerLayout;
	private ListView drawerList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.white_spinner, SECCIONES));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				elige(position);
			}
		});
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Gives the first download a full retry budget before any attempt spends it.
		ListaDatosGenerales.reintentos = Constants.REINTENTOS_CONSEGUIR_DATOS_GENERALES;
		ListaDatosGenerales.getListaDatosGenerales(this);
		conseguirDatosGenerales();
		conseguirToken();

		// Only on first creation: after a recreation the FragmentManager restores the fragment
		// that was shown, and replacing it here would discard it.
		if (savedInstanceState == null) eligeInicio();
	}

	/**
	 * Descarga los datos generales. Cada fallo descuenta ListaDatosGenerales.reintentos, y se
	 * vuelve a pedir mientras queden reintentos.
	 */
	private void conseguirDatosGenerales() {
		// Snapshot of the budget before this attempt, so the poll can tell whether the attempt
		// failed. For example, starting at 3, a failure leaves 2, and 2 < 3 and 2 > 0 starts a new
		// attempt; once the count reaches 0, the retries stop.
		final int reintentos = ListaDatosGenerales.reintentos;
		ListaDatosGenerales.getFileDatosGenerales(this);
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				// Re-checks every 500 ms while the download is in flight; an attempt that ends
				// without lowering the count schedules nothing more.
				if (ListaDatosGenerales.actualizando) handler.postDelayed(this, 500);
				else if (ListaDatosGenerales.reintentos < reintentos && ListaDatosGenerales.reintentos > 0)
					conseguirDatosGenerales();
			}
		});
	}

	private void conseguirToken() {
		final SharedPreferences clicoSharedPrefs = getSharedPreferences("clicoSharedPrefs", MODE_PRIVATE);
		// Registration happens only while no token is stored, so it runs once per install unless
		// the preference is cleared.
		if (!clicoSharedPrefs.getString("token", "").isEmpty()) return;
		// register() blocks on the network, so it runs off the main thread, and commit() writes
		// the token synchronously on that worker thread.
		new Thread(new Runnable() {
			public void run() {
				String token = GoogleCloudMessaging.getInstance(MainActivity.this).register(SENDER_ID);
				clicoSharedPrefs.edit().putString("token", token).commit();
			}
		}).start();
	}

	private void elige(int seccion) {
		Fragment fragment;
		switch (seccion) {
			case 1: fragment = new PromocionesCategoriasFragmentGrid(); break;
			case 2: fragment = new ServiciosCategoriasFragmentGrid(); break;
			case 3: fragment = new FavoritosFragment(); break;
			case 4: fragment = new NotificacionesFragment(); break;
			case 5: fragment = RegistrarseFragment.newInstance(); break;
			case 6: fragment = Logout.newInstance(); break;
			case 7: fragment = new InformacionFragment(); break;
			default: fragment = new InicioFragmentView();
		}
		getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		// Keeps the drawer highlight in step when the section is switched from code, not only by a
		// tap.
		drawerList.setItemChecked(seccion, true);
		setTitle(SECCIONES[seccion]);
		drawerLayout.closeDrawer(drawerList);
	}

	public void eligeInicio() {
		elige(0);
	}

	/**
	 * Tras iniciar o cerrar sesión: los datos generales dependen del usuario, así que se vuelven
	 * a descargar.
	 */
	public void eligeInicioDesdeRegistro() {
		// Earlier attempts may have used the budget up to 0, and then a failure would never be
		// retried.
		ListaDatosGenerales.reintentos = Constants.REINTENTOS_CONSEGUIR_DATOS_GENERALES;
		conseguirDatosGenerales();
		elige(0);
	}

	public void eligePromociones() {
		elige(1);
	}

	public void eligeServicios() {
		elige(2);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button toggles the drawer instead of navigating up, which is why onCreate enables
		// it.
		if (item.getItemId() == android.R.id.home) {
			if (drawerLayout.isDrawerOpen(drawerList)) drawerLayout.closeDrawer(drawerList);
			else drawerLayout.openDrawer(drawerList);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
