/*
 * Holds typed references to the item_paso layout: a LinearLayout root with three TextViews under
 * it, detalle, numero and titulo. inflate builds the tree and hands it to bind. bind checks the
 * three ids in order and returns a binding only when all three are found; otherwise it throws with
 * the name of the first missing id.
 */
package com.taltabex.familia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltabex.familia.R;

public final class ItemPasoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView detalle;

  @NonNull
  public final TextView numero;

  @NonNull
  public final TextView titulo;

  private ItemPasoBinding(@NonNull LinearLayout rootView, @NonNull TextView detalle,
      @NonNull TextView numero, @NonNull TextView titulo) {
    this.rootView = rootView;
    this.detalle = detalle;
    this.numero = numero;
    this.titulo = titulo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPasoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root has no layout params from a container until one is
    // added.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPasoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens below, and when
    // attachToParent is true the parent must be non-null.
    View root = inflater.inflate(R.layout.item_paso, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPasoBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id, reported below.
    int id;
    // Lookups stop at the first miss, so with numero and titulo both absent the exception names
    // numero.
    missingId: {
      id = R.id.detalle;
      TextView detalle = ViewBindings.findChildViewById(rootView, id);
      if (detalle == null) {
        break missingId;
      }

      id = R.id.numero;
      TextView numero = ViewBindings.findChildViewById(rootView, id);
      if (numero == null) {
        break missingId;
      }

      id = R.id.titulo;
      TextView titulo = ViewBindings.findChildViewById(rootView, id);
      if (titulo == null) {
        break missingId;
      }

      // Throws ClassCastException if the root passed to bind is not a LinearLayout.
      return new ItemPasoBinding((LinearLayout) rootView, detalle, numero, titulo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
