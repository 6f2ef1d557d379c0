/*
 * Shows a fixed Spanish end-user licence agreement in a full-screen Activity with no title bar.
 * onCreate inflates one layout, finds a scroll view and a set of TextViews by id, and fills them
 * in page order. Titles are SpannableStrings made larger and red, and the plain-text clauses
 * numbered 1 to 11 are spread over several sections. Views left without content are set GONE so
 * they take no room on the page. All text is written in code, and the lifecycle overrides beyond
 * onCreate only call through to Activity.
 */
package com.dradanor.registro;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dradanor.cityserviceandroid.R;

/**
 * The layout must contain every id looked up in onCreate; if one is missing, findViewById returns
 * null and the next call on that view throws NullPointerException.
 */
public class CimbaPoliticaDePublicidad extends Activity {

    ScrollView scrollViewSideA;

    /**
     * Each view field is null until onCreate assigns it by id after setContentView, so no other
     * method may use these before onCreate has run.
     */
    TextView politica_de_privacidad_titulo_general;
    TextView politica_de_privacidad_primertitulo;
    TextView politica_privacidad_primera_seccion;
    TextView politica_privacidad_segunda_seccion;
    TextView politica_privacidad_tercera_seccion;

    TextView politica_privacidad_Segundo_Titulo;
    TextView politica_privacidad_Tercer_Titulo;
    TextView politica_privacidad_seccion_cuarta;
    TextView politica_privacidad_seccion_quinta;

    TextView politica_privacidad_seccion_sexta;

    TextView politica_privacidad_Cuarto_Titulo;
    TextView politica_privacidad_seccion_septima;

    boolean setAyudasListForAction = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // remueve title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // This comes after requestWindowFeature because window features must be requested before
        // any content is set; Android throws if the order is reversed.
        setContentView(R.layout.munfoapp_politica_de_empresa);

        scrollViewSideA = (ScrollView) findViewById(R.id.scrollayudaside_A);
        scrollViewSideA.computeScroll();

        /* TITULO GENERAL DE AYUDA */
        politica_de_privacidad_titulo_general = (TextView) findViewById(R.id.cimba_ayuda_titulo_general);
        // Both spans cover 0 to 36, exactly the title's length (7+1+2+1+8+1+2+1+7+1+5 = 36);
        // setSpan throws IndexOutOfBoundsException if the end passes the text length, so this
        // number must change whenever the text does.
        SpannableString titulo_general_privacidad_text = new SpannableString("Acuerdo de licencia de usuario final");
        // RelativeSizeSpan scales the text to 1.5 times the view's own size, larger than the 1.1
        // used for the section titles below.
        titulo_general_privacidad_text.setSpan(new RelativeSizeSpan(1.5f), 0, 36, 0);
        titulo_general_privacidad_text.setSpan(new ForegroundColorSpan(Color.RED), 0, 36, 0);

        politica_de_privacidad_titulo_general.setMovementMethod(LinkMovementMethod.getInstance());
        // BufferType.SPANNABLE keeps the size and colour spans attached when the view stores the
        // text.
        politica_de_privacidad_titulo_general.setText(titulo_general_privacidad_text, TextView.BufferType.SPANNABLE);

        politica_de_privacidad_titulo_general.setVisibility(View.VISIBLE);

        /** TITULOS **/
        /* PRIMER TITULO */
        politica_de_privacidad_primertitulo = (TextView) findViewById(R.id.dradaNor_ayuda_primer_titulo);
        // The leading newline adds a blank line above the title and counts in the span range: 1
        // newline plus 22 visible characters gives the end of 23.
        SpannableString politica_privacidad_text = new SpannableString("\nObjeto y Generalidades");
        politica_privacidad_text.setSpan(new RelativeSizeSpan(1.1f), 0, 23, 0);
        politica_privacidad_text.setSpan(new ForegroundColorSpan(Color.RED), 0, 23, 0);


        politica_de_privacidad_primertitulo.setMovementMethod(LinkMovementMethod.getInstance());
        politica_de_privacidad_primertitulo.setText(politica_privacidad_text, TextView.BufferType.SPANNABLE);

        politica_de_privacidad_primertitulo.setVisibility(View.VISIBLE);

        /* PRIMERA SECCION DE TEXTO */
        politica_privacidad_primera_seccion = (TextView) findViewById(R.id.dradaNor_seccion_uno);
        // Clauses 1 to 6 sit in one string, split by blank lines (\n\n); numbering carries on in
        // later sections (7, then 8 to 11), so adding a clause here means renumbering those too.
        politica_privacidad_primera_seccion.setText("Este documento describe los términos y condiciones generales (los \"Términos y Condiciones Generales\") aplicables al acceso y uso de los servicios ofrecidos por EMPRESA EJEMPLO, S.L a través de la App CLICO \n\n1. A través de la App se ofrece al usuario final información relevante sobre comercios, servicios, promociones y otras informaciones de interés adheridas a la plataforma y que hacen referencia a las prestaciones o sobre mercancías de otras empresas (SUSCRIPTORES). Los SUSCRIPTORES son emitentes de las promociones y exclusivos deudores de las prestaciones o mercancías indicadas en los mismos. Los SUSCRIPTORES realizan esas prestaciones con arreglo a sus respectivas Condiciones Generales de Contratación. EMPRESA EJEMPLO, S.L no adeuda la realización de las prestaciones indicadas en las promociones ni la entrega de las mercancías indicadas en los mismos. Para la utilización del servicio de CliCo rigen exclusivamente las siguientes condiciones de uso.\n\n2. La empresa EMPRESA EJEMPLO,S.L. así como la App CliCo son gestionados por EMPRESA EJEMPLO,S.L. C/ Ejemplo, 1 pta 1A 00000 Ciudad (España) email:info@empresa.example \n\n3. En el momento en el que Usted crea una cuenta de usuario y hace uso efectivo del servicio, quedarán aceptadas las condiciones de uso de CliCo. En tal caso, Usted reconoce que nosotros - CliCo - consideremos el uso de nuestro servicio como reconocimiento de las condiciones de uso. \n\n4. CliCo podrá modificar de modo unilateral, en cualquier momento que estime oportuno, la configuración de la presente app, las condiciones del servicio y su contenido, así como eliminarlos, limitarlos o suspenderlos de manera temporal o definitiva. \n\n5. CliCo respetará, en todo momento, tanto lo dispuesto en la Ley Orgánica 15/1999, de 13 de diciembre, de Protección de datos de Carácter Personal, como lo previsto  en la demás normativa vigente en materia de protección de datos de carácter personal, y aplicará las medidas de carácter técnico y organizativo que sean necesarias, a fin de dotar del correspondiente nivel de seguridad a los ficheros que contengan datos facilitados por los usuarios a través de esta app.\n\n6. Las Promociones sólo están disponibles para personas que tengan capacidad legal para contratar.");
        politica_privacidad_primera_seccion.setVisibility(View.VISIBLE);


        politica_privacidad_segunda_seccion = (TextView) findViewById(R.id.dradaNor_seccion_dos);
        politica_privacidad_segunda_seccion.setText("E-mail: contacto@empresa.example");
        // GONE removes the view from the page flow, so this text never shows and takes no space.
        politica_privacidad_segunda_seccion.setVisibility(View.GONE);

        // Empty and GONE: the view stays in the layout tree but adds nothing to the page.
        politica_privacidad_tercera_seccion = (TextView) findViewById(R.id.dradaNor_ayuda_section_tres);
        politica_privacidad_tercera_seccion.setText("");
        politica_privacidad_tercera_seccion.setVisibility(View.GONE);


        /* SEGUNDO TITULO */
        politica_privacidad_Segundo_Titulo = (TextView) findViewById(R.id.segundotitulo);
        // The span end of 20 is the newline plus the 19 characters of "Derechos reservados".
        SpannableString politica_privacidad_titulo_dos = new SpannableString("\nDerechos reservados");
        politica_privacidad_titulo_dos.setSpan(new RelativeSizeSpan(1.1f), 0, 20, 0);
        politica_privacidad_titulo_dos.setSpan(new ForegroundColorSpan(Color.RED), 0, 20, 0);


        politica_privacidad_Segundo_Titulo.setMovementMethod(LinkMovementMethod.getInstance());
        politica_privacidad_Segundo_Titulo.setText(politica_privacidad_titulo_dos, TextView.BufferType.SPANNABLE);

        politica_privacidad_Segundo_Titulo.setVisibility(View.VISIBLE);

        politica_privacidad_seccion_cuarta = (TextView) findViewById(R.id.dradaNor_ayuda_section_cuarta);
        // The leading newline keeps clause 7 one line below its title, matching the spacing of the
        // other sections.
        politica_privacidad_seccion_cuarta.setText("\n7. CliCo se reserva el derecho de modificar en cualquier momento el alcance y las funciones de su app, de limitarlas o cancelarlas. Aunque nos esforzamos por ofrecer nuestro servicio sin molestias técnicas, en particular, los trabajos de mantenimiento, la continuación del desarrollo y/o otras molestias pueden limitar y/o parcialmente interrumpir las posibilidades de uso. Bajo determinadas circunstancias se pueden producir aquí pérdidas de datos. CliCo no asume por ello garantía alguna sobre la disponibilidad del servicio o la ausencia de molestias técnicas o pérdidas de datos.");
        politica_privacidad_seccion_cuarta.setVisibility(View.VISIBLE);

        politica_privacidad_seccion_quinta = (TextView) findViewById(R.id.dradaNor_ayuda_section_quinta);
        // Left empty and hidden, so the third title follows clause 7 directly.
        politica_privacidad_seccion_quinta.setText("");
        politica_privacidad_seccion_quinta.setVisibility(View.GONE);

        /* TERCER TITULO */
        politica_privacidad_Tercer_Titulo = (TextView) findViewById(R.id.tercertitulo);
        // The end of 39 is 1 newline plus the 38 characters of the title.
        SpannableString politica_privacidad_titulo_tres = new SpannableString("\nResponsabilidad en cuanto al contenido");
        politica_privacidad_titulo_tres.setSpan(new RelativeSizeSpan(1.1f), 0, 39, 0);
        politica_privacidad_titulo_tres.setSpan(new ForegroundColorSpan(Color.RED), 0, 39, 0);


        politica_privacidad_Tercer_Titulo.setMovementMethod(LinkMovementMethod.getInstance());
        politica_privacidad_Tercer_Titulo.setText(politica_privacidad_titulo_tres, TextView.BufferType.SPANNABLE);

        politica_privacidad_Tercer_Titulo.setVisibility(View.VISIBLE);

        politica_privacidad_seccion_sexta = (TextView) findViewById(R.id.dradaNor_ayuda_section_sexta);
        // Clauses 8 to 11; the three trailing newlines leave blank space under the last clause at
        // the bottom of the scroll.
        politica_privacidad_seccion_sexta.setText("\n8. Las descripciones de los productos o servicios ofertados en la app se realizan en base a la información facilitada por los colaboradores y la mayor parte de las fotografías e imágenes que figuran en las descripciones son proporcionadas a CliCo directamente por dichos colaboradores. \n\n9. Las fotografías o vídeos relativos a los productos y servicios y los nombres comerciales, marcas o signos distintivos de cualquier clase contenidos en la app CliCO son sobre los productos o servicios reales ofertados y puestos a la venta con el fin de dar la mayor información sobre el producto o servicio y sus características. No obstante, se hace expresa mención de su carácter divulgativo y orientador y que éstos carecen de carácter exhaustivo. \n\n10. CliCo rechaza cualquier responsabilidad sobre la información no elaborada directamente por CliCo o no publicada de forma autorizada por ella bajo su nombre, al igual que la responsabilidad que se derive de la mala utilización de los contenidos, así como se reserva el derecho a actualizarlos, eliminarlos, limitarlos o impedir el acceso a ellos, de manera temporal o definitiva. \n\n11. La app alberga contenidos publicitarios y los anunciantes y patrocinadores son los únicos responsables de asegurarse que el material remitido para su inclusión cumple con las leyes que en cada caso puedan ser de aplicación. CliCo no será responsable de cualquier error, inexactitud o irregularidad que puedan contener los contenidos publicitarios o de los patrocinadores.\n\n\n");
        politica_privacidad_seccion_sexta.setVisibility(View.VISIBLE);

        /* CUARTO TITULO */
        politica_privacidad_Cuarto_Titulo = (TextView) findViewById(R.id.cuartotitulo);
        // Spans from 0 to 0 on an empty string are valid because the end does not pass length 0;
        // the title is hidden below anyway.
        SpannableString politica_privacidad_titulo_cuatro = new SpannableString("");
        politica_privacidad_titulo_cuatro.setSpan(new RelativeSizeSpan(1.1f), 0, 0, 0);


        politica_privacidad_titulo_cuatro.setSpan(new ForegroundColorSpan(Color.RED), 0, 0, 0);

        politica_privacidad_Cuarto_Titulo.setMovementMethod(LinkMovementMethod.getInstance());
        politica_privacidad_Cuarto_Titulo.setText(politica_privacidad_titulo_cuatro, TextView.BufferType.SPANNABLE);

        // This is hidden together with the seventh section, so the visible page ends after clause
        // 11.
        politica_privacidad_Cuarto_Titulo.setVisibility(View.GONE);

        politica_privacidad_seccion_septima = (TextView) findViewById(R.id.dradaNor_ayuda_section_septima);
        politica_privacidad_seccion_septima.setText("");
        politica_privacidad_seccion_septima.setVisibility(View.GONE);
    }

    /**
     * This only delegates to Activity; the super call is required, and Android throws
     * SuperNotCalledException without it.
     */
    public void onDestroy()

    {
        super.onDestroy();
    }

    /**
     * Like onDestroy, this only passes the call to Activity, which also requires the super call.
     */
    public void onStop()

    {
        super.onStop();

    }
}
