/*
 * Gives typed access to the views of the activity_en_llamada layout, whose root is a FrameLayout.
 * inflate builds the view tree and passes its root to bind. bind looks up each required child by
 * id in a fixed order, then either returns a binding holding them all or throws, naming the first
 * id it could not find.
 */
package com.taltabex.familia.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltabex.familia.R;

public final class ActivityEnLlamadaBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView cara;

  @NonNull
  public final TextView colgar;

  @NonNull
  public final LinearLayout franja;

  @NonNull
  public final TextView nombre;

  /**
   * The two TextureView fields are found by id like the others, so a layout lacking either one
   * fails in bind.
   */
  @NonNull
  public final TextureView otra;

  @NonNull
  public final TextureView propia;

  @NonNull
  public final FrameLayout propiaMarco;

  @NonNull
  public final TextView tiempo;

  private ActivityEnLlamadaBinding(@NonNull FrameLayout rootView, @NonNull TextView cara,
      @NonNull TextView colgar, @NonNull LinearLayout franja, @NonNull TextView nombre,
      @NonNull TextureView otra, @NonNull TextureView propia, @NonNull FrameLayout propiaMarco,
      @NonNull TextView tiempo) {
    this.rootView = rootView;
    this.cara = cara;
    this.colgar = colgar;
    this.franja = franja;
    this.nombre = nombre;
    this.otra = otra;
    this.propia = propia;
    this.propiaMarco = propiaMarco;
    this.tiempo = tiempo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEnLlamadaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEnLlamadaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches afterwards, so the returned binding wraps the layout root,
    // not parent. A given parent still supplies layout params, and attachToParent true needs a
    // non-null parent or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_en_llamada, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEnLlamadaBinding bind(@NonNull View rootView) {
    // Leaving the block early means the view with this id is missing.
    int id;
    // Checks run cara, colgar, franja, nombre, otra, propia, propiaMarco, tiempo. The first null
    // ends the block with id still set to that entry.
    missingId: {
      id = R.id.cara;
      TextView cara = ViewBindings.findChildViewById(rootView, id);
      if (cara == null) {
        break missingId;
      }

      id = R.id.colgar;
      TextView colgar = ViewBindings.findChildViewById(rootView, id);
      if (colgar == null) {
        break missingId;
      }

      id = R.id.franja;
      LinearLayout franja = ViewBindings.findChildViewById(rootView, id);
      if (franja == null) {
        break missingId;
      }

      id = R.id.nombre;
      TextView nombre = ViewBindings.findChildViewById(rootView, id);
      if (nombre == null) {
        break missingId;
      }

      id = R.id.otra;
      TextureView otra = ViewBindings.findChildViewById(rootView, id);
      if (otra == null) {
        break missingId;
      }

      id = R.id.propia;
      TextureView propia = ViewBindings.findChildViewById(rootView, id);
      if (propia == null) {
        break missingId;
      }

      id = R.id.propiaMarco;
      FrameLayout propiaMarco = ViewBindings.findChildViewById(rootView, id);
      if (propiaMarco == null) {
        break missingId;
      }

      id = R.id.tiempo;
      TextView tiempo = ViewBindings.findChildViewById(rootView, id);
      if (tiempo == null) {
        break missingId;
      }

      // The root is not looked up by id but cast to FrameLayout, which throws ClassCastException
      // if the layout root is another type.
      return new ActivityEnLlamadaBinding((FrameLayout) rootView, cara, colgar, franja, nombre, otra,
          propia, propiaMarco, tiempo);
    }
    // Builds the message from the resource name of the failing id. For example, a missing tiempo
    // yields a name of the form package:id/tiempo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
