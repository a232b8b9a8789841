/*
 * Gathers the views of the activity_main layout into one object. inflate builds the view tree,
 * bind looks up each required child by id, and the private constructor stores them as public final
 * fields. The root has to be a FrameLayout. It is exposed twice, through getRoot and as raiz.
 * Lookups run in a fixed order and stop at the first absent view, whose resource name goes into
 * the thrown exception.
 */
package com.brivenor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brivenor.app.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnReintentar;

  @NonNull
  public final FrameLayout raiz;

  @NonNull
  public final LinearLayout sinRed;

  @NonNull
  public final LinearLayout splash;

  @NonNull
  public final TextView txtSinRed;

  @NonNull
  public final WebView web;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull Button btnReintentar,
      @NonNull FrameLayout raiz, @NonNull LinearLayout sinRed, @NonNull LinearLayout splash,
      @NonNull TextView txtSinRed, @NonNull WebView web) {
    this.rootView = rootView;
    this.btnReintentar = btnReintentar;
    this.raiz = raiz;
    this.sinRed = sinRed;
    this.splash = splash;
    this.txtSinRed = txtSinRed;
    this.web = web;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the tree is built without a container and left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and adding the root by hand keeps the returned view as
    // the layout's own root, which bind needs; a true attachToParent with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    missingId: {
      id = R.id.btnReintentar;
      Button btnReintentar = ViewBindings.findChildViewById(rootView, id);
      if (btnReintentar == null) {
        break missingId;
      }

      // The root itself serves as raiz, so no lookup is needed; a root that is not a FrameLayout
      // throws ClassCastException here.
      FrameLayout raiz = (FrameLayout) rootView;

      id = R.id.sinRed;
      LinearLayout sinRed = ViewBindings.findChildViewById(rootView, id);
      if (sinRed == null) {
        break missingId;
      }

      id = R.id.splash;
      LinearLayout splash = ViewBindings.findChildViewById(rootView, id);
      if (splash == null) {
        break missingId;
      }

      id = R.id.txtSinRed;
      TextView txtSinRed = ViewBindings.findChildViewById(rootView, id);
      if (txtSinRed == null) {
        break missingId;
      }

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, btnReintentar, raiz, sinRed, splash,
          txtSinRed, web);
    }
    // id still holds the last id tried, for example R.id.splash when sinRed was found but splash
    // was not, so its resource name identifies the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
