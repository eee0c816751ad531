/*
 * Wraps the views of the activity_administrar layout so callers get typed references instead of
 * repeated lookups. Both inflate overloads inflate the layout and hand the new root to bind, which
 * finds each required child by id and builds the binding through the private constructor. bind can
 * also be called directly on a view inflated elsewhere. Every field is final and set once, and
 * bind throws, naming the first missing id, rather than returning a partial binding.
 */
package com.taltabex.familia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.taltabex.familia.R;

/**
 * Instances exist only through bind, since the constructor is private, and each field holds one
 * required view from the layout.
 */
public final class ActivityAdministrarBinding implements ViewBinding {
  /**
   * Root returned by getRoot. bind casts the inflated root to ScrollView, so a layout whose root
   * is another type fails there with ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView ayuda;

  @NonNull
  public final TextView ayudaAdmin;

  @NonNull
  public final TextView casa;

  @NonNull
  public final MaterialSwitch contestarSola;

  @NonNull
  public final MaterialSwitch decirDuerme;

  @NonNull
  public final TextView linea;

  @NonNull
  public final FrameLayout lista;

  @NonNull
  public final FrameLayout masInvitar;

  @NonNull
  public final TextView opcionContestarTexto;

  @NonNull
  public final TextView opcionContestarTitulo;

  @NonNull
  public final TextView opcionDuermeTexto;

  @NonNull
  public final TextView opcionDuermeTitulo;

  @NonNull
  public final LinearLayout opciones;

  @NonNull
  public final ScrollView pagina;

  @NonNull
  public final FrameLayout pasar;

  @NonNull
  public final TextView seccionAdmin;

  @NonNull
  public final TextView seccionFamilia;

  @NonNull
  public final TextView seccionOpciones;

  @NonNull
  public final TextView sinCopia;

  @NonNull
  public final TextView titulo;

  /**
   * Only bind calls this, after every lookup has returned non-null, so no argument is null. The
   * argument order must match what bind passes in.
   */
  private ActivityAdministrarBinding(@NonNull ScrollView rootView, @NonNull TextView ayuda,
      @NonNull TextView ayudaAdmin, @NonNull TextView casa, @NonNull MaterialSwitch contestarSola,
      @NonNull MaterialSwitch decirDuerme, @NonNull TextView linea, @NonNull FrameLayout lista,
      @NonNull FrameLayout masInvitar, @NonNull TextView opcionContestarTexto,
      @NonNull TextView opcionContestarTitulo, @NonNull TextView opcionDuermeTexto,
      @NonNull TextView opcionDuermeTitulo, @NonNull LinearLayout opciones,
      @NonNull ScrollView pagina, @NonNull FrameLayout pasar, @NonNull TextView seccionAdmin,
      @NonNull TextView seccionFamilia, @NonNull TextView seccionOpciones,
      @NonNull TextView sinCopia, @NonNull TextView titulo) {
    this.rootView = rootView;
    this.ayuda = ayuda;
    this.ayudaAdmin = ayudaAdmin;
    this.casa = casa;
    this.contestarSola = contestarSola;
    this.decirDuerme = decirDuerme;
    this.linea = linea;
    this.lista = lista;
    this.masInvitar = masInvitar;
    this.opcionContestarTexto = opcionContestarTexto;
    this.opcionContestarTitulo = opcionContestarTitulo;
    this.opcionDuermeTexto = opcionDuermeTexto;
    this.opcionDuermeTitulo = opcionDuermeTitulo;
    this.opciones = opciones;
    this.pagina = pagina;
    this.pasar = pasar;
    this.seccionAdmin = seccionAdmin;
    this.seccionFamilia = seccionFamilia;
    this.seccionOpciones = seccionOpciones;
    this.sinCopia = sinCopia;
    this.titulo = titulo;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root gets no parent to resolve its XML
   * layout params against. Use the three-argument form when the view will sit in a container.
   */
  @NonNull
  public static ActivityAdministrarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdministrarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false and adds the view by hand afterwards, so bind
    // receives the layout root rather than the parent that an attaching inflate would return. A
    // non-null parent still supplies layout params. With attachToParent true, parent must not be
    // null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_administrar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the required ids in a fixed order and stops at the first one not found under the root.
   * For example, if both casa and linea were missing, the exception names casa, because its check
   * runs first.
   */
  @NonNull
  public static ActivityAdministrarBinding bind(@NonNull View rootView) {
    // Leaving the block early means the view with this id is missing.
    int id;
    // id keeps the last id attempted, so after a break it still holds the one that failed.
    missingId: {
      id = R.id.ayuda;
      TextView ayuda = ViewBindings.findChildViewById(rootView, id);
      if (ayuda == null) {
        break missingId;
      }

      id = R.id.ayudaAdmin;
      TextView ayudaAdmin = ViewBindings.findChildViewById(rootView, id);
      if (ayudaAdmin == null) {
        break missingId;
      }

      id = R.id.casa;
      TextView casa = ViewBindings.findChildViewById(rootView, id);
      if (casa == null) {
        break missingId;
      }

      id = R.id.contestarSola;
      MaterialSwitch contestarSola = ViewBindings.findChildViewById(rootView, id);
      if (contestarSola == null) {
        break missingId;
      }

      id = R.id.decirDuerme;
      MaterialSwitch decirDuerme = ViewBindings.findChildViewById(rootView, id);
      if (decirDuerme == null) {
        break missingId;
      }

      id = R.id.linea;
      TextView linea = ViewBindings.findChildViewById(rootView, id);
      if (linea == null) {
        break missingId;
      }

      id = R.id.lista;
      FrameLayout lista = ViewBindings.findChildViewById(rootView, id);
      if (lista == null) {
        break missingId;
      }

      id = R.id.masInvitar;
      FrameLayout masInvitar = ViewBindings.findChildViewById(rootView, id);
      if (masInvitar == null) {
        break missingId;
      }

      id = R.id.opcionContestarTexto;
      TextView opcionContestarTexto = ViewBindings.findChildViewById(rootView, id);
      if (opcionContestarTexto == null) {
        break missingId;
      }

      id = R.id.opcionContestarTitulo;
      TextView opcionContestarTitulo = ViewBindings.findChildViewById(rootView, id);
      if (opcionContestarTitulo == null) {
        break missingId;
      }

      id = R.id.opcionDuermeTexto;
      TextView opcionDuermeTexto = ViewBindings.findChildViewById(rootView, id);
      if (opcionDuermeTexto == null) {
        break missingId;
      }

      id = R.id.opcionDuermeTitulo;
      TextView opcionDuermeTitulo = ViewBindings.findChildViewById(rootView, id);
      if (opcionDuermeTitulo == null) {
        break missingId;
      }

      id = R.id.opciones;
      LinearLayout opciones = ViewBindings.findChildViewById(rootView, id);
      if (opciones == null) {
        break missingId;
      }

      // pagina is the root itself, taken by cast rather than by id lookup, so this step has no
      // null check, and pagina and getRoot return the same ScrollView.
      ScrollView pagina = (ScrollView) rootView;

      id = R.id.pasar;
      FrameLayout pasar = ViewBindings.findChildViewById(rootView, id);
      if (pasar == null) {
        break missingId;
      }

      id = R.id.seccionAdmin;
      TextView seccionAdmin = ViewBindings.findChildViewById(rootView, id);
      if (seccionAdmin == null) {
        break missingId;
      }

      id = R.id.seccionFamilia;
      TextView seccionFamilia = ViewBindings.findChildViewById(rootView, id);
      if (seccionFamilia == null) {
        break missingId;
      }

      id = R.id.seccionOpciones;
      TextView seccionOpciones = ViewBindings.findChildViewById(rootView, id);
      if (seccionOpciones == null) {
        break missingId;
      }

      id = R.id.sinCopia;
      TextView sinCopia = ViewBindings.findChildViewById(rootView, id);
      if (sinCopia == null) {
        break missingId;
      }

      id = R.id.titulo;
      TextView titulo = ViewBindings.findChildViewById(rootView, id);
      if (titulo == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null.
      return new ActivityAdministrarBinding((ScrollView) rootView, ayuda, ayudaAdmin, casa,
          contestarSola, decirDuerme, linea, lista, masInvitar, opcionContestarTexto,
          opcionContestarTitulo, opcionDuermeTexto, opcionDuermeTitulo, opciones, pagina, pasar,
          seccionAdmin, seccionFamilia, seccionOpciones, sinCopia, titulo);
    }
    // getResourceName turns the numeric id into a name of the form package:id/titulo for a missing
    // titulo, so the message shows the id's name rather than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers never receive a binding with null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
