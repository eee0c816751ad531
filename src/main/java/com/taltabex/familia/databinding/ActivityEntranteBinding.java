/*
 * Gives typed access to the views of the activity_entrante layout, whose root is a LinearLayout.
 * Both inflate forms funnel into bind, which resolves every required child by id, casts the root
 * and returns a holder whose fields never change. A missing id ends in a NullPointerException
 * naming it, instead of a binding with null fields.
 */
package com.taltabex.familia.databinding;

import android.view.LayoutInflater;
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

public final class ActivityEntranteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cara;

  /**
   * contestar and rechazar are FrameLayouts, separate from the TextView fields contestarEtiqueta
   * and rechazarEtiqueta. All four are independent lookups, and each one must succeed.
   */
  @NonNull
  public final FrameLayout contestar;

  @NonNull
  public final TextView contestarEtiqueta;

  @NonNull
  public final TextView de;

  @NonNull
  public final TextView nombre;

  @NonNull
  public final FrameLayout rechazar;

  @NonNull
  public final TextView rechazarEtiqueta;

  @NonNull
  public final TextView sub;

  /**
   * Called only from bind, once all eight lookups have succeeded.
   */
  private ActivityEntranteBinding(@NonNull LinearLayout rootView, @NonNull TextView cara,
      @NonNull FrameLayout contestar, @NonNull TextView contestarEtiqueta, @NonNull TextView de,
      @NonNull TextView nombre, @NonNull FrameLayout rechazar, @NonNull TextView rechazarEtiqueta,
      @NonNull TextView sub) {
    this.rootView = rootView;
    this.cara = cara;
    this.contestar = contestar;
    this.contestarEtiqueta = contestarEtiqueta;
    this.de = de;
    this.nombre = nombre;
    this.rechazar = rechazar;
    this.rechazarEtiqueta = rechazarEtiqueta;
    this.sub = sub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEntranteBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root's XML layout params have no parent to be resolved against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEntranteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent throws NullPointerException at addView. When a parent
    // is given, it still supplies layout params even though the attaching is done by hand.
    View root = inflater.inflate(R.layout.activity_entrante, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEntranteBinding bind(@NonNull View rootView) {
    // Leaving the block early means the view with this id is missing.
    int id;
    // Lookups run in field order. If de and sub were both absent, id stays at de, because the
    // break happens before sub is tried.
    missingId: {
      id = R.id.cara;
      TextView cara = ViewBindings.findChildViewById(rootView, id);
      if (cara == null) {
        break missingId;
      }

      id = R.id.contestar;
      FrameLayout contestar = ViewBindings.findChildViewById(rootView, id);
      if (contestar == null) {
        break missingId;
      }

      id = R.id.contestarEtiqueta;
      TextView contestarEtiqueta = ViewBindings.findChildViewById(rootView, id);
      if (contestarEtiqueta == null) {
        break missingId;
      }

      id = R.id.de;
      TextView de = ViewBindings.findChildViewById(rootView, id);
      if (de == null) {
        break missingId;
      }

      id = R.id.nombre;
      TextView nombre = ViewBindings.findChildViewById(rootView, id);
      if (nombre == null) {
        break missingId;
      }

      id = R.id.rechazar;
      FrameLayout rechazar = ViewBindings.findChildViewById(rootView, id);
      if (rechazar == null) {
        break missingId;
      }

      id = R.id.rechazarEtiqueta;
      TextView rechazarEtiqueta = ViewBindings.findChildViewById(rootView, id);
      if (rechazarEtiqueta == null) {
        break missingId;
      }

      id = R.id.sub;
      TextView sub = ViewBindings.findChildViewById(rootView, id);
      if (sub == null) {
        break missingId;
      }

      // The cast of the root to LinearLayout throws ClassCastException if the layout root is of
      // another type.
      return new ActivityEntranteBinding((LinearLayout) rootView, cara, contestar, contestarEtiqueta,
          de, nombre, rechazar, rechazarEtiqueta, sub);
    }
    // The thrown message names the failing id by its resource name rather than its integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
