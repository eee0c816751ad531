/*
 * Holds typed references to the views of the activity_principal layout. Its root is a FrameLayout,
 * and the views under it include another FrameLayout, pregunta, and nine TextViews. inflate
 * creates the tree and passes it to bind, which resolves each required id in turn. bind returns a
 * binding only when all ten lookups succeed; otherwise it throws with the name of the first id it
 * could not find. getRoot gives back the same root that bind received.
 */
package com.taltabex.familia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltabex.familia.R;

public final class ActivityPrincipalBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView cara;

  @NonNull
  public final TextView familiaYOpciones;

  @NonNull
  public final TextView linea;

  @NonNull
  public final TextView llamar;

  @NonNull
  public final TextView noLlamare;

  @NonNull
  public final TextView nombre;

  @NonNull
  public final FrameLayout pregunta;

  @NonNull
  public final TextView preguntaTexto;

  @NonNull
  public final TextView siSuene;

  @NonNull
  public final TextView videollamar;

  private ActivityPrincipalBinding(@NonNull FrameLayout rootView, @NonNull TextView cara,
      @NonNull TextView familiaYOpciones, @NonNull TextView linea, @NonNull TextView llamar,
      @NonNull TextView noLlamare, @NonNull TextView nombre, @NonNull FrameLayout pregunta,
      @NonNull TextView preguntaTexto, @NonNull TextView siSuene, @NonNull TextView videollamar) {
    this.rootView = rootView;
    this.cara = cara;
    this.familiaYOpciones = familiaYOpciones;
    this.linea = linea;
    this.llamar = llamar;
    this.noLlamare = noLlamare;
    this.nombre = nombre;
    this.pregunta = pregunta;
    this.preguntaTexto = preguntaTexto;
    this.siSuene = siSuene;
    this.videollamar = videollamar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrincipalBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attaching; the root then has no layout params
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrincipalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can size the root from it; false defers attaching
    // to the check below, which avoids adding the view twice.
    View root = inflater.inflate(R.layout.activity_principal, parent, false);
    // A true attachToParent with a null parent fails at addView, so callers pass a parent whenever
    // they ask to attach.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrincipalBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id, reported below.
    int id;
    // The lookups run in the order below and stop at the first miss, so if llamar and videollamar
    // were both absent the exception would name llamar.
    missingId: {
      id = R.id.cara;
      TextView cara = ViewBindings.findChildViewById(rootView, id);
      if (cara == null) {
        break missingId;
      }

      id = R.id.familiaYOpciones;
      TextView familiaYOpciones = ViewBindings.findChildViewById(rootView, id);
      if (familiaYOpciones == null) {
        break missingId;
      }

      id = R.id.linea;
      TextView linea = ViewBindings.findChildViewById(rootView, id);
      if (linea == null) {
        break missingId;
      }

      id = R.id.llamar;
      TextView llamar = ViewBindings.findChildViewById(rootView, id);
      if (llamar == null) {
        break missingId;
      }

      id = R.id.noLlamare;
      TextView noLlamare = ViewBindings.findChildViewById(rootView, id);
      if (noLlamare == null) {
        break missingId;
      }

      id = R.id.nombre;
      TextView nombre = ViewBindings.findChildViewById(rootView, id);
      if (nombre == null) {
        break missingId;
      }

      id = R.id.pregunta;
      FrameLayout pregunta = ViewBindings.findChildViewById(rootView, id);
      if (pregunta == null) {
        break missingId;
      }

      id = R.id.preguntaTexto;
      TextView preguntaTexto = ViewBindings.findChildViewById(rootView, id);
      if (preguntaTexto == null) {
        break missingId;
      }

      id = R.id.siSuene;
      TextView siSuene = ViewBindings.findChildViewById(rootView, id);
      if (siSuene == null) {
        break missingId;
      }

      id = R.id.videollamar;
      TextView videollamar = ViewBindings.findChildViewById(rootView, id);
      if (videollamar == null) {
        break missingId;
      }

      // If the root given to bind is not a FrameLayout, this cast throws ClassCastException after
      // all lookups have passed.
      return new ActivityPrincipalBinding((FrameLayout) rootView, cara, familiaYOpciones, linea,
          llamar, noLlamare, nombre, pregunta, preguntaTexto, siSuene, videollamar);
    }
    // The numeric id is converted to its full resource name so that the exception message
    // identifies the view readably.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
