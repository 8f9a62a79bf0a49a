/*
 * Wraps the inflated activity_main layout and exposes its nine child views as typed final fields,
 * so callers need not look them up again. Both inflate overloads end in bind. bind resolves every
 * required id under the root and then either builds the binding or throws, naming the first id it
 * could not find. Once built, a binding never changes.
 */
package com.lanlenor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanlenor.app.R;
import com.tencent.smtt.sdk.WebView;

@SuppressWarnings("unused")
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button back;

  @NonNull
  public final Button home;

  @NonNull
  public final ImageView imageLoading;

  @NonNull
  public final Button launchClose;

  @NonNull
  public final ImageView launchImage;

  @NonNull
  public final Button refresh;

  @NonNull
  public final TextView textLoading;

  @NonNull
  public final TextView textView;

  /**
   * Typed as the WebView from the imported com.tencent.smtt.sdk package, so the layout's view with
   * this id must be that class for the lookup to yield it.
   */
  @NonNull
  public final WebView webview;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull Button back,
      @NonNull Button home, @NonNull ImageView imageLoading, @NonNull Button launchClose,
      @NonNull ImageView launchImage, @NonNull Button refresh, @NonNull TextView textLoading,
      @NonNull TextView textView, @NonNull WebView webview) {
    this.rootView = rootView;
    this.back = back;
    this.home = home;
    this.imageLoading = imageLoading;
    this.launchClose = launchClose;
    this.launchImage = launchImage;
    this.refresh = refresh;
    this.textLoading = textLoading;
    this.textView = textView;
    this.webview = webview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params derived from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params. Attachment is always
    // false here and done separately below, so root is the layout's own root and never the parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // When all nine lookups succeed, the method returns from inside this block. Breaking out is
    // the only way to reach the error path below, and id then holds the missing view's id.
    missingId: {
      id = R.id.back;
      Button back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.home;
      Button home = ViewBindings.findChildViewById(rootView, id);
      if (home == null) {
        break missingId;
      }

      id = R.id.imageLoading;
      ImageView imageLoading = ViewBindings.findChildViewById(rootView, id);
      if (imageLoading == null) {
        break missingId;
      }

      id = R.id.launchClose;
      Button launchClose = ViewBindings.findChildViewById(rootView, id);
      if (launchClose == null) {
        break missingId;
      }

      id = R.id.launchImage;
      ImageView launchImage = ViewBindings.findChildViewById(rootView, id);
      if (launchImage == null) {
        break missingId;
      }

      id = R.id.refresh;
      Button refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.textLoading;
      TextView textLoading = ViewBindings.findChildViewById(rootView, id);
      if (textLoading == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The root passed to bind must be a ConstraintLayout; any other root type throws
      // ClassCastException even when every child is present.
      return new ActivityMainBinding((ConstraintLayout) rootView, back, home, imageLoading,
          launchClose, launchImage, refresh, textLoading, textView, webview);
    }
    // Lookups run in a fixed order, so when several views are missing only the first is reported;
    // for example, back is named before home.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
