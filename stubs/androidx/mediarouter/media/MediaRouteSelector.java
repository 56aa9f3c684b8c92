// Stand-in for androidx.mediarouter MediaRouteSelector: the control categories asked for.
package androidx.mediarouter.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
  final List<String> cats;
  MediaRouteSelector(List<String> c) { cats = c; }
  public static final class Builder {
    private final List<String> c = new ArrayList<>();
    /**
     * Duplicates are kept, whereas the library's builder adds each category once.
     */
    public Builder addControlCategory(String s) { c.add(s); return this; }
    public MediaRouteSelector build() { return new MediaRouteSelector(new ArrayList<>(c)); }
  }
}
