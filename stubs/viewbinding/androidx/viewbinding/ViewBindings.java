// Stand-in: androidx.viewbinding is not served by any registry here; only what the bindings call.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

public final class ViewBindings {
  private ViewBindings() {}

  /** Busca la vista con ese id entre los hijos de la raíz (no en la raíz misma). */
  @SuppressWarnings("unchecked")
  public static <T extends View> T findChildViewById(View rootView, int id) {
    if (!(rootView instanceof ViewGroup)) {
      return null;
    }
    ViewGroup grupo = (ViewGroup) rootView;
    for (int i = 0; i < grupo.getChildCount(); i++) {
      View v = grupo.getChildAt(i).findViewById(id);
      if (v != null) {
        return (T) v;
      }
    }
    return null;
  }
}
