// Stand-in: androidx.viewbinding is not served by any registry here; only what the bindings call.
package androidx.viewbinding;

import android.view.View;

/** Una vista inflada con sus hijos ya buscados. */
public interface ViewBinding {
  View getRoot();
}
