/*
 * Shows a fixed, Spanish-language end-user licence agreement as a fragment. The host activity is
 * stored when the fragment attaches, and onCreateView inflates the layout. Only in
 * onActivityCreated are the text views looked up through that activity and filled in. Titles are
 * SpannableStrings enlarged and coloured red over their whole length, while body sections are
 * plain text. Views whose text is empty are set to GONE so they take no space. All agreement text
 * is hard-coded here, so changing the agreement means editing these strings and their span bounds.
 */
package com.dradanor.cityserviceandroid;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class InformacionFragment extends Fragment{
	public static final String ITEM_NAME = "itemName";
	// key for resource Id
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";

	
	/**
	 * Text view references are assigned every time onActivityCreated runs. They point into the
	 * current view hierarchy, so they are only meaningful after that call.
	 */
	TextView politica_privacidad_Segundo_Titulo,politica_privacidad_Tercer_Titulo,politica_privacidad_Cuarto_Titulo;
	TextView politica_privacidad_primera_seccion, politica_privacidad_segunda_seccion,politica_privacidad_tercera_seccion;
	TextView politica_privacidad_seccion_cuarta, politica_privacidad_seccion_quinta,politica_privacidad_seccion_sexta,politica_privacidad_seccion_septima;
	TextView politica_de_privacidad_titulo_general;
	TextView politica_de_privacidad_primertitulo;
	
	 

	    /**
	     * Holds the host activity from onAttach. It stays null until the fragment is attached, and
	     * every lookup in onActivityCreated depends on it.
	     */
	    private Activity mActivity;
	    @Override
	   public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    // Asks the host to include this fragment when the options menu is built.
		    setHasOptionsMenu(true);
	      
	   }
	    @Override
		
		 public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
			// The last argument is false because the framework adds the returned view to the
			// container itself. Attaching it here as well would give the view a parent twice.
			View view = inflater.inflate(R.layout.fragment_layout_informacion,
					container, false);
			 return view;
	    }
	  
	  
	    @Override
		 public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Lookups go through the activity rather than the inflated view, so each id must exist
			// in the activity's current hierarchy. A missing id gives null and the next call
			// fails. An id that belongs to a non-ScrollView makes this cast throw
			// ClassCastException.
			ScrollView mainlinearlayoutprivacidad = (ScrollView) mActivity.findViewById(R.id.scrollayudaside_A);
			mainlinearlayoutprivacidad.setVisibility(View.VISIBLE);
			// Initializing the Title_General_Privacy
	    	politica_de_privacidad_titulo_general = (TextView) mActivity.findViewById(R.id.dradaNor_ayuda_titulo_general );
	    	SpannableString titulo_general_privacidad_text =  new SpannableString("Acuerdo de licencia de usuario final");
	    	// The span runs from 0 to 36, and "Acuerdo de licencia de usuario final" is exactly 36
	    	// characters, so size and colour cover the full title. If the text changes, the end
	    	// index must change with it, because an end past the text length makes setSpan throw.
	    	titulo_general_privacidad_text.setSpan(new RelativeSizeSpan(1.4f), 0,  36, 0); // set size
			titulo_general_privacidad_text.setSpan(new ForegroundColorSpan(Color.RED), 0,  36, 0);	
			// LinkMovementMethod lets any ClickableSpan in the text respond to taps. The spans set
			// here only change size and colour.
			politica_de_privacidad_titulo_general.setMovementMethod(LinkMovementMethod.getInstance());
			// BufferType.SPANNABLE keeps the spans attached to the text the view shows.
			politica_de_privacidad_titulo_general .setText(titulo_general_privacidad_text, TextView.BufferType.SPANNABLE);
			politica_de_privacidad_titulo_general.setGravity(Gravity.CENTER);
			politica_de_privacidad_titulo_general.setVisibility(View.VISIBLE);
	    	
			//Initializing Primer_Titulo_PP
			politica_de_privacidad_primertitulo = (TextView) mActivity.findViewById(R.id.dradaNor_ayuda_primer_titulo);
			// The leading newline counts as one character, so the 22 visible characters give an
			// end index of 23. It also puts a blank line above the heading.
			SpannableString politica_privacidad_text = new SpannableString("\nObjeto y Generalidades");
			 politica_privacidad_text.setSpan(new RelativeSizeSpan(1.1f),  0, 23, 0); // set size
			 politica_privacidad_text.setSpan(new ForegroundColorSpan(Color.RED),  0, 23, 0);	
			 politica_de_privacidad_primertitulo.setMovementMethod(LinkMovementMethod.getInstance());
			 politica_de_privacidad_primertitulo.setText(politica_privacidad_text, TextView.BufferType.SPANNABLE);
			 politica_de_privacidad_primertitulo.setVisibility(View.VISIBLE);
			
			//Initializing primera_seccion_PP
			politica_privacidad_primera_seccion = (TextView) mActivity.findViewById(R.id.dradaNor_seccion_uno);
			// Numbered clauses are separated by "\n\n" inside one string. Numbering carries on in
			// later sections (clause 7 further down, then 8 to 11), so adding or removing a clause
			// means renumbering those strings too.
			politica_privacidad_primera_seccion.setText("Este documento describe los términos y condiciones generales (los \"Términos y Condiciones Generales\") aplicables al acceso y uso de los servicios ofrecidos por NOVATEC SOLUCIONES, S.L a través de la App CLICO \n\n1. A través de la App se ofrece al usuario final información relevante sobre comercios, servicios, promociones y otras informaciones de interés adheridas a la plataforma y que hacen referencia a las prestaciones o sobre mercancías de otras empresas (SUSCRIPTORES). Los SUSCRIPTORES son emitentes de las promociones y exclusivos deudores de las prestaciones o mercancías indicadas en los mismos. Los SUSCRIPTORES realizan esas prestaciones con arreglo a sus respectivas Condiciones Generales de Contratación. NOVATEC SOLUCIONES, S.L no adeuda la realización de las prestaciones indicadas en las promociones ni la entrega de las mercancías indicadas en los mismos. Para la utilización del servicio de CliCo rigen exclusivamente las siguientes condiciones de uso.\n\n2. La empresa NOVATEC SOLUCIONES,S.L. así como la App CliCo son gestionados por NOVATEC SOLUCIONES,S.L. C/ Ejemplo, 1 pta 1A 00000 Ciudad (España) email:info@novatec.example \n\n3. En el momento en el que Usted crea una cuenta de usuario y hace uso efectivo del servicio, quedarán aceptadas las condiciones de uso de CliCo. En tal caso, Usted reconoce que nosotros - CliCo - consideremos el uso de nuestro servicio como reconocimiento de las condiciones de uso. \n\n4. CliCo podrá modificar de modo unilateral, en cualquier momento que estime oportuno, la configuración de la presente app, las condiciones del servicio y su contenido, así como eliminarlos, limitarlos o suspenderlos de manera temporal o definitiva. \n\n5. CliCo respetará, en todo momento, tanto lo dispuesto en la Ley Orgánica 15/1999, de 13 de diciembre, de Protección de datos de Carácter Personal, como lo previsto  en la demás normativa vigente en materia de protección de datos de carácter personal, y aplicará las medidas de carácter técnico y organizativo que sean necesarias, a fin de dotar del correspondiente nivel de seguridad a los ficheros que contengan datos facilitados por los usuarios a través de esta app.\n\n6. Las Promociones sólo están disponibles para personas que tengan capacidad legal para contratar.");
			politica_privacidad_primera_seccion.setVisibility(View.VISIBLE);

			//Initializing segunda_seccion_PP
			politica_privacidad_segunda_seccion = (TextView) mActivity.findViewById(R.id.dradaNor_seccion_dos);
			politica_privacidad_segunda_seccion.setText("E-mail: contacto@novatec.example");
			// GONE removes the view from layout entirely, unlike INVISIBLE, which would still
			// reserve its space. The text set above is therefore not shown.
			politica_privacidad_segunda_seccion.setVisibility(View.GONE);

			//Initializing tercera_seccion_PP
			politica_privacidad_tercera_seccion = (TextView) mActivity.findViewById(R.id.dradaNor_ayuda_section_tres);
			// An empty section is hidden, so the scroll content shows no gap for it.
			politica_privacidad_tercera_seccion.setText("");
			politica_privacidad_tercera_seccion.setVisibility(View.GONE);

			// Initializing Segundo_Titulo_pp
			politica_privacidad_Segundo_Titulo = (TextView) mActivity.findViewById(R.id.segundotitulo);
			SpannableString politica_privacidad_titulo_dos = new SpannableString("\nDerechos reservados"); 	
			// "\nDerechos reservados" is 1 + 8 + 1 + 10 = 20 characters, which matches the end
			// index of 20.
			politica_privacidad_titulo_dos.setSpan(new RelativeSizeSpan(1.1f),  0, 20,  0); // set size
			politica_privacidad_titulo_dos.setSpan(new ForegroundColorSpan(Color.RED), 0, 20, 0);	
			politica_privacidad_Segundo_Titulo.setMovementMethod(LinkMovementMethod.getInstance());
			politica_privacidad_Segundo_Titulo.setText(politica_privacidad_titulo_dos, TextView.BufferType.SPANNABLE);
			politica_privacidad_Segundo_Titulo.setVisibility(View.VISIBLE);
			
			//Initializing cuarta_seccion_PP
			politica_privacidad_seccion_cuarta = (TextView) mActivity.findViewById(R.id.dradaNor_ayuda_section_cuarta);
			// The leading newline separates this section from the heading above. Its clause number
			// 7 continues the count from the first section.
			politica_privacidad_seccion_cuarta.setText("\n7. CliCo se reserva el derecho de modificar en cualquier momento el alcance y las funciones de su app, de limitarlas o cancelarlas. Aunque nos esforzamos por ofrecer nuestro servicio sin molestias técnicas, en particular, los trabajos de mantenimiento, la continuación del desarrollo y/o otras molestias pueden limitar y/o parcialmente interrumpir las posibilidades de uso. Bajo determinadas circunstancias se pueden producir aquí pérdidas de datos. CliCo no asume por ello garantía alguna sobre la disponibilidad del servicio o la ausencia de molestias técnicas o pérdidas de datos.");
			politica_privacidad_seccion_cuarta.setVisibility(View.VISIBLE);

			//Initializing quinta_seccion_PP
			politica_privacidad_seccion_quinta = (TextView) mActivity.findViewById(R.id.dradaNor_ayuda_section_quinta);
			// Cleared and hidden in the same way as the other unused sections.
			politica_privacidad_seccion_quinta.setText("");
			politica_privacidad_seccion_quinta.setVisibility(View.GONE);

			// Initializing Tercer_Titulo_PP
			politica_privacidad_Tercer_Titulo = (TextView) mActivity.findViewById(R.id.tercertitulo);
			SpannableString politica_privacidad_titulo_tres = new SpannableString("\nResponsabilidad en cuanto al contenido"); 	
			// "\nResponsabilidad en cuanto al contenido" is 1 + 15 + 1 + 2 + 1 + 6 + 1 + 2 + 1 + 9
			// = 39 characters, so the span covers the whole heading.
			politica_privacidad_titulo_tres.setSpan(new RelativeSizeSpan(1.1f),  0, 39, 0); // set size
			politica_privacidad_titulo_tres.setSpan(new ForegroundColorSpan(Color.RED), 0, 39, 0);
			politica_privacidad_Tercer_Titulo.setMovementMethod(LinkMovementMethod.getInstance());
			politica_privacidad_Tercer_Titulo.setText(politica_privacidad_titulo_tres, TextView.BufferType.SPANNABLE);
			politica_privacidad_Tercer_Titulo.setVisibility(View.VISIBLE);
			
			//Initializing sexta_seccion_PP
			politica_privacidad_seccion_sexta = (TextView) mActivity.findViewById(R.id.dradaNor_ayuda_section_sexta);
			// The three trailing newlines leave blank space after the last clause at the bottom of
			// the scroll view.
			politica_privacidad_seccion_sexta.setText("\n8. Las descripciones de los productos o servicios ofertados en la app se realizan en base a la información facilitada por los colaboradores y la mayor parte de las fotografías e imágenes que figuran en las descripciones son proporcionadas a CliCo directamente por dichos colaboradores. \n\n9. Las fotografías o vídeos relativos a los productos y servicios y los nombres comerciales, marcas o signos distintivos de cualquier clase contenidos en la app CliCO son sobre los productos o servicios reales ofertados y puestos a la venta con el fin de dar la mayor información sobre el producto o servicio y sus características. No obstante, se hace expresa mención de su carácter divulgativo y orientador y que éstos carecen de carácter exhaustivo. \n\n10. CliCo rechaza cualquier responsabilidad sobre la información no elaborada directamente por CliCo o no publicada de forma autorizada por ella bajo su nombre, al igual que la responsabilidad que se derive de la mala utilización de los contenidos, así como se reserva el derecho a actualizarlos, eliminarlos, limitarlos o impedir el acceso a ellos, de manera temporal o definitiva. \n\n11. La app alberga contenidos publicitarios y los anunciantes y patrocinadores son los únicos responsables de asegurarse que el material remitido para su inclusión cumple con las leyes que en cada caso puedan ser de aplicación. CliCo no será responsable de cualquier error, inexactitud o irregularidad que puedan contener los contenidos publicitarios o de los patrocinadores.\n\n\n");
			politica_privacidad_seccion_sexta.setVisibility(View.VISIBLE);

			// Initializing Cuarto_Titulo_PP
			politica_privacidad_Cuarto_Titulo = (TextView) mActivity.findViewById(R.id.cuartotitulo);
			SpannableString politica_privacidad_titulo_cuatro = new SpannableString(""); 	
			// On an empty string, the range 0 to 0 is within bounds, so neither setSpan call
			// throws. The heading is hidden just below.
			politica_privacidad_titulo_cuatro.setSpan(new RelativeSizeSpan(1.1f),  0, 0, 0); // set size
			politica_privacidad_titulo_cuatro.setSpan(new ForegroundColorSpan(Color.RED), 0, 0, 0);
			politica_privacidad_Cuarto_Titulo.setMovementMethod(LinkMovementMethod.getInstance());
			politica_privacidad_Cuarto_Titulo.setText(politica_privacidad_titulo_cuatro, TextView.BufferType.SPANNABLE);
			// The fourth heading has no text and is removed from layout.
			politica_privacidad_Cuarto_Titulo.setVisibility(View.GONE);

			//Initializing septima_seccion_PP
			politica_privacidad_seccion_septima = (TextView) mActivity.findViewById(R.id.dradaNor_ayuda_section_septima);
			// The seventh section is cleared and hidden, so only the first, fourth and sixth
			// sections show body text.
			politica_privacidad_seccion_septima.setText("");
			politica_privacidad_seccion_septima.setVisibility(View.GONE);

	    }
        @Override
        public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        // The fragment lifecycle calls onAttach before onActivityCreated, so this field is set
	        // before the lookups there use it.
	        this.mActivity = activity;
        }
}
