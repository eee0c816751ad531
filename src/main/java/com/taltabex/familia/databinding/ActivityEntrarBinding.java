/*
 * Holds typed references to the views of the activity_entrar layout. Its root is a ScrollView, and
 * the views under it include two MaterialButtons, an EditText, a FrameLayout, a LinearLayout and
 * five TextViews. Both inflate methods build the view tree and pass it to bind. bind looks up
 * every required id and either returns a binding with all ten public fields set or throws. Because
 * the fields are final, a binding keeps pointing at the tree it was bound to.
 */
package com.taltabex.familia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.taltabex.familia.R;

public final class ActivityEntrarBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton boton;

  @NonNull
  public final MaterialButton botonSecundario;

  @NonNull
  public final EditText campoCifras;

  @NonNull
  public final TextView cara;

  @NonNull
  public final TextView estado;

  @NonNull
  public final TextView explicacion;

  @NonNull
  public final TextView marca;

  @NonNull
  public final FrameLayout marcaListo;

  @NonNull
  public final LinearLayout pasos;

  @NonNull
  public final TextView titulo;

  private ActivityEntrarBinding(@NonNull ScrollView rootView, @NonNull MaterialButton boton,
      @NonNull MaterialButton botonSecundario, @NonNull EditText campoCifras, @NonNull TextView cara,
      @NonNull TextView estado, @NonNull TextView explicacion, @NonNull TextView marca,
      @NonNull FrameLayout marcaListo, @NonNull LinearLayout pasos, @NonNull TextView titulo) {
    this.rootView = rootView;
    this.boton = boton;
    this.botonSecundario = botonSecundario;
    this.campoCifras = campoCifras;
    this.cara = cara;
    this.estado = estado;
    this.explicacion = explicacion;
    this.marca = marca;
    this.marcaListo = marcaListo;
    this.pasos = pasos;
    this.titulo = titulo;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEntrarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach, so the root gets no layout params from a parent
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEntrarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build the root's layout params from it, while false stops
    // the inflater from attaching; attaching is done just below instead, so the view is added at
    // most once.
    View root = inflater.inflate(R.layout.activity_entrar, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEntrarBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id, reported below.
    int id;
    // Ids are looked up in the fixed order below, so when several views are missing the message
    // names the earliest one; with both estado and titulo absent it reports estado.
    missingId: {
      id = R.id.boton;
      MaterialButton boton = ViewBindings.findChildViewById(rootView, id);
      if (boton == null) {
        break missingId;
      }

      id = R.id.botonSecundario;
      MaterialButton botonSecundario = ViewBindings.findChildViewById(rootView, id);
      if (botonSecundario == null) {
        break missingId;
      }

      id = R.id.campoCifras;
      EditText campoCifras = ViewBindings.findChildViewById(rootView, id);
      if (campoCifras == null) {
        break missingId;
      }

      id = R.id.cara;
      TextView cara = ViewBindings.findChildViewById(rootView, id);
      if (cara == null) {
        break missingId;
      }

      id = R.id.estado;
      TextView estado = ViewBindings.findChildViewById(rootView, id);
      if (estado == null) {
        break missingId;
      }

      id = R.id.explicacion;
      TextView explicacion = ViewBindings.findChildViewById(rootView, id);
      if (explicacion == null) {
        break missingId;
      }

      id = R.id.marca;
      TextView marca = ViewBindings.findChildViewById(rootView, id);
      if (marca == null) {
        break missingId;
      }

      id = R.id.marcaListo;
      FrameLayout marcaListo = ViewBindings.findChildViewById(rootView, id);
      if (marcaListo == null) {
        break missingId;
      }

      id = R.id.pasos;
      LinearLayout pasos = ViewBindings.findChildViewById(rootView, id);
      if (pasos == null) {
        break missingId;
      }

      id = R.id.titulo;
      TextView titulo = ViewBindings.findChildViewById(rootView, id);
      if (titulo == null) {
        break missingId;
      }

      // Even when every id was found, this cast throws ClassCastException if the view handed to
      // bind is not a ScrollView.
      return new ActivityEntrarBinding((ScrollView) rootView, boton, botonSecundario, campoCifras,
          cara, estado, explicacion, marca, marcaListo, pasos, titulo);
    }
    // getResourceName turns the int id back into its full resource name, so the message shows a
    // readable name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
