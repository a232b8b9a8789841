/*
 * Binds the activity_pagina layout the same way. inflate builds the view tree, bind finds the
 * close control and the web view by id, and the constructor keeps them with the root as public
 * final fields. The root must be a LinearLayout and is exposed both by getRoot and as raizPagina.
 * A missing child stops binding and raises a NullPointerException naming that child's resource.
 */
package com.brivenor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brivenor.app.R;

public final class ActivityPaginaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCerrarPagina;

  @NonNull
  public final LinearLayout raizPagina;

  @NonNull
  public final WebView webPagina;

  private ActivityPaginaBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCerrarPagina, @NonNull LinearLayout raizPagina,
      @NonNull WebView webPagina) {
    this.rootView = rootView;
    this.btnCerrarPagina = btnCerrarPagina;
    this.raizPagina = raizPagina;
    this.webPagina = webPagina;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPaginaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaginaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and added to parent only when asked, so the returned root
    // is the layout's own LinearLayout rather than parent; attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_pagina, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPaginaBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    missingId: {
      id = R.id.btnCerrarPagina;
      TextView btnCerrarPagina = ViewBindings.findChildViewById(rootView, id);
      if (btnCerrarPagina == null) {
        break missingId;
      }

      // The root is taken directly rather than looked up; a root that is not a LinearLayout throws
      // ClassCastException.
      LinearLayout raizPagina = (LinearLayout) rootView;

      id = R.id.webPagina;
      WebView webPagina = ViewBindings.findChildViewById(rootView, id);
      if (webPagina == null) {
        break missingId;
      }

      return new ActivityPaginaBinding((LinearLayout) rootView, btnCerrarPagina, raizPagina,
          webPagina);
    }
    // Reached only through break, with id set to whichever of the two ids was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
